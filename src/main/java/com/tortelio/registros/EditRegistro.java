/*
 * Loads one stored measurement record by the "id" intent extra and shows its length, weight and
 * perimeter in the units chosen in the default shared preferences. The user can change these
 * values and pick a new date. onCreate must run limitVal before any check and load the record
 * before the obt helpers format it. Those helpers, limitVal and the save path all branch on the
 * same "unidmed" and "unidpes" preference keys. On accept, comprobarDatos checks each field
 * against the unit-dependent bounds, then editRegistro writes the row back through DBHelper and
 * the activity finishes.
 */
package com.tortelio.registros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortelio.percentbaby.R;
import com.tortelio.services.Constants;
import com.tortelio.services.DBHelper;
import com.tortelio.services.Services;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EditRegistro extends Activity implements Constants {
	Button btnaceptar;
	TextView longitud, peso, perimetro, fecha;
	Button btnbuscar;
	/**
	 * Inclusive bounds set by limitVal from the unit preferences and read by comprobarDatos; they
	 * stay null until limitVal has run.
	 */
	Float permax, pesmax, altmax, permin, pesmin, altmin;
	DatePickerDialog dateDialog;
	SharedPreferences sharedPrefs;

	Spinner spsexo;
	String id, sexo, fechaSel;

	private Registro registro;
	Services servicios = new Services();
	/**
	 * The pattern keeps at most two decimals and drops trailing zeros, so 3.456 shows as "3.46"
	 * and 4.0 as "4".
	 */
	DecimalFormat formateador = new DecimalFormat("#.##");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editregistro);
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		// A '.' separator makes the shown values parse back with Float.parseFloat in
		// comprobarDatos, which would reject a locale comma such as "3,5".
		otherSymbols.setDecimalSeparator('.');
		formateador.setDecimalFormatSymbols(otherSymbols);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// limitVal reads sharedPrefs, so it has to come after the assignment above.
		limitVal();
		inicializarDialog();
		Bundle extras = getIntent().getExtras();
		// ListaRegistros starts this activity with the record id put as a String under "id".
		id = extras.getString("id");
		btnaceptar = (Button) findViewById(R.id.btnaceptar);
		longitud = (TextView) findViewById(R.id.txtlong);
		peso = (TextView) findViewById(R.id.txtpeso);
		perimetro = (TextView) findViewById(R.id.txtperim);
		fecha = (TextView) findViewById(R.id.txtfecha);

		btnbuscar = (Button) findViewById(R.id.btnbuscar);

		// The record has to be loaded here, before the obt calls below read its values.
		registro = servicios.getRegistroID(id, this);

		longitud.setText(obtAltura());
		peso.setText(obtPes());
		perimetro.setText(obtPerim());
		// The date is shown as stored, with no unit conversion.
		fecha.setText(registro.getFecha().toString());

		btnbuscar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the current date set in inicializarDialog, not on the
				// record's date.
				dateDialog.show();

			}
		});
		btnaceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				comprobarDatos();

			}
		});
		// The up arrow is handled in onOptionsItemSelected, which simply finishes.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.btneditreg);
	}

	/**
	 * Checks run in order and only the first failing field is reported. The empty-text check comes
	 * first so Float.parseFloat never sees "". Text that is not a number, such as a lone "." or a
	 * comma decimal, gets the same alert as an empty field. Bounds are inclusive: a value equal to
	 * the min or max is accepted.
	 */
	private void comprobarDatos() {
		try {
			if (longitud.getText().toString().equalsIgnoreCase("")
					|| peso.getText().toString().equalsIgnoreCase("")
					|| perimetro.getText().toString().equalsIgnoreCase("")) {
				dialogAlerta(getString(R.string.dialog_message),
						getString(R.string.dialog_title));
			} else if (Float.parseFloat(longitud.getText().toString()) < altmin
					|| Float.parseFloat(longitud.getText().toString()) > altmax) {
				dialogAlerta(getString(R.string.lblvalida) + " " + altmin + " "
						+ getString(R.string.y) + " " + altmax,
						getString(R.string.mnualt));
				longitud.requestFocus();
			} else if (Float.parseFloat(peso.getText().toString()) < pesmin
					|| Float.parseFloat(peso.getText().toString()) > pesmax) {
				dialogAlerta(getString(R.string.lblvalida) + " " + pesmin + " "
						+ getString(R.string.y) + " " + pesmax,
						getString(R.string.mnupeso));
				peso.requestFocus();
			} else if (Float.parseFloat(perimetro.getText().toString()) < permin
					|| Float.parseFloat(perimetro.getText().toString()) > permax) {
				dialogAlerta(getString(R.string.lblvalida) + " " + permin + " "
						+ getString(R.string.y) + " " + permax,
						getString(R.string.mnuperi));
				perimetro.requestFocus();
			} else {
				editRegistro();
				finish();
			}
		} catch (NumberFormatException e) {
			dialogAlerta(getString(R.string.dialog_message),
					getString(R.string.dialog_title));
		}
	}

	/**
	 * Método para modificar el registro con la id especificada
	 */
	public void editRegistro() {
		try {
			DBHelper helper = new DBHelper(this);
			helper.open();
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues valores = new ContentValues();
			// Each typed value is passed to Services together with the preferences, and whatever
			// it returns is stored. Length and perimeter share obtenerMedida; weight uses obtPeso.
			valores.put(
					"LONGITUD",
					servicios.obtenerMedida(sharedPrefs, this,
							longitud.getText().toString()));
			valores.put("PESO",
					servicios.obtPeso(sharedPrefs, this, peso.getText()
							.toString()));
			valores.put(
					"PERIMETRO",
					servicios.obtenerMedida(sharedPrefs, this, perimetro
							.getText().toString()));
			// The date text is saved exactly as shown: either the loaded value or the year-MM-dd
			// string built by the date listener.
			valores.put("FECHA", fecha.getText().toString());
			String _id = registro.getId();
			// Only the row whose _ID matches the loaded record is updated, and the id is bound as
			// an argument rather than joined into the SQL.
			String _where = "_ID=?";
			String[] _args = { _id };
			try {
				db.update("REGISTROS", valores, _where, _args);
			} catch (Exception e) {
				// A failed update only shows a toast; comprobarDatos still calls finish
				// afterwards.
				Toast.makeText(this,
						"El registro no ha sido modificado:" + e.toString(),
						Toast.LENGTH_SHORT).show();
			} finally {
				// The helper is closed whether or not the update succeeded.
				helper.close();
			}
		} catch (Exception e) {
			// Failures before the update, such as opening the database, are only logged.
			Log.e("act.getAccess", e.toString());
		}
	}

	/**
	 * Método para lanzar mensajes de error
	 * 
	 * @param strMen
	 *            Mensaje que se pondrá en el cuerpo del dialog
	 * @param titMen
	 *            Título del dialog
	 */
	private void dialogAlerta(String strMen, String titMen) {
		// Creamos el AlertDialog que nos permitirá mostrar mensajes al usuario
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Le indicamos el mensaje
		builder.setMessage(strMen).setTitle(titMen);

		// Creamos el listener para el boton Aceptar
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		};

		// Asociamos el listener al botón aceptar
		builder.setPositiveButton(R.string.dialog_ok, clickListener);

		// Obtenemos el doalogo y lo mostramos en pantalla.
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Método para inicializar el dialog donde se introduce la fecha y se
	 * comprueba la fecha elegida
	 */
	private void inicializarDialog() {
		// The picker starts on today. Calendar.MONTH is zero-based, the same as the monthOfYear
		// the listener receives.
		Calendar calendario = new GregorianCalendar();
		int anio = calendario.get(Calendar.YEAR);
		int mes = calendario.get(Calendar.MONTH);
		int dia = calendario.get(Calendar.DATE);
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int monthOfYear,
					int dayOfMonth) {
				String mes = monthOfYear + 1 + "";
				String dia = dayOfMonth + "";
				// Integer division by 10 gives zero for 1 to 9, so those get a leading zero. For
				// example, monthOfYear 2 and dayOfMonth 5 become "03" and "05".
				if (((monthOfYear + 1) / 10) == 0) {
					mes = "0" + (monthOfYear + 1);
				}
				if ((dayOfMonth / 10) == 0) {
					dia = "0" + dayOfMonth;
				}
				fechaSel = year + "-" + mes + "-" + dia;
				// When compararFecha rejects the choice, the field keeps its previous date and an
				// alert is shown instead.
				if (servicios.compararFecha(fechaSel)) {
					fecha.setText(fechaSel);
				} else
					dialogAlerta(getString(R.string.lblvalfech),
							getString(R.string.dialog_title));

			}
		};
		dateDialog = new DatePickerDialog(this, listener, anio, mes, dia);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			// Vuelve a la actividad anterior
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Units are compared case-insensitively with localized strings. Any measure unit other than
	 * pies or pulgadas, including the default, gets the last range. Any weight unit other than
	 * libras gets the smaller weight range. For example, in pulgadas a length of 7.9 fails and 52
	 * passes.
	 */
	private void limitVal() {
		if (sharedPrefs.getString("unidmed", getString(R.string.defmed))
				.equalsIgnoreCase(getString(R.string.pies))) {
			altmax = 4.5f;
			altmin = 0.5f;
			permax = 2f;
			permin = 1f;
		} else if (sharedPrefs.getString("unidmed",
				getString(R.string.defmed)).equalsIgnoreCase(
				getString(R.string.pulgadas))) {
			altmax = 52f;
			altmin = 8f;
			permax = 22f;
			permin = 12f;
		} else {
			altmax = 130f;
			altmin = 20f;
			permax = 55f;
			permin = 30f;
		}
		if (sharedPrefs.getString("unidpes", getString(R.string.defpes))
				.equalsIgnoreCase(getString(R.string.libras))) {
			pesmax = 66f;
			pesmin = 2f;
		} else {
			pesmax = 30f;
			pesmin = 1f;
		}
	}

	/**
	 * Returns null when the lookup or formatting throws; the exception is only logged.
	 */
	private String obtAltura() {
		String altura = null;
		try {
			if (sharedPrefs.getString("unidmed", getString(R.string.defmed))
					.equalsIgnoreCase(getString(R.string.pies)))
				altura = formateador.format(registro.getPies());
			else if (sharedPrefs.getString("unidmed",
					getString(R.string.defmed)).equalsIgnoreCase(
					getString(R.string.pulgadas)))
				altura = formateador.format(registro.getPulgadas());
			else
				altura = formateador.format(registro.getLongitud());
		} catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		}
		return altura;
	}

	/**
	 * Picks the perimeter getter with the same unit branches as obtAltura, returning null on an
	 * exception.
	 */
	private String obtPerim() {
		String perim = null;
		try {
			if (sharedPrefs.getString("unidmed", getString(R.string.defmed))
					.equalsIgnoreCase(getString(R.string.pies)))
				perim = formateador.format(registro.getPerPies());
			else if (sharedPrefs.getString("unidmed",
					getString(R.string.defmed)).equalsIgnoreCase(
					getString(R.string.pulgadas)))
				perim = formateador.format(registro.getPerPulg());
			else
				perim = formateador.format(registro.getPerimetro());
		} catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		}
		return perim;
	}

	/**
	 * Uses libras only when "unidpes" matches it; otherwise it uses the stored weight. Returns
	 * null on an exception.
	 */
	private String obtPes() {
		String peso = null;
		try {
			if (sharedPrefs.getString("unidpes", getString(R.string.defpes))
					.equalsIgnoreCase(getString(R.string.libras)))
				peso = formateador.format(registro.getLibras());
			else
				peso = formateador.format(registro.getPeso());
		} catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		}
		return peso;
	}
}
