package com.tortelio.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos de la aplicacion: BABY guarda los perfiles y REGISTROS sus medidas. Las fechas se
 * guardan como texto yyyy-MM-dd, la longitud y el perimetro en cm y el peso en kg.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "percentbaby.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BABY (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, FECNAC TEXT, SEXO TEXT)");
		db.execSQL("CREATE TABLE REGISTROS (_ID INTEGER PRIMARY KEY AUTOINCREMENT, IDBABY INTEGER, FECHA TEXT, LONGITUD REAL, PESO REAL, PERIMETRO REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Abre la base de datos en modo escritura, creandola si aun no existe.
	 */
	public SQLiteDatabase open() {
		return getWritableDatabase();
	}
}
