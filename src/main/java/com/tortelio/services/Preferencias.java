package com.tortelio.services;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.tortelio.percentbaby.R;

/**
 * Clase de configuracion de la aplicacion.
 *
 */
public class Preferencias extends PreferenceActivity
{
    /*(non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
	*/
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
	          
        //si la version de la api es 14 o superior
        if(Build.VERSION.SDK_INT>=14)
        {
        	//activamos el boton de volver en la action bar.
        	ActionBar ab = getActionBar();
        	ab.setDisplayHomeAsUpEnabled(true);
        	
        }

        // Extras must hold an int "id". It is the XML resource of the preference screen to show,
        // not a database id.
        Bundle extras = getIntent().getExtras();
        int cod = extras.getInt("id");

        //cargamos el fragmento de preferencias
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment(cod)).commit();

    }

    /*(non-Javadoc)
    * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {        
            case android.R.id.home:
	        	finish();
	            break;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clase encargada de las preferencias compartidas.
     *
     *
     */
    @SuppressLint("ValidFragment")
	public static class MyPreferenceFragment extends PreferenceFragment implements Constants,SharedPreferences.OnSharedPreferenceChangeListener
    {

        /**
         * Default screen, replaced by the constructor argument. Only a fragment the system
         * re-creates keeps it, and Preferencias.onCreate then replaces that fragment.
         */
        private int prefscreen = R.xml.prefperfil;

        /**
         * This argument-taking constructor is why the class carries the ValidFragment lint
         * suppression.
         */
        public MyPreferenceFragment(int cod)
        {
            this.prefscreen = cod;

        }

        /**
         * The system re-creates the fragment through this constructor, for example after a
         * rotation.
         */
        public MyPreferenceFragment()
        {
        }

        /*(non-Javadoc)
		 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
		 */
        public void onCreate(Bundle savedInstanceState)
        {
                // The screen XML must be loaded before findPreference can locate the unit entries.
                super.onCreate(savedInstanceState);

                //Cargo la configuracion desde el XML
                addPreferencesFromResource(prefscreen);

                //referenciamos objeto en sharedpreferences
                SharedPreferences sharedPrefs;

                //obtenemos el valor.
                sharedPrefs = getPreferenceScreen().getSharedPreferences();

                //asignamos el listener
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);

                //cargamos los valores por defecto
                PreferenceManager.setDefaultValues(getActivity(), R.xml.prefperfil, false);

                //cambiamos el summary con los valores anteriores.
                onSharedPreferenceChanged(sharedPrefs, "unidmed");
                // These calls are made by hand so the stored unit values appear as summaries on
                // first display. Both keys must exist on the loaded screen, or setSummary is
                // called on null. Default values always come from prefperfil, whatever screen was
                // passed.
                onSharedPreferenceChanged(sharedPrefs, "unidpes");   
        }


        /*(non-Javadoc)
		 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
		 */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {

            //en caso de medida
            if(key.equalsIgnoreCase("unidmed") || key.equalsIgnoreCase("unidpes"))
            {           		
            	//obtenemos el elemento.
                Preference unidadPreference = findPreference(key);
                //ponemos el summary
                unidadPreference.setSummary(sharedPreferences.getString(key, ""));
            }
           
        }

        /*(non-Javadoc)
		 * @see android.preference.PreferenceFragment#onResume()
		 */
        public void onResume()
        {
                // The listener is registered here as well as in onCreate and removed in onPause.
                // Summaries then stay in step with changes while the screen is visible.
                super.onResume();
                // Set up a listener whenever a key changes
                getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /*(non-Javadoc)
		 * @see android.preference.PreferenceFragment#onPause()
		 */
        public void onPause()
        {
                // Unregister the listener whenever a key changes
                getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
                super.onPause();
        }
}
}
