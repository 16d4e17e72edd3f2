/*
 * Collects a new profile (name, birth date, sex, length, weight and perimeter, plus an optional
 * photo) and stores it in the local database. onCreate loads unit-based limits from the default
 * shared preferences and wires the buttons. Saving goes through comprobarDatos, which validates
 * against those limits, and then mostrarDialog, which runs altaPerfil on a worker thread.
 * altaPerfil inserts the BABY row, reads back its id, saves the image and inserts the first
 * REGISTROS row. The fields fechaSel, sexo and imagen carry the user's choices from the UI
 * callbacks to that worker thread.
 */
package com.tortelio.perfil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.tortelio.percentbaby.R;
import com.tortelio.services.Constants;
import com.tortelio.services.DBHelper;
import com.tortelio.services.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Locale;

public class NuevoPerfil extends Activity implements Constants{
	private DBHelper dbh;
	Button btnaceptar;
	Button btnbuscar;
	Button btnimgexp;
	Button btnimgcam;
	TextView nombre;
	TextView fecnac;
	TextView longitud;
	TextView peso;
	TextView perimetro;
	String id;
	/**
	 * Holds the last accepted birth date as zero-padded year-month-day text; it is written only by
	 * the date listener and stored as FECNAC.
	 */
	String fechaSel;
	/**
	 * Sex code stored in the BABY row, "H" or "M", taken from the selected spinner item.
	 */
	String sexo;
	DatePickerDialog dateDialog;
	Services servicios = new Services();
	private ProgressDialog progressDialog;
	private AdView mAdView;
	Spinner spsexo;
	Handler handler;
	/**
	 * Photo decoded from the camera or the gallery with a 120 by 120 request; while it is null,
	 * altaPerfil saves no image.
	 */
	Bitmap imagen;
	DecimalFormat formateador = new DecimalFormat("#.##");
	SharedPreferences sharedPrefs;
	/**
	 * Validation bounds in the units chosen in preferences; limitVal sets them, and comprobarDatos
	 * unboxes them, so they must be set before any check runs.
	 */
	Float altmax;
	Float altmin;
	Float pesmax;
	Float pesmin;
	Float permax;
	Float permin;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.nuevoperfil);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Needs sharedPrefs from the line above; the limits are read once here, so a units change
		// made elsewhere applies only when the activity is created again.
		limitVal();
		// Builds dateDialog before btnbuscar can show it.
		inicializarDialog();
		btnaceptar = (Button) findViewById(R.id.btnaceptar);
		btnbuscar = (Button) findViewById(R.id.btnbuscar);
		btnimgexp = (Button) findViewById(R.id.btnbuscarimg);
		btnimgcam = (Button) findViewById(R.id.btnimgcam);
		
		nombre = (TextView) findViewById(R.id.txtnom);
		fecnac = (TextView) findViewById(R.id.txtfecnac);
		spsexo = (Spinner) findViewById(R.id.spnsexo);
		longitud = (TextView) findViewById(R.id.txtlong);
		peso = (TextView) findViewById(R.id.txtpeso);
		perimetro = (TextView) findViewById(R.id.txtperim);
		
		LinkedList<ObjetosClase> datos = new LinkedList<ObjetosClase>();
		datos.add(new ObjetosClase("H", getString(R.string.selhombre)));
		datos.add(new ObjetosClase("M", getString(R.string.selmujer)));
		// Matches the first adapter item, so sexo holds a valid code even before the listener
		// reports a selection.
		sexo = "H";
		ArrayAdapter<ObjetosClase> adaptador = new ArrayAdapter<ObjetosClase>(this, android.R.layout.simple_spinner_item, datos);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spsexo.setAdapter(adaptador);
		spsexo.setOnItemSelectedListener(new MyOnItemSelectedListener());
		btnaceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				comprobarDatos();
			}
		});
		
		btnbuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateDialog.show();
			}
		});
		
		btnimgexp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent fotoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 2 is handled by the gallery branch of onActivityResult.
				startActivityForResult(fotoPickerIntent, 2);
				
			}
        	});
		
		btnimgcam.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				// The camera writes to the fixed file "prueba" in the app's pictures directory, so
				// each new photo replaces the last; onActivityResult reads the same path for
				// request code 1.
				camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(file,"prueba")));
				startActivityForResult(camera, 1);
			}
        	});
		
	}
	private boolean nuevoPerfil(){
		try{
    		// A new helper is created on each call and closed in the inner finally.
    		dbh = new DBHelper(this);    		
    		dbh.open();
    		SQLiteDatabase db = dbh.getWritableDatabase();
    		ContentValues nuevoRegistro = new ContentValues();
    				
    		// The name is stored upper-cased using the device's default locale.
    		nuevoRegistro.put("NOMBRE", nombre.getText().toString().toUpperCase(Locale.getDefault()));
    		nuevoRegistro.put("SEXO", sexo);
    		nuevoRegistro.put("FECNAC", fechaSel);
    		// Insert errors are shown to the user. The helper is closed in finally whether or not
    		// the insert succeeds, and failures to open it are only logged. Returns true only once
    		// the row is stored.
    		try{
    			db.insertOrThrow("BABY", null, nuevoRegistro);
    			return true;
    		} catch (Exception e) {
    			mostrarError(e);
    		} finally{
    			dbh.close();
    		}
    			
    	}
    	catch (Exception e) {
    		Log.e("act.getAccess", e.toString());
    		}
		return false;
	}
	
	/**
	 * Inserts the first measurement row for profile pid, dated with the phone's current date. It
	 * reports nothing back, so altaPerfil finishes the same way whether or not this insert
	 * succeeds.
	 */
	private void nuevoRegistro(String pid){
		try{
    		dbh = new DBHelper(this);    		
    		dbh.open();
    		SQLiteDatabase db = dbh.getWritableDatabase();
    		ContentValues nuevoRegistro = new ContentValues();
    				
    		nuevoRegistro.put("IDBABY", pid);
    		nuevoRegistro.put("FECHA", servicios.getSDatePhone());
    		// The stored length, weight and perimeter come from Services, which gets the
    		// preferences along with the typed text.
    		nuevoRegistro.put("LONGITUD", servicios.obtenerMedida(sharedPrefs, this, longitud.getText().toString()));
    		nuevoRegistro.put("PESO", servicios.obtPeso(sharedPrefs, this, peso.getText().toString()));
    		nuevoRegistro.put("PERIMETRO", servicios.obtenerMedida(sharedPrefs, this, perimetro.getText().toString()));
    		try{
    			db.insertOrThrow("REGISTROS", null, nuevoRegistro);
    		} catch (Exception e) {
    			mostrarError(e);
    		} finally{
    			dbh.close();
    		}
    			
    	}
    	catch (Exception e) {
    		Log.e("act.getAccess", e.toString());
    		}
	}
	
	
	/**
	 * The inserts run on the saving thread, so their error toast is shown on the UI thread.
	 */
	private void mostrarError(final Exception e) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(NuevoPerfil.this, getString(R.string.erroralta) + e.toString(),Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void inicializarDialog() {
		
		// The picker opens on today's date.
		Calendar c = new GregorianCalendar();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener dateListener =
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
						int month, int day) {
						// The picker's month is zero-based. For month 2 and day 5, mes becomes 3,
						// and both are one digit (3/10 and 5/10 are 0), so both get a leading
						// zero: year-03-05. Months 10 to 12 and days 10 or above get no padding.
						int mes = month + 1;
						String restcero = "";
						String restcerodia = "";
						if ((mes/10) == 0) {
							restcero = "0";
						}
						if ((day/10) == 0) {
							restcerodia = "0";
						}
						String fechaElegida = year + "-" + restcero + mes + "-" + restcerodia + day;
						// The chosen date is kept in fechaSel and shown only when compararFecha
						// accepts it; a refused one leaves both at the last accepted date.
						// comprobarDatos checks the displayed text, so a date that was never
						// accepted leaves fecnac empty and blocks saving.
						if (servicios.compararFecha(fechaElegida)) {
							fechaSel = fechaElegida;
							fecnac.setText(servicios.fechaFormato(fechaSel, getBaseContext()));
						}
						else {
							dialogAlerta(getString(R.string.lblvalfech), getString(R.string.dialog_title));
						}
					}
				};

		// Created once and reused, so reopening it shows the last date the user picked.
		dateDialog = new DatePickerDialog(this, dateListener, year, month,
				day);
	}

	private void comprobarDatos(){
		// Empty fields are rejected first, so the parseFloat calls below never see an empty
		// string. Text that is not a number, such as a lone "." or a comma decimal, gets the same
		// alert.
		if(nombre.getText().toString().equalsIgnoreCase("") ||
				fecnac.getText().toString().equalsIgnoreCase("") ||
				longitud.getText().toString().equalsIgnoreCase("") ||
				peso.getText().toString().equalsIgnoreCase("") ||
				perimetro.getText().toString().equalsIgnoreCase("")){
			dialogAlerta(getString(R.string.dialog_message), getString(R.string.dialog_title));
		} else {
			try {
				// The fields are checked in order: length, then weight, then perimeter. Only the
				// first field out of range is reported and focused. The bounds are inclusive: with
				// the default centimetre limits, 20 passes and 19.5 fails.
				if (Float.parseFloat(longitud.getText().toString()) < altmin || Float.parseFloat(longitud.getText().toString()) > altmax) {
					dialogAlerta(getString(R.string.lblvalida) + " " + altmin + " " + getString(R.string.y) + " " + altmax, getString(R.string.mnualt));
					longitud.requestFocus();
					
				} else {
					if (Float.parseFloat(peso.getText().toString()) < pesmin || Float.parseFloat(peso.getText().toString()) > pesmax) {
						dialogAlerta(getString(R.string.lblvalida) + " " + pesmin + " " + getString(R.string.y) + " " + pesmax, getString(R.string.mnupeso));
						peso.requestFocus();
					} else {
						if (Float.parseFloat(perimetro.getText().toString()) < permin || Float.parseFloat(perimetro.getText().toString()) > permax) {
							dialogAlerta(getString(R.string.lblvalida) + " " + permin + " " + getString(R.string.y) + " " + permax, getString(R.string.mnuperi));
							perimetro.requestFocus();
						} else {
							// All fields are within their limits, so saving starts.
							mostrarDialog();
						}
					}
				}
			} catch (NumberFormatException e) {
				dialogAlerta(getString(R.string.dialog_message), getString(R.string.dialog_title));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		// A cancelled camera leaves no new photo, so only RESULT_OK reads the file.
		if(requestCode == 1 && resultCode == RESULT_OK){ 
			ImageView foto = (ImageView)findViewById(R.id.imgperfil);
			File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			final File archivo = new File(file, "prueba");
			// Reads back the file the camera was told to write.
			imagen = servicios.decodeBitmapFromFile(archivo.getPath(), 120, 120);
			foto.setImageBitmap(imagen);
		   
			// The anonymous client connects in its initializer, scans the photo once connected,
			// and disconnects when the scan completes, so the new file is added to the media
			// index.
			new MediaScannerConnection.MediaScannerConnectionClient() {
				private MediaScannerConnection msc = null;
				{
					msc = new MediaScannerConnection(getApplicationContext(), this);
					msc.connect();
				}
				public void onMediaScannerConnected() {
					msc.scanFile(archivo.getPath(), null);
				}
				public void onScanCompleted(String path, Uri uri) {
					msc.disconnect();
				}
			};
		 
		} else if (requestCode == 2) {
			// Picker cancelled: no image returned
			if (imageReturnedIntent == null || imageReturnedIntent.getData() == null) {
				return;
			}
			Uri selectedImage = imageReturnedIntent.getData(); 
	    	InputStream imageStream1, imageStream2;
			try {
				// Two separate streams on the same content are handed to decodeBitmapFromStream.
				imageStream1 = getContentResolver().openInputStream(selectedImage);
				imageStream2 = getContentResolver().openInputStream(selectedImage);
				ImageView foto = (ImageView)findViewById(R.id.imgperfil);
				imagen = servicios.decodeBitmapFromStream(imageStream1, imageStream2, 120, 120);
				foto.setImageBitmap(imagen);
			} catch (FileNotFoundException e) {
				// If the content cannot be opened, imagen and the preview keep whatever they held
				// before.
				e.printStackTrace();
			} 
		}
	}

	private void mostrarDialog(){
		// Created on the UI thread, so the Runnable posted from the worker runs there and may
		// touch views.
		handler = new Handler();
		// An indeterminate, modal progress dialog stays up until the worker posts its result.
		progressDialog = ProgressDialog.show(NuevoPerfil.this, null, getString(R.string.dialog_pro),true);
		new Thread() {
			public void run() {
				// Runs off the UI thread; errors are shown through mostrarError. Dismissing and
				// finishing are posted whatever the outcome, so the screen closes even when the
				// insert failed.
				altaPerfil();
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						finish();
					}
				});
			}
		}.start();
	}

	/**
	 * Order matters: the BABY row must be inserted before getUltPerfil reads back its id, and that
	 * id is then used both to save the image and to link the REGISTROS row through IDBABY. When the
	 * insert fails nothing else is saved, as that id would be another profile's.
	 */
	private void altaPerfil(){
		if (!nuevoPerfil()) {
			return;
		}
		// Relies on getUltPerfil returning the row that nuevoPerfil has just inserted.
		String id = servicios.getUltPerfil(this);
		if (imagen != null) {
			servicios.guardarImagen(imagen, id, this);
		}
		nuevoRegistro(id);
	}

	/**
	 * Shows a one-button alert; dismissing it leaves the form as it was, so the user can correct
	 * the data.
	 */
	private void dialogAlerta(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(title);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Only the sex spinner updates sexo.
			if (parent.getId() == R.id.spnsexo) {
				sexo = ((ObjetosClase) parent.getItemAtPosition(pos)).id;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * Spinner entry pairing a stored code with its label. ArrayAdapter displays the toString
	 * value, so the user sees nombre while id is what gets saved.
	 */
	public class ObjetosClase {
		/* COMBOS */
		String id;
		String nombre;
		public ObjetosClase(String id, String nombre) {
			this.id = id;
			this.nombre = nombre;
		}
		@Override
		public String toString() {
			return nombre;
		}		
				
		public String getId() {
			return id;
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
	 
	 /**
	  * Chooses bounds from the "unidmed" and "unidpes" preferences. For length and perimeter, feet
	  * gives length 0.5 to 4.5 and perimeter 1 to 2, and inches gives 8 to 52 and 12 to 22. Any
	  * other value, including the default, gives 20 to 130 and 30 to 55. For weight, pounds gives
	  * 2 to 66 and anything else 1 to 30.
	  */
	 private void limitVal(){
		 // Preference values are compared case-insensitively with the localized unit strings; an
		 // unmatched value falls through to the last branch.
		 if (sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))) {
			altmax = 4.5f;
			altmin = 0.5f;
			permax = 2f;
			permin = 1f;
		} else if (sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))) {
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
		
		if (sharedPrefs.getString("unidpes", getString(R.string.defpes)).equalsIgnoreCase(getString(R.string.libras))) {
			pesmax = 66f;
			pesmin = 2f;
		} else {
			pesmax = 30f;
			pesmin = 1f;
		}
	 }
	 
}
