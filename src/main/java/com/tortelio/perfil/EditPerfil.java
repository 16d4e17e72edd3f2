/*
 * Edits one stored profile: it loads the profile named by the launching intent's id, fills the
 * name, birth date, sex spinner and picture, and lets the user pick a new date, a gallery image or
 * a camera photo. Saving goes from comprobarDatos to mostrarDialog, which runs editarPerfil and
 * guardarImagen on a worker thread and then posts back to close the screen. The fields fechaSel,
 * sexo and imagenbm hold the pending date string, sex code and picture between the pickers and the
 * save. The picture lives in the app's external pictures folder under a file named by the profile
 * id, and the camera, mostrarImagen and guardarImagen all use that same path.
 */
package com.tortelio.perfil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

import com.tortelio.percentbaby.R;
import com.tortelio.services.Constants;
import com.tortelio.services.DBHelper;
import com.tortelio.services.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EditPerfil extends Activity implements Constants{
	
	private DBHelper dbh;
	private ProgressDialog progressDialog;
	TextView nombre;
	TextView fecnac;
	TextView longitud;
	TextView peso;
	TextView perimetro;
	Spinner spsexo;
	ImageView imagen;
	
	Services servicios=new Services();
	
	Perfil perfil;
	java.sql.Date fecha;
	
	String id;
	String fechaSel;
	Handler handler;
	DatePickerDialog dateDialog;
	DateFormat dateFormat;
	
	Button btnaceptar;
	Button btnbuscar;
	Button btnimgexp;
	Button btnimgcam;
	
	String sexo;
	Bitmap imagenbm;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editperfil);
		
		//Obtenemos objeto
		id=getIntent().getExtras().getString("id");
		// The launching intent must carry the profile id as the "id" string extra; the profile
		// read here supplies every later field, the database key and the picture file name.
		perfil=servicios.getPerfil(id, this);
		
		//Formato fecha local
		dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		
		//Botones
		btnaceptar=(Button) findViewById(R.id.btnaceptar);
		btnbuscar=(Button) findViewById(R.id.btnbuscar);
		btnimgexp=(Button) findViewById(R.id.btnbuscarimg);
		btnimgcam=(Button) findViewById(R.id.btnimgcam);
		
		//Textviews
		nombre=(TextView) findViewById(R.id.txtnom);
		fecnac=(TextView) findViewById(R.id.txtfecnac);
	
		//Spinner	
		spsexo=(Spinner) findViewById(R.id.spnsexo);
		
		//ImageView
		imagen=(ImageView) findViewById(R.id.imgperfil);
		
		//Cargamos los valores
		nombre.setText(perfil.getNombre().toString());
		// fecha must be set before inicializarDialog runs, since it both formats the shown date
		// and seeds the picker.
		fecha=servicios.stringToDate(perfil.getFecnac().toString());
		fecnac.setText(dateFormat.format(fecha));
		// fechaSel starts as the stored string, so saving without picking a date writes the
		// original value back.
		fechaSel=perfil.getFecnac().toString();
		inicializarDialog();
		mostrarImagen();
		
		//Cargamos combo
		cargarCombo();
		
		//Listener guardar
		btnaceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comprobarDatos();
			}
		});	
		
		//Listener calendario
		btnbuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.show();
			}
		});
		
		//Listener imagen exp
		btnimgexp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            // Request code 2 marks a gallery pick in onActivityResult.
	            startActivityForResult(intent, 2);
			}
		});
		
		//Listener imagen cam
		btnimgcam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent camara =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				// The camera writes its full image straight to the profile's picture file, the
				// same path mostrarImagen reads and guardarImagen overwrites; request code 1 marks
				// this case.
				camara.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(path, perfil.getId())));
				startActivityForResult(camara, 1);
			}
		});
	}

	/**
	 * Builds a two-entry spinner with codes "H" and "M" behind localized labels, then selects
	 * position 0 when the stored sex is "H" in any case and position 1 for anything else.
	 */
	private void cargarCombo(){
		List<ObjetosClase> list = new LinkedList<ObjetosClase>();
		
		list.add(new ObjetosClase("H", getString(R.string.selhombre)));
		list.add(new ObjetosClase("M", getString(R.string.selmujer)));
		
		ArrayAdapter<ObjetosClase> dataAdapter = new ArrayAdapter<ObjetosClase>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spsexo.setAdapter(dataAdapter);
		
		spsexo.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		sexo=perfil.getSexo().toString();
		if (sexo.equalsIgnoreCase("H")) spsexo.setSelection(0);
		else spsexo.setSelection(1);
	}
	
	/**
	 * Spinner item pairing a stored sex code with its label; toString returns the label, which is
	 * what ArrayAdapter displays.
	 */
	public class ObjetosClase {
		String id;
		String nombre;

		public ObjetosClase(String id, String nombre) {
			this.id = id;
			this.nombre = nombre;
		}

		public String toString() {
			return nombre;
		}

		public String getId(){
			return id;
		}
	}

	/**
	 * Copies the chosen item's code into sexo, the value editarPerfil writes to the SEXO column.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	
			if (parent.getId()==R.id.spnsexo){
				ObjetosClase seleccion = (ObjetosClase) parent.getItemAtPosition(pos);
				sexo=seleccion.getId();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
	
		}
	}
	
	/**
	 * decodeFile returns null when the file is missing or can't be decoded, and the view then
	 * keeps its layout image.
	 */
	private void mostrarImagen(){
		File path = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(path, perfil.getId());
		
		//Cargar la imagen
		Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());

		if(myBitmap != null){
			imagen.setImageBitmap(myBitmap);
		}
	}
	
	/**
	 * Called from the save thread; it writes the name, sex code and fechaSel to the BABY row whose
	 * _ID equals the profile id. Failures while opening the helper are only logged, and the thread
	 * still finishes the screen.
	 */
	private void editarPerfil(){
		try{
			//Objeto DBHelper e inicializa
			dbh=new DBHelper(this);
			dbh.open();	
			SQLiteDatabase db = dbh.getWritableDatabase();
			
			ContentValues val = new ContentValues();
			// The name is stored in upper case under the device locale, so "ana" is saved as
			// "ANA".
			val.put("NOMBRE", nombre.getText().toString().toUpperCase(Locale.getDefault()));
			val.put("SEXO", sexo);
			val.put("FECNAC", fechaSel);
			
			String[] whereArgs = {perfil.getId()};
			
			try{						
				db.update("BABY", val, "_ID=?", whereArgs);
			}
			catch (final Exception e) {
				// This runs on the saving thread, so the error toast is shown on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(EditPerfil.this, EditPerfil.this.getString(R.string.erroralta)+e.toString(), Toast.LENGTH_SHORT).show();
					}
				});
			}
			finally{
				// Closing in finally releases the helper even when the update throws.
				dbh.close();
			}
		}
		catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		}
	}
	
	/**
	 * Calendar months and the DatePickerDialog month argument are both 0-based, so mes passes
	 * through unchanged.
	 */
	private void inicializarDialog(){
		Calendar calendar=new GregorianCalendar();
		calendar.setTime(fecha);
		int anio = calendar.get(Calendar.YEAR);
		int mes = calendar.get(Calendar.MONTH);
		int dia = calendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				
				// monthOfYear is 0-based, so adding one gives 1 to 12.
				int aux=monthOfYear+1;
				String mes = "" + aux;
				String day = "" + dayOfMonth;
				
				// A value below 10 gets a leading zero: picking March 7, 2015 gives month 2+1=3
				// and day 7, so the string becomes "2015-03-07".
				if ((aux/10)==0) mes = "0"+aux;
				if ((dayOfMonth/10)==0) day = "0"+dayOfMonth;
					 
				// fechaSel takes the picked date, shown in the local date format, only when
				// compararFecha accepts it; a refused one leaves both at the last accepted date.
				String fechaElegida = year + "-" + mes +  "-" + day;
				
				if(servicios.compararFecha(fechaElegida)){
					fechaSel = fechaElegida;
					fecnac.setText(dateFormat.format(servicios.stringToDate(fechaSel)));
				}
				else{
					dialogAlerta(EditPerfil.this.getString(R.string.dialog_fecnac), EditPerfil.this.getString(R.string.dialog_title));
				}		
			}
		};
		dateDialog = new DatePickerDialog(this,myDateListener, anio, mes, dia);
	}

	private void comprobarDatos(){
		// An empty name or date shows the alert, saves nothing and leaves the screen open.
		if(nombre.getText().toString().equalsIgnoreCase("") || fecnac.getText().toString().equalsIgnoreCase(""))
			dialogAlerta(getString(R.string.dialog_message), getString(R.string.dialog_title));

		else{
			mostrarDialog();
		}
	}
	
	/**
	 * Writes the bitmap as PNG over the profile's picture file; PNG is lossless, so the quality
	 * value 50 has no effect. Errors are only printed, so the save thread still goes on to finish
	 * the activity.
	 */
	private void guardarImagen(Bitmap imagen, String idper){
		try {
			File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(path, idper);
            OutputStream fOut = new FileOutputStream(file);
            imagen.compress(Bitmap.CompressFormat.PNG, 50, fOut);
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 (camera) and 2 (gallery) must match the ones passed to
		// startActivityForResult.
		// A cancelled camera leaves no new photo, so only RESULT_OK reads the file.
		if(requestCode == 1 && resultCode == RESULT_OK){			
			
			ImageView mi = (ImageView)findViewById(R.id.imgperfil);
			File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			final File archivo = new File(path, perfil.getId());
			
			// The bitmap is decoded at a requested 120 by 120 and also kept in imagenbm, so saving
			// rewrites the file from this smaller image.
			imagenbm = servicios.decodeBitmapFromFile(archivo.getPath(), 120, 120);
			mi.setImageBitmap(imagenbm);

			// The anonymous client's initializer creates and connects the scanner as soon as it is
			// built; it scans the photo once connected and disconnects when the scan completes.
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
		}
		
		else if(requestCode == 2 && data != null){			
			// Two separate streams on the same Uri are opened, so each read that
			// decodeBitmapFromStream makes starts at the beginning.
			Uri filepath = data.getData();
		    try {
		    	InputStream stream = getContentResolver().openInputStream(filepath);
				InputStream stream2 = getContentResolver().openInputStream(filepath);

				ImageView mi = (ImageView)findViewById(R.id.imgperfil);
				imagenbm = servicios.decodeBitmapFromStream(stream, stream2, 120, 120);	
				mi.setImageBitmap(imagenbm);			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The progress dialog is shown on the UI thread and the checked data are saved on a worker
	 * thread. Dismissing and finishing are posted back through a Handler created here on the UI
	 * thread.
	 */
	private void mostrarDialog(){
		// This method is reached from the save button, so the Handler is created on the UI thread.
		handler = new Handler();
		
		//Progress
		progressDialog = ProgressDialog.show(this, null, this.getString(R.string.dialog_pro),true);
		 
		Thread threadGuardar = new Thread() {
		    @Override
		    public void run() {
		     
		    	editarPerfil();

		    	// imagenbm stays null when no picture was picked here, and the existing file is
		    	// then left as it is.
		    	if(imagenbm!=null){
		    		//Guardar imagen
		    		guardarImagen(imagenbm, perfil.getId());
		    	}
		     
		       //Ocultar progreso
		       handler.post(new Runnable() {
		        @Override
		        public void run() {
		         progressDialog.dismiss();
		         // Finishing after the dismiss returns the user to the screen that opened this
		         // editor.
		         EditPerfil.this.finish();
		        }
		       });
		    }
		};
		threadGuardar.start();
	}
	
	/**
	 * Shows a message with a single OK button that only dismisses it.
	 */
	private void dialogAlerta(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setTitle(title); 
		
		//Boton aceptar
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		//Generar dialogo y mostrar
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
}
