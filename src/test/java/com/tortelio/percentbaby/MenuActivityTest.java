/*
 * Drives MenuActivity, the profile list, and the screens it opens: new and edited profiles,
 * deletion, settings, exit and the rating prompt. Data is seeded with the Datos helpers and read
 * back through Services, so what gets stored is checked as well as what is shown. Profile saves
 * finish on another thread, so those tests call esperarCierre before reading the database. The
 * rating tests write AppRater's "apprater" preferences directly, placing the app a chosen number
 * of launches and days after its first launch.
 */
package com.tortelio.percentbaby;

import static com.tortelio.Datos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.tortelio.perfil.EditPerfil;
import com.tortelio.perfil.NuevoPerfil;
import com.tortelio.perfil.Perfil;
import com.tortelio.registros.Registro;
import com.tortelio.services.Preferencias;
import com.tortelio.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	private final Services servicios = new Services();

	private ListView lista(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Pulsa el boton de la fila y elige la opcion del menu contextual. */
	private void menuContextual(Activity a, int opcion) {
		// The option is matched by its title string, not by its position in the dialog list.
		fila(lista(a), 0).findViewById(R.id.btnmenu).performClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String titulo = a.getString(opcion);
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (titulo.equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
	}

	/**
	 * Bytes of a 40×40 PNG, used as the picked or captured photo.
	 */
	private byte[] imagen() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void inicio_muestraListaVaciaConBannerYCuentaElArranque() {
		MenuActivity a = menu();

		assertEquals(a.getString(R.string.lblselec), textos(a.findViewById(R.id.empty)).replace("|", ""));
		assertNotNull(a.findViewById(R.id.adView));
		assertEquals(0, lista(a).getAdapter().getCount());
		assertEquals(1, a.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		assertNull(alerta());
	}

	@Test
	public void nuevoPerfil_guardaPerfilPrimerRegistroEnCmKgYFoto() throws Exception {
		prefs("unidmed", "Pulgadas");
		prefs("unidpes", "Libras");
		MenuActivity menu = menu();
		assertTrue(shadowOf(menu).clickMenuItem(1));
		NuevoPerfil a = siguiente(menu, NuevoPerfil.class);

		escribir(a, R.id.txtnom, "Lucía");
		elegirFecha(a, R.id.btnbuscar, hace(200));
		((Spinner) a.findViewById(R.id.spnsexo)).setSelection(1);
		idle();
		escribir(a, R.id.txtlong, "26");
		escribir(a, R.id.txtpeso, "16.5");
		escribir(a, R.id.txtperim, "17");
		pulsar(a, R.id.btnbuscarimg);
		Intent galeria = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, galeria.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galeria.getData());
		Uri foto = Uri.parse("content://media/external/images/media/7");
		byte[] png = imagen();
		// The resolver serves the PNG for the chosen URI, so loading the photo reads real image
		// bytes once the gallery result arrives.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(foto, () -> new ByteArrayInputStream(png));
		shadowOf(a).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(foto));
		pulsar(a, R.id.btnaceptar);
		esperarCierre(a);

		assertTrue(a.isFinishing());
		ArrayList<Perfil> perfiles = servicios.cargarPerfiles(a);
		assertEquals(1, perfiles.size());
		Perfil p = perfiles.get(0);
		// Name stored upper-case; the first record is dated today: 26 × 2.54 = 66.04 cm, 16.5 /
		// 2.2046 = 7.484 kg, 17 × 2.54 = 43.18 cm.
		assertEquals("LUCÍA", p.getNombre());
		assertEquals(hace(200), p.getFecnac());
		assertEquals("M", p.getSexo());
		Registro r = servicios.getUltRegistro(p.getId(), a);
		assertEquals(hace(0), r.getFecha());
		assertEquals(66.04, r.getLongitud(), 0.01);
		assertEquals(7.484, r.getPeso(), 0.01);
		assertEquals(43.18, r.getPerimetro(), 0.01);
		// The photo is saved in the pictures directory under the profile id as file name.
		assertTrue(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), p.getId()).exists());
	}

	@Test
	public void nuevoPerfil_rechazaCampoVacioFechasFuerDePlazoYValoresFueraDeRango() throws Exception {
		MenuActivity menu = menu();
		shadowOf(menu).clickMenuItem(1);
		NuevoPerfil a = siguiente(menu, NuevoPerfil.class);
		// Other fields stay valid so only one rule fails per check.
		escribir(a, R.id.txtlong, "60");
		escribir(a, R.id.txtpeso, "5");
		escribir(a, R.id.txtperim, "40");

		escribir(a, R.id.txtnom, "");
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());

		escribir(a, R.id.txtnom, "Pablo");
		// Future dates and dates 5 × 365 or more days ago are rejected; 5 × 365 - 1 is the oldest
		// accepted.
		elegirFecha(a, R.id.btnbuscar, hace(-1));
		assertEquals(a.getString(R.string.lblvalfech), alerta());
		elegirFecha(a, R.id.btnbuscar, hace(5 * 365 + 1));
		assertEquals(a.getString(R.string.lblvalfech), alerta());
		// With name and measures filled but only rejected dates picked, accept still reports
		// missing data.
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());

		elegirFecha(a, R.id.btnbuscar, hace(5 * 365));
		assertEquals(a.getString(R.string.lblvalfech), alerta());
		elegirFecha(a, R.id.btnbuscar, hace(5 * 365 - 1));
		assertNull(alerta());
		escribir(a, R.id.txtlong, "131");
		pulsar(a, R.id.btnaceptar);
		// In cm, length must lie in 20 to 130 and head perimeter in 30 to 55; 131 and 29.9 fall
		// just outside.
		assertEquals(a.getString(R.string.lblvalida) + " 20.0 y 130.0", alerta());
		escribir(a, R.id.txtlong, "60");
		escribir(a, R.id.txtperim, "29.9");
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.lblvalida) + " 30.0 y 55.0", alerta());
		escribir(a, R.id.txtperim, ".");
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());

		assertFalse(a.isFinishing());
		assertTrue(servicios.cargarPerfiles(a).isEmpty());

		// A later rejected date does not replace the accepted one, which is what gets saved.
		elegirFecha(a, R.id.btnbuscar, hace(-10));
		assertEquals(a.getString(R.string.lblvalfech), alerta());
		escribir(a, R.id.txtperim, "40");
		pulsar(a, R.id.btnaceptar);
		esperarCierre(a);
		assertEquals(hace(5 * 365 - 1), servicios.cargarPerfiles(a).get(0).getFecnac());
	}

	@Test
	public void nuevoPerfil_siFallaElAltaAvisaSinDarSuRegistroAOtroPerfil() throws Exception {
		String ana = perfil("ANA", 100, "M");
		// Inserting into BABY always aborts; afterwards ANA must be the only profile and get none
		// of the records typed here.
		fallar("BABY", "INSERT");
		MenuActivity menu = menu();
		shadowOf(menu).clickMenuItem(1);
		NuevoPerfil a = siguiente(menu, NuevoPerfil.class);
		escribir(a, R.id.txtnom, "Pablo");
		elegirFecha(a, R.id.btnbuscar, hace(30));
		escribir(a, R.id.txtlong, "55");
		escribir(a, R.id.txtpeso, "4.5");
		escribir(a, R.id.txtperim, "38");
		pulsar(a, R.id.btnaceptar);
		esperarCierre(a);

		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.erroralta)));
		assertEquals(1, servicios.cargarPerfiles(a).size());
		assertTrue(servicios.cargarRegistros(ana, a).isEmpty());
	}

	@Test
	public void filas_muestranElUltimoRegistroEnLasUnidadesYCamposElegidos() {
		String id = perfil("ANA", 100, "M");
		registro(id, 50, 60, 5, 40);
		registro(id, 3, 70, 8, 42);
		// From the newest record: 70 / 30.48 ≈ 2.30, shown as 2.3 ft, and 8 × 2.2046 = 17.64 lb;
		// prefFec off hides the last-record label.
		prefs("unidmed", "Pies");
		prefs("unidpes", "Libras");
		prefs("prefFec", false);

		MenuActivity a = menu();
		String fila = textos(fila(lista(a), 0));

		assertTrue(fila, fila.startsWith("ANA|3 mes(es) y 10 día(s)|"));
		assertTrue(fila, fila.contains("Longitud:| 2.3 ft|"));
		assertTrue(fila, fila.contains("Peso:| 17.64 lb|"));
		assertFalse(fila, fila.contains(a.getString(R.string.lblultreg)));
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void filas_danLaEdadEnAnosMesesYDias() {
		perfil("A", 10, "H");
		perfil("B", 45, "H");
		perfil("C", 370, "H");
		perfil("D", 400, "H");
		prefs("prefEdad", true);

		MenuActivity a = menu();

		// 400 = 365 + 35 gives 1 year and 1 month, 370 = 365 + 5 gives 1 year and 5 days, 45 = 30
		// + 15; only the start of each row is checked.
		assertTrue(textos(fila(lista(a), 0)).startsWith("D|1 año(s) y 1 mes(es)|"));
		assertTrue(textos(fila(lista(a), 1)).startsWith("C|1 año(s) y 5 día(s)|"));
		assertTrue(textos(fila(lista(a), 2)).startsWith("B|1 mes(es) y 15 día(s)|"));
		assertTrue(textos(fila(lista(a), 3)).startsWith("A|10 día(s)|"));
	}

	@Test
	public void editarPerfil_desdeElMenuDeLaFila_pideNombreYGuardaCambios() throws Exception {
		String id = perfil("ANA", 100, "M");
		registro(id, 1, 60, 5, 40);
		MenuActivity menu = menu();
		menuContextual(menu, R.string.mnuedit);
		EditPerfil a = siguiente(menu, EditPerfil.class);
		assertEquals("ANA", textos(a.findViewById(R.id.txtnom)).replace("|", ""));

		escribir(a, R.id.txtnom, "");
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());
		assertFalse(a.isFinishing());

		escribir(a, R.id.txtnom, "Luis");
		((Spinner) a.findViewById(R.id.spnsexo)).setSelection(0);
		elegirFecha(a, R.id.btnbuscar, hace(90));
		// 6 × 365 days is rejected with dialog_fecnac and the shown date stays the 90-day one.
		elegirFecha(a, R.id.btnbuscar, hace(6 * 365));
		assertEquals(a.getString(R.string.dialog_fecnac), alerta());
		assertEquals(servicios.fechaFormato(hace(90), a), textos(a.findViewById(R.id.txtfecnac)).replace("|", ""));
		pulsar(a, R.id.btnbuscarimg);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a).getNextStartedActivity().getData());
		pulsar(a, R.id.btnimgcam);
		Intent camara = shadowOf(a).getNextStartedActivity();
		// The test writes the PNG to the camera's output file, delivers RESULT_OK, then deletes
		// it, so the file existing after saving shows the save wrote it back.
		Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.write(new File(salida.getPath()).toPath(), imagen());
		shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
		new File(salida.getPath()).delete();
		pulsar(a, R.id.btnaceptar);
		esperarCierre(a);

		assertTrue(a.isFinishing());
		Perfil p = servicios.getPerfil(id, a);
		// Saved as LUIS, sex H and the accepted birth date.
		assertEquals("LUIS", p.getNombre());
		assertEquals("H", p.getSexo());
		assertEquals(hace(90), p.getFecnac());
		assertTrue(new File(salida.getPath()).exists());
	}

	@Test
	public void borrarPerfil_desdeElMenuDeLaFilaTrasConfirmar() {
		perfil("ANA", 100, "M");
		MenuActivity a = menu();
		menuContextual(a, R.string.mnuborrar);
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting asks for confirmation first; only the positive button removes the profile and
		// empties the list.
		assertEquals(a.getString(R.string.dialog_delete), shadowOf(confirmar).getMessage().toString());
		confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(servicios.cargarPerfiles(a).isEmpty());
		assertEquals(0, lista(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void ajustes_desdeElMenu_muestranYGuardanLasUnidades() {
		MenuActivity menu = menu();
		// Units default to Centímetros and Kilogramos, and a chosen value becomes the summary.
		shadowOf(menu).clickMenuItem(2);
		Preferencias a = siguiente(menu, Preferencias.class);
		PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);

		assertEquals("Centímetros", f.findPreference("unidmed").getSummary());
		assertEquals("Kilogramos", f.findPreference("unidpes").getSummary());
		((android.preference.ListPreference) f.findPreference("unidmed")).setValue("Pulgadas");
		idle();
		assertEquals("Pulgadas", f.findPreference("unidmed").getSummary());
		for (String clave : new String[] { "prefEdad", "prefFec", "prefAltura", "prefPeso" }) {
			assertTrue(clave, ((android.preference.CheckBoxPreference) f.findPreference(clave)).isChecked());
		}
	}

	@Test
	public void salir_cierraElMenu() {
		MenuActivity a = menu();
		shadowOf(a).clickMenuItem(3);
		assertTrue(a.isFinishing());
	}

	@Test
	public void valorar_seOfreceTrasVariosArranquesYDias() {
		// 6 launches plus this one make 7, and 4 days exceed the 3 needed, so the prompt shows;
		// Valorar opens the store page and sets dontshowagain.
		a_prefs(6, 4);
		MenuActivity a = menu();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.rate_title), shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent tienda = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("market://details?id=com.tortelio.percentbaby", tienda.getDataString());

		// reset clears the latest dialog, so the null check sees only the new launch.
		ShadowAlertDialog.reset();
		a_prefs(20, 20);
		menu();
		assertNull("ya valorada", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void valorar_masTardeReiniciaLaCuentaYNuncaNoVuelveAPreguntar() {
		a_prefs(6, 1);
		menu();
		// Seven launches but one day is too soon.
		assertNull("pocos dias", ShadowAlertDialog.getLatestAlertDialog());

		a_prefs(6, 4);
		MenuActivity a = menu();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// Más tarde sets launch_count back to 0 and leaves dontshowagain unset.
		assertEquals(0, a.getSharedPreferences("apprater", 0).getLong("launch_count", -1));

		a_prefs(6, 4);
		menu();
		// Nunca sets dontshowagain, so the next launch shows nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.reset();
		menu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Arranques ya contados y dias desde el primero. */
	private void a_prefs(long arranques, int dias) {
		// The next app_launched adds one to arranques; the first launch is placed dias ×
		// 86,400,000 ms in the past.
		app().getSharedPreferences("apprater", 0).edit().putLong("launch_count", arranques)
				.putLong("date_firstlaunch", System.currentTimeMillis() - dias * 86400000L).commit();
	}
}
