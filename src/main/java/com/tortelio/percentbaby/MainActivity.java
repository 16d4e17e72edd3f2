/*
 * Hosts one profile's screens in a six-page swipeable pager and hands the profile id to those
 * pages. onCreate reads the id from the launching intent, attaches the pager adapter and puts the
 * profile name in the action bar. The page fragments don't get the id as an argument; they call
 * OnFragmentClick on this activity to fetch it. The options menu opens the new-record screen,
 * rebuilds this screen or opens the record preferences, and the home button navigates up to
 * MenuActivity.
 */
package com.tortelio.percentbaby;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.tortelio.graficos.GraficoIMC;
import com.tortelio.graficos.GraficoLong;
import com.tortelio.graficos.GraficoPerim;
import com.tortelio.graficos.GraficoPeso;
import com.tortelio.perfil.DatosPerfil;
import com.tortelio.registros.ListaRegistros;
import com.tortelio.registros.NuevoRegistro;
import com.tortelio.services.Constants;
import com.tortelio.services.Preferencias;
import com.tortelio.services.Services;

import java.util.Locale;

public class MainActivity extends FragmentActivity implements
        OnFragmentClickListener, Constants {

    /**
     * Used here only to look up the profile name for the action bar title.
     */
    Services servicio = new Services();

    private String percent;
    private String id;


    /**
     * Answers page queries by code: 0 gives the profile id read in onCreate, 1 gives the percent
     * field, and any other code gives null; the param argument is ignored.
     */
    @Override
    public String OnFragmentClick(int fragment, Object param) {
        String returnValue = null;
        switch (fragment) {
            case 0:
                returnValue = id;
                break;
            case 1:
                returnValue = percent;
                break;
            default:
                break;
        }
        return returnValue;
    }

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
     * derivative, which will keep every loaded fragment in memory. If this
     * becomes too memory intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The launching intent must carry an "id" extra. The page fragments request that id
        // through OnFragmentClick while building their views.
        Bundle extras = getIntent().getExtras();
        id = extras.getString("id");

        // Create the adapter that will return a fragment for each of the
        // sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is the name of the profile stored under this id.
        getActionBar().setTitle(servicio.getNombrePerfil(id, this));
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return super.getSupportFragmentManager();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment for a position; FragmentPagerAdapter calls this only when it holds
         * no fragment for that position yet. Positions outside 0 to 5 give null, so getItem,
         * getCount and getPageTitle must stay in step.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new DatosPerfil();
                case 1:
                    return new ListaRegistros();
                case 2:
                    return new GraficoLong();
                case 3:
                    return new GraficoPeso();
                case 4:
                    return new GraficoPerim();
                case 5:
                    return new GraficoIMC();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 6 total pages.
            return 6;
        }

        /**
         * Titles follow the same position order as getItem and are upper-cased with the device's
         * default locale.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.pstPerfil).toUpperCase(l);
                case 1:
                    return getString(R.string.pstListaReg).toUpperCase(l);
                case 2:
                    return getString(R.string.pstGrafLong).toUpperCase(l);
                case 3:
                    return getString(R.string.pstGrafPeso).toUpperCase(l);
                case 4:
                    return getString(R.string.pstGrafPerim).toUpperCase(l);
                case 5:
                    return getString(R.string.pstGrafIMC).toUpperCase(l);
            }
            return null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        return true;
    }

    /**
     * Item ids 1, 2 and 3 added here are the values MenuSelecciona switches on, so a change to one
     * must be made in both.
     */
    private void CrearMenu(Menu menu) {
        MenuItem mnu1 = menu.add(0, 1, 1, getString(R.string.nuevoreg));
        {
            mnu1.setIcon(R.drawable.nuevo);
            mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        MenuItem mnu2 = menu.add(0, 2, 2, getString(R.string.actualizar));
        {
            mnu2.setIcon(R.drawable.actualizar);
            mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        MenuItem mnu3 = menu.add(0, 3, 3, getString(R.string.opciones));
        {
            mnu3.setIcon(R.drawable.ajustes);
            mnu3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuSelecciona(item);
    }

    private boolean MenuSelecciona(MenuItem item) {
        switch (item.getItemId()) {
            // This item exists because onCreate enables the home-as-up button.
            case android.R.id.home:
                // Volvemos a la actividad padre.
                NavUtils.navigateUpTo(this, new Intent(this, MenuActivity.class));
                return true;
            case 1:
                Intent intent = new Intent(getApplicationContext(), NuevoRegistro.class);
                intent.putExtra("id",id);
                startActivity(intent);
                return true;
            // Rebuild: starts a new instance with the same id and finishes this one, so every page
            // is created again and reloads its data.
            case 2:
                Intent act = new Intent(getApplicationContext(), MainActivity.class);
                act.putExtra("id",id);
                startActivity(act);
                finish();
                return true;
            case 3:
                // Here the "id" extra carries the record preference XML resource, not a profile
                // id.
                Intent pref = new Intent(getApplicationContext(), Preferencias.class);
                pref.putExtra("id", R.xml.prefreg);
                startActivity(pref);
                return true;
            // Unknown items return false so the framework can still handle them.
            default:
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
