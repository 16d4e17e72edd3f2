package com.tortelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelio.percentbaby.MenuActivity;
import com.tortelio.services.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Ayudas de las pruebas: datos en la base de la app, fechas desde hoy, pantallas y dialogos. */
public final class Datos {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Fecha yyyy-MM-dd de hace n dias. */
	public static String hace(int dias) {
		return LocalDate.now().minusDays(dias).toString();
	}

	public static String perfil(String nombre, int dias, String sexo) {
		ContentValues v = new ContentValues();
		v.put("NOMBRE", nombre);
		v.put("FECNAC", hace(dias));
		v.put("SEXO", sexo);
		return Long.toString(insertar("BABY", v));
	}

	public static String registro(String id, int dias, double longitud, double peso, double perimetro) {
		ContentValues v = new ContentValues();
		v.put("IDBABY", id);
		v.put("FECHA", hace(dias));
		v.put("LONGITUD", longitud);
		v.put("PESO", peso);
		v.put("PERIMETRO", perimetro);
		return Long.toString(insertar("REGISTROS", v));
	}

	private static long insertar(String tabla, ContentValues v) {
		DBHelper dbh = new DBHelper(app());
		long id = dbh.open().insert(tabla, null, v);
		dbh.close();
		return id;
	}

	/** Hace que la base rechace cada orden (INSERT o UPDATE) sobre la tabla, como con el disco lleno. */
	public static void fallar(String tabla, String orden) {
		DBHelper dbh = new DBHelper(app());
		dbh.open().execSQL("CREATE TRIGGER fallo" + tabla + " BEFORE " + orden + " ON " + tabla
				+ " BEGIN SELECT RAISE(ABORT, 'disco lleno'); END");
		dbh.close();
	}

	public static void prefs(String clave, Object valor) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (valor instanceof Boolean) {
			e.putBoolean(clave, (Boolean) valor);
		} else {
			e.putString(clave, (String) valor);
		}
		e.commit();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		T a = Robolectric.buildActivity(clase, intent).setup().get();
		idle();
		return a;
	}

	public static MenuActivity menu() {
		return abrir(MenuActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MenuActivity.class));
	}

	/** Abre la pantalla que la actividad acaba de lanzar. */
	public static <T extends Activity> T siguiente(Activity a, Class<T> clase) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(clase.getName(), i.getComponent().getClassName());
		return abrir(clase, i);
	}

	/** Fila pos de la lista, colocada en pantalla. */
	public static View fila(ListView lista, int pos) {
		lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lista.layout(0, 0, 480, 2000);
		return lista.getChildAt(pos);
	}

	/** Todos los textos visibles bajo la vista, separados por '|'. */
	public static String textos(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s += textos(((ViewGroup) v).getChildAt(i));
			}
		}
		return s;
	}

	public static void escribir(Activity a, int id, String texto) {
		((TextView) a.findViewById(id)).setText(texto);
	}

	public static void pulsar(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Mensaje de la ultima alerta mostrada, que se cierra; null si no hay ninguna. */
	public static String alerta() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		String mensaje = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		return mensaje;
	}

	/** Elige la fecha en el selector que abre el boton btnbuscar. */
	public static void elegirFecha(Activity a, int boton, String fecha) {
		pulsar(a, boton);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate f = LocalDate.parse(fecha);
		d.updateDate(f.getYear(), f.getMonthValue() - 1, f.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Espera a que el hilo de guardado cierre la pantalla. */
	public static void esperarCierre(Activity a) throws InterruptedException {
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
