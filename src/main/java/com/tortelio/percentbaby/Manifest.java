/*
 * Exposes the app's custom message permission name as a constant in a nested permission class.
 */
package com.tortelio.percentbaby;

public final class Manifest {
	
	public Manifest() {
		
	}

	public static final class permission {

		public static final String C2D_MESSAGE = "com.tortelio.percentbaby.permission.C2D_MESSAGE";
	}

}
