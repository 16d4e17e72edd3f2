package com.tortelio.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tortelio.percentbaby.R;

/**
 * Cuenta los arranques de la aplicacion y, pasados unos dias y unos arranques, ofrece valorarla.
 */
public class AppRater {

	private final static int DIAS_HASTA_AVISO = 3;
	private final static int ARRANQUES_HASTA_AVISO = 7;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		// El usuario ya valoro la aplicacion o no quiere que se le pregunte mas
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		//contamos el arranque
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		//fecha del primer arranque
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		if (launch_count >= ARRANQUES_HASTA_AVISO
				&& System.currentTimeMillis() >= date_firstLaunch + DIAS_HASTA_AVISO * 86400000L) {
			showRateDialog(mContext, editor);
		}
		editor.commit();
	}

	private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.rate_title).setMessage(R.string.rate_message);

		//Valorar: abre la ficha de la aplicacion en la tienda
		builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + mContext.getPackageName())));
				editor.putBoolean("dontshowagain", true).commit();
				dialog.dismiss();
			}
		});

		//Mas tarde: la cuenta empieza de nuevo
		builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				editor.putLong("launch_count", 0).commit();
				dialog.dismiss();
			}
		});

		//No volver a preguntar
		builder.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				editor.putBoolean("dontshowagain", true).commit();
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
