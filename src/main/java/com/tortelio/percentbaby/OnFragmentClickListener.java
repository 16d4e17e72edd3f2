/*
 * Lets a fragment ask its host activity for a string value picked by an integer code.
 */
package com.tortelio.percentbaby;

public interface OnFragmentClickListener {

	public String OnFragmentClick(int fragment, Object object);

}
