/*
 * Shows the profile list as the app's entry screen, with menu items to create a profile, open the
 * profile preferences or exit. onCreate initializes the mobile ads SDK, requests one interstitial
 * ad, runs the app rating check and places a ListaPerfil fragment in the container. The
 * interstitial is requested only once, in onCreate. It is then shown from several lifecycle hooks
 * and menu actions, each time only if isLoaded reports it ready.
 */
package com.tortelio.percentbaby;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.tortelio.perfil.ListaPerfil;
import com.tortelio.perfil.NuevoPerfil;
import com.tortelio.services.AppRater;
import com.tortelio.services.Preferencias;

public class MenuActivity extends FragmentActivity {

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	SharedPreferences sharedPrefs;

	private InterstitialAd mInterstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		// loadAd completes asynchronously, so this check and the ones in the later hooks and menu
		// actions show the ad only after loading has finished.
		mInterstitialAd.loadAd(adRequest);
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}

		AppRater.app_launched(this);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// replace swaps out whatever the container already holds, so a recreated activity ends up
		// with a single ListaPerfil.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, new ListaPerfil()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		CrearMenu(menu);
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		return MenuSelecciona(item);
	}

	/**
	 * The cases match the ids added in CrearMenu. Item 3 finishes this activity, and any unmatched
	 * id returns false.
	 */
	private boolean MenuSelecciona(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
			Intent i = new Intent(getApplicationContext(), NuevoPerfil.class);
			startActivity(i);
			return true;

		case 2:
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
			Intent pref = new Intent(getApplicationContext(),
					Preferencias.class);
			// The "id" extra carries the profile preference XML resource, not a profile id.
			pref.putExtra("id", R.xml.prefperfil);
			startActivity(pref);
			return true;

		case 3:
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
			finish();
			return true;
		}
		return false;
	}

	private void CrearMenu(Menu menu) {
		MenuItem mnu1 = menu.add(0, 1, 1, getString(R.string.nuevoreg));
		{
			mnu1.setIcon(R.drawable.nuevo);
			mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		MenuItem mnu2 = menu.add(0, 2, 2, getString(R.string.opciones));
		{
			mnu2.setIcon(R.drawable.ajustes);
			mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		MenuItem mnu3 = menu.add(0, 3, 3, getString(R.string.salir));
		{
			mnu3.setIcon(R.drawable.salir);
			mnu3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public void onStart() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		super.onStop();
	}
	@Override
	public void onResume() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		super.onResume();
	}

}
