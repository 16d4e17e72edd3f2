/*
 * Reads, edits and deletes measurement rows in REGISTROS and profile rows in BABY, and adds date,
 * image and unit helpers. Each database method builds a new DBHelper in the shared dbh field,
 * opens it, queries or changes rows, and closes the helper in a finally block, so no connection
 * stays open between calls. Rows are read by column position, so the column order in FROM and
 * FROMBABY must match the indexes used here. The unit methods read the "unidmed" and "unidpes"
 * preferences on every call, so a changed setting applies to the next value read.
 */
package com.tortelio.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.tortelio.percentbaby.R;
import com.tortelio.perfil.Perfil;
import com.tortelio.registros.Registro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Data-access and date/unit helpers over the REGISTROS and BABY tables. Each load fills a new
 * m_registro or m_perfil list, so it returns just the rows in the table.
 */
public class Services implements Constants {
	private DBHelper dbh;
	private ArrayList<Registro> m_registro =new ArrayList<Registro>();
	private ArrayList<Perfil> m_perfil =new ArrayList<Perfil>();

	public ArrayList<Registro> cargarRegistros(String idBaby, Context act){
		// A new list is built on each call, so a list returned earlier is not changed by a later
		// load; on an exception the error is logged and whatever rows were added before the
		// failure are returned, possibly none.
		m_registro = new ArrayList<Registro>();
		try {
			try {
				dbh=new DBHelper(act);
				dbh.open();
				SQLiteDatabase db=dbh.getReadableDatabase();
				String selection="IDBABY=?";
				String[] selectionArgs={idBaby};
				// SQLite's date() on FECHA with DESC puts the latest measurement first, which
				// getUltRegistro relies on.
				Cursor c = db.query (
						"REGISTROS",
						FROM,
						selection,
						selectionArgs,
						null,
						null,
						"date(FECHA) DESC"
						);
				while(c.moveToNext()) {
					Registro reg= null;
					String id =c.getString(0);
					String fecha = c.getString(2);
					float longitud =c.getFloat(3);
					float peso=c.getFloat(4);
					float perimetro=c.getFloat(5);
					reg=new Registro(id, idBaby, fecha,longitud, peso, perimetro);
					m_registro.add(reg);
				}
				c.close();
				// Trims the list's spare capacity once all rows are in.
				m_registro.trimToSize();
			} finally {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.onCreate", "el error es:" + e.toString());
		}
		return m_registro;
	}

	public void borrarRegistro(String idReg, Context act){
		try {
			dbh=new DBHelper(act);
			dbh.open();
			SQLiteDatabase db=dbh.getWritableDatabase();
			try{
				// A failed delete shows its message in a Toast; a failure while opening the helper
				// is only logged.
				db.delete("REGISTROS", "_ID=?", new String[]{idReg});
			}catch (Exception e2) {
				Toast.makeText(act, "El registro no ha sido borrado:"+e2.toString(), Toast.LENGTH_SHORT).show();
			}finally{
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.borrarRegistro", e.toString());
		}
	}

	public Registro getRegistroID(String idReg, Context act){
		try {
			String selection="_ID=?";
			String[] selectionArgs={idReg};
			dbh=new DBHelper(act);
			dbh.open();
			SQLiteDatabase db=dbh.getReadableDatabase();
			Cursor c = db.query(
					"REGISTROS",
					FROM,
					selection,
					selectionArgs,
					null,
					null,
					"_ID DESC"
					);
			// The loop runs at most once: the first matching row is returned, and null is returned
			// when no row matches or the query fails.
			while(c.moveToNext()) {
				String idBaby = c.getString(1);
				String fecha = c.getString(2);
				float longitud =c.getFloat(3);
				float peso=c.getFloat(4);
				float perimetro=c.getFloat(5);
				c.close();
				return new Registro(idReg, idBaby, fecha, longitud, peso, perimetro);
			}
			c.close();
		} catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		} finally {
			// The helper is closed whether a row is returned, none matches or the query fails.
			dbh.close();
		}
		return null;
	}

	public void editRegistro(Registro reg, Context act){
		try {
			dbh=new DBHelper(act);
			dbh.open();
			SQLiteDatabase db=dbh.getWritableDatabase();
			ContentValues newFechaValues = new ContentValues();
			// Only FECHA and the three measurements are written; the row's IDBABY and _ID stay as
			// they were.
			newFechaValues.put("FECHA", reg.getFecha());
			newFechaValues.put("LONGITUD", reg.getLongitud());
			newFechaValues.put("PESO", reg.getPeso());
			newFechaValues.put("PERIMETRO", reg.getPerimetro());
			String selectionArgs[] = {reg.getId()};
			String where = "_ID=?";
			try{
				db.update("REGISTROS", newFechaValues, where, selectionArgs);
			}catch (Exception e2) {
				Toast.makeText(act, "El registro no ha sido modificado:"+e2.toString(), Toast.LENGTH_SHORT).show();
			}finally{
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		} 
	}

	public ArrayList<Perfil> cargarPerfiles(Context act){
		m_perfil = new ArrayList<Perfil>();
		try {
			try {
				dbh=new DBHelper(act);
				dbh.open();
				SQLiteDatabase db=dbh.getReadableDatabase();
				// Without a selection this loads every profile, highest _ID first.
				Cursor c = db.query (
						"BABY",
						FROMBABY,
						null,
						null,
						null,
						null,
						"_ID DESC"
						);
				while(c.moveToNext()) {
					Perfil perfil= null;
					String id =c.getString(0);
					String nombre = c.getString(1);
					String nacimiento =c.getString(2);
					String sexo=c.getString(3);
					perfil=new Perfil(id, nombre, nacimiento, sexo);
					m_perfil.add(perfil);
				}
				c.close();
				m_perfil.trimToSize();
			} finally {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.onCreate", "el error es:" + e.toString());
		}
		return m_perfil;
	}

	public void borrarPerfil(String idPerfil, Context act){
		try {
			dbh=new DBHelper(act);
			dbh.open();
			SQLiteDatabase db=dbh.getWritableDatabase();
			try{
				db.delete("BABY", "_ID=?", new String[]{idPerfil});
			}catch (Exception e2) {
				Toast.makeText(act, "El registro no ha sido borrado:"+e2.toString(), Toast.LENGTH_SHORT).show();
			}finally{
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.borrarRegistro", e.toString());
		}
	}

	public Perfil getPerfil(String idP, Context act){
		try {
			try {
				dbh=new DBHelper(act);
				dbh.open();
				SQLiteDatabase db=dbh.getReadableDatabase();
				String selection="_ID=?";
				String[] selectionArgs={idP};
				Cursor c = db.query(
						"BABY",
						FROMBABY,
						selection,
						selectionArgs,
						null,
						null,
						"_ID DESC"
						);
				while(c.moveToNext()) {
					String nombre = c.getString(1);
					String fecha =c.getString(2);
					String sexo =c.getString(3);
					c.close();
					return new Perfil(idP, nombre, fecha, sexo);
				}
				c.close();
			} finally {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.onCreate", "el error es:" + e.toString());
		}
		return null;
	}

	public Registro getUltRegistro(String idP, Context act){
		try {
			try {
				String selection="IDBABY=?";
				String[] selectionArgs={idP};
				dbh=new DBHelper(act);
				dbh.open();
				SQLiteDatabase db=dbh.getReadableDatabase();
				Cursor c = db.query(
						"REGISTROS",
						FROM,
						selection,
						selectionArgs,
						null,
						null,
						"date(FECHA) DESC"
						);
				// Because of the date ordering, the first row is the baby's most recent record;
				// null means the baby has no records.
				while(c.moveToNext()) {
					String idReg = c.getString(0);
					String fecha = c.getString(2);
					float longitud =c.getFloat(3);
					float peso=c.getFloat(4);
					float perimetro=c.getFloat(5);
					c.close();
					return new Registro(idReg, idP, fecha, longitud, peso, perimetro);
				}
				c.close();
			} finally {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.onCreate", "el error es:" + e.toString());
		}
		return null;
	}

	/**
	 * Returns how many 30-day months fecha lies after fecha2: both strings must be yyyy-MM-dd.
	 * Dates 45 days apart give 45 × 86400000 = 3888000000 ms, divided by 2592000000 = 1.5. The
	 * result is negative when fecha is earlier, and 0 when either string fails to parse.
	 */
	public float calcPosFech(String fecha, String fecha2){
		Calendar calendar = new GregorianCalendar();
		//término medio de milisegundos que hay por mes (no hay meses exactos todos tienen una duración variable)
		float retorno = 0, msPorMes=2592000000f;
		try {
			SimpleDateFormat fr= new SimpleDateFormat("yyyy-MM-dd",new Locale("es","ES"));    
			java.util.Date nf1 = fr.parse(fecha);
			java.sql.Date sqlfecha1 = new java.sql.Date(nf1.getTime());
			java.util.Date nf2 = fr.parse(fecha2);
			java.sql.Date sqlfecha2 = new java.sql.Date(nf2.getTime());
			calendar.setTime(sqlfecha1);
			long d1 = calendar.getTimeInMillis();
			calendar.setTime(sqlfecha2);
			long d2 = calendar.getTimeInMillis();
			retorno=(d1 - d2)/msPorMes;
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		return retorno;
	}

	/**
	 * Parses yyyy-MM-dd into a java.sql.Date; returns null when the string does not match, after
	 * printing the error.
	 */
	public java.sql.Date stringToDate(String fechaCad) {
		java.sql.Date fecha;
		try{
			SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd",new Locale("es","ES"));
			java.util.Date nFecha = formato.parse(fechaCad);
			fecha= new java.sql.Date(nFecha.getTime());
		}catch (Exception ex){
			System.out.println("Error al obtener el formato de la fecha/hora: "+ex.getMessage());
			fecha=null;
		}
		return fecha;
	}

	/**
	 * True only when the date is not in the future and at most 157680000000 ms old, which is 1825
	 * days (5 × 365). The comparison uses the current time of day, so today's date passes.
	 */
	public boolean compararFecha(String compFecha){
		Boolean rest = false;
		Calendar fechaActual = Calendar.getInstance();
		long ahora = fechaActual.getTimeInMillis();
		fechaActual.setTime(stringToDate(compFecha));
		long pickDate = fechaActual.getTimeInMillis();
		//comprobamos año
		long anyos = ahora - pickDate;
		if (ahora>=pickDate&&anyos>=0&&anyos <= 157680000000L){
			rest=true;
		}
		return rest;
	}

	public String getSDatePhone() {
		// Today's date in the same yyyy-MM-dd form that stringToDate and calcPosFech parse.
		String phone_date= "";
		java.util.Date fechaActual = new GregorianCalendar().getTime();
		SimpleDateFormat formatoFecha2= new SimpleDateFormat("yyyy-MM-dd",new Locale("es","ES"));  
		phone_date=formatoFecha2.format(fechaActual);
		return phone_date;
	}

	public String getUltPerfil(Context act){
		try {
			try {
				dbh=new DBHelper(act);
				dbh.open();
				SQLiteDatabase db=dbh.getReadableDatabase();
				Cursor c = db.query(
						"BABY",
						FROMBABY,
						null,
						null,
						null,
						null,
						"_ID DESC"
						);
				// Ordering by _ID DESC makes the first row the profile with the highest id; null
				// is returned when BABY is empty or the query fails.
				while(c.moveToNext()) {
					String idP =c.getString(0);
					c.close();
					return idP;
				}
				c.close();
			} finally {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.onCreate", "el error es:" + e.toString());
		}
		return null;
	}

	public Bitmap decodeBitmapFromFile(String pathName, int reqWidth, int reqHeight) {    
		// busca los limites
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass with inJustDecodeBounds only fills outWidth and outHeight and allocates
		// no pixels; those sizes feed calculateInSampleSize.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// menor reducción de la imagen
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// decodifica el mapa de bits
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	/**
	 * Two streams are taken because the bounds pass reads the first one; getStream2 must be a
	 * fresh stream over the same image, or the sizes will not match the pixels decoded.
	 */
	public Bitmap decodeBitmapFromStream(InputStream getStream, InputStream getStream2, int reqWidth, int reqHeight) {    
		// busca los limites
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getStream, null, options);

		// menor reducción de la imagen
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// decodifica el mapa de bits
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(getStream2, null, options);
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, so the decoded image stays about
	 * as large as requested on the tighter side. For 4000×3000 with 1000×1000 requested:
	 * heightRatio = round(3.0) = 3, widthRatio = round(4.0) = 4, so 3. An image no larger than the
	 * request in both sides gives 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize=1;
		if (height > reqHeight || width > reqWidth) {
			// Calcula las proporciones
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Se usará el menor entre el ancho o el alto
			inSampleSize = heightRatio<widthRatio?heightRatio:widthRatio;
		}
		return inSampleSize;
	}

	public void guardarImagen(Bitmap finalBitmap, String namefichero, Context act) {

		File file = null;
		try {
			// Writes into the app's external Pictures directory; an existing file with the same
			// name is overwritten.
			File f = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			file = new File(f, namefichero);
			OutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 30 is ignored by compress.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 30, out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String fechaFormato(String fecha, Context act){
		String nFecha="";
		// Turns a yyyy-MM-dd string into the device's chosen short date format.
		java.sql.Date sqlfecha = stringToDate(fecha);
		java.text.DateFormat mediumDateFormat = android.text.format.DateFormat.getDateFormat(act);
		nFecha=mediumDateFormat.format(sqlfecha);
		return nFecha;	
	}

	public String getNombrePerfil(String idPerfil, Context act){
		try {
			try {
				dbh=new DBHelper(act);
				dbh.open();
				SQLiteDatabase db=dbh.getReadableDatabase();
				String selection="_ID=?";
				String[] selectionArgs={idPerfil};
				Cursor c = db.query(
						"BABY",
						FROMBABY,
						selection,
						selectionArgs,
						null,
						null,
						"_ID DESC"
						);
				while(c.moveToNext()) {
					// Column 1 of FROMBABY is read as the name, as in getPerfil.
					String nombre = c.getString(1);
					c.close();
					return nombre;
				}
				c.close();
			} finally {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e("act.onCreate", "el error es:" + e.toString());
		}
		return null;
	}


	public float obtLongitud(Registro reg, Context act){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// The stored value is returned in the unit chosen under "unidmed" by calling the Registro
		// getter for that unit; the comparison ignores case, and any value that matches neither
		// resource string returns the stored length.
		if (prefs.getString("unidmed",act.getString(R.string.defmed)).equalsIgnoreCase(act.getString(R.string.pies))){
			return reg.getPies();
		}else if (prefs.getString("unidmed",act.getString(R.string.defmed)).equalsIgnoreCase(act.getString(R.string.pulgadas))){
			return reg.getPulgadas();
		}else{
			return reg.getLongitud();
		}
	}

	/**
	 * Same unit choice as obtLongitud, applied to the perimeter getters.
	 */
	public float obtPerimetro(Registro reg, Context act){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		if (prefs.getString("unidmed",act.getString(R.string.defmed)).equalsIgnoreCase(act.getString(R.string.pies))){
			return reg.getPerPies();
		}else if (prefs.getString("unidmed",act.getString(R.string.defmed)).equalsIgnoreCase(act.getString(R.string.pulgadas))){
			return reg.getPerPulg();
		}else{
			return reg.getPerimetro();
		}
	}

	public float obtPeso(Registro reg, Context act){
		// Any "unidpes" value other than the libras string returns the stored weight.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		if (prefs.getString("unidpes",act.getString(R.string.defpes)).equalsIgnoreCase(act.getString(R.string.libras))){
			return reg.getLibras();
		}else{
			return reg.getPeso();
		}
	}


	/**
	 * multiplica un array de n valores por un número.
	 */
	public Number[][] transArray(Number[][] array, Float numero) {
		// Only the first 5 rows are copied and every new row gets array[0].length slots, so array
		// needs at least 5 rows, none longer than row 0. A row {2, 3} with numero 0.5 becomes
		// {1.0, 1.5}.
		Number[][] newarray = new Number[5][array[0].length];
		for (int a=0; a<5; a++){
			for (int b=0; b<array[a].length; b++){
				float arrayF=array[a][b].floatValue();
				Float sTot=arrayF*numero;
				newarray[a][b]=sTot;
			}
		}
		return newarray;
	}

	/**
	 * Converts a value typed in the chosen unit back to the stored unit by dividing: 3.2808 in
	 * pies gives 100.0, and 39.37 in pulgadas gives 100.0. Text that does not parse as a float is
	 * returned unchanged.
	 */
	public String obtenerMedida(SharedPreferences prefs, Context act, String number){
		String result=number;
		try {
			float num = Float.parseFloat(number);
			if (prefs.getString("unidmed",act.getString(R.string.defmed)).equalsIgnoreCase(act.getString(R.string.pies))){
				float pies = num/0.032808F;
				result = Float.toString(pies);
			}else if (prefs.getString("unidmed", act.getString(R.string.defmed)).equalsIgnoreCase(act.getString(R.string.pulgadas))){
				float pulgadas=num/0.3937F;
				result = Float.toString(pulgadas);
			}else{
				result=Float.toString(num);
			}
		}  catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		} 
		return result;
	}

	/**
	 * Same idea for weight: 22.046 in libras / 2.2046 gives 10.0; other settings return the parsed
	 * number as text, and unparsable text is returned as given.
	 */
	public String obtPeso(SharedPreferences prefs, Context act, String number){
		String result=number;
		try {
			float num = Float.parseFloat(number);
			if (prefs.getString("unidpes",act.getString(R.string.defpes)).equalsIgnoreCase(act.getString(R.string.libras))){
				float libras=num/2.2046F;
				result = Float.toString(libras);
			}else{
				result=Float.toString(num);
			}
		}  catch (Exception e) {
			Log.e("act.getAccess", e.toString());
		} 
		return result;
	}
}
