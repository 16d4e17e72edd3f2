/*
 * Exercises MainActivity and the record screens it opens, through Robolectric. Each test seeds
 * profiles, records and preferences with the Datos helpers, then opens the profile by tapping its
 * row in the menu, as a user would. Dates are built relative to today, so ages and percentiles do
 * not drift with the day the suite runs. Private helpers move the pager to a page, read its
 * fragment view or chart series, and pull a percentile out of the flattened text of the data
 * table. Unit conversion is checked both ways: cm and kg shown as inches, feet or pounds, and
 * values typed in those units stored back as cm and kg.
 */
package com.tortelio.percentbaby;

import static com.tortelio.Datos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.tortelio.registros.EditRegistro;
import com.tortelio.registros.NuevoRegistro;
import com.tortelio.registros.Registro;
import com.tortelio.services.Constants;
import com.tortelio.services.Preferencias;
import com.tortelio.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The class implements Constants so the percentile tables, such as longNina0a5, can be used
 * unqualified.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements Constants {

	/**
	 * Saved rows are read back through the app's own service, so assertions check what was stored
	 * and not only what a screen shows.
	 */
	private final Services servicios = new Services();

	/** Abre el perfil como lo hace el usuario: tocando su fila en la lista de MenuActivity. */
	private MainActivity abrirPerfil(String nombre) {
		MenuActivity menu = menu();
		ListView lista = (ListView) menu.findViewById(android.R.id.list);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// fila measures and lays out the list first, so the row views exist before their texts
			// are read.
			View fila = fila(lista, i);
			// textos ends every TextView with '|', so this prefix test needs the row's first text
			// to equal the name exactly; "ANA" does not match a row titled "ANABEL".
			if (textos(fila).startsWith(nombre + "|")) {
				lista.performItemClick(fila, i, i);
			}
		}
		// siguiente asserts the click launched MainActivity and builds it from that same Intent,
		// so any extras the menu set reach the screen.
		return siguiente(menu, MainActivity.class);
	}

	private Fragment pagina(MainActivity a, int pos) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(pos, false);
		// Idling lets the pager attach the fragment for the new page; the tag follows the
		// android:switcher:<pager id>:<position> pattern of FragmentPagerAdapter.
		idle();
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
	}

	private List<XYSeries> series(MainActivity a, int pos) {
		return ((XYPlot) pagina(a, pos).getView().findViewById(R.id.XYPlot)).getRegistry().getSeriesList();
	}

	private LineAndPointFormatter formato(MainActivity a, int pos, int serie) {
		// Series index 0 is the records line and 1 to 5 the percentile curves, so colours set from
		// the settings can be checked per series.
		return (LineAndPointFormatter) ((XYPlot) pagina(a, pos).getView().findViewById(R.id.XYPlot))
				.getRegistry().getSeriesAndFormatterList().get(serie).getFormatter();
	}

	private String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	/** Percentil que muestra la pagina de datos en la fila de la etiqueta. */
	private String percentil(View datos, int etiqueta) {
		// Cells come from splitting the flattened table on '|'; a label appears with a leading
		// space, and the cell after it, trimmed, is the percentile.
		List<String> celdas = java.util.Arrays.asList(textos(datos.findViewById(R.id.lyttblper)).split("\\|"));
		return celdas.get(celdas.indexOf(" " + datos.getContext().getString(etiqueta)) + 1).trim();
	}

	/**
	 * factor turns table values into the display unit, e.g. 0.3937 for cm to inches; the size must
	 * match and each value within 0.001.
	 */
	private void assertSerie(Number[] tabla, float factor, XYSeries serie) {
		assertEquals(tabla.length, serie.size());
		for (int i = 0; i < tabla.length; i++) {
			assertEquals(tabla[i].floatValue() * factor, serie.getY(i).floatValue(), 0.001);
		}
	}

	/**
	 * Six pages in fixed order, the name as action bar title, and home finishes the screen.
	 */
	@Test
	public void abrirPerfil_muestraSeisPaginasConSuTituloYArribaVuelveAlMenu() {
		perfil("ANA", 100, "M");
		MainActivity a = abrirPerfil("ANA");

		assertEquals("ANA", a.getActionBar().getTitle());
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		String[] titulos = { "PERFIL", "REGISTROS", "LONGITUD", "PESO", "PERÍMETRO", "IMC" };
		for (int i = 0; i < 6; i++) {
			assertEquals(titulos[i], pager.getAdapter().getPageTitle(i));
		}
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void datosPerfil_muestranUltimoRegistroEnUnidadesPercentilesYVeredicto() {
		String id = perfil("PABLO", 195, "H");
		registro(id, 30, 60, 6, 40);
		registro(id, 0, 68.4, 8.1, 43.5);
		prefs("unidmed", "Pulgadas");
		prefs("unidpes", "Libras");
		MainActivity a = abrirPerfil("PABLO");
		View datos = pagina(a, 0).getView();

		assertEquals("PABLO", texto(datos, R.id.lblnom));
		assertEquals("6 mes(es) y 15 día(s)", texto(datos, R.id.txtedad));
		assertEquals(servicios.fechaFormato(hace(195), a), texto(datos, R.id.txtfecnac));
		assertEquals("Niño", texto(datos, R.id.txtsexo));
		assertEquals(servicios.fechaFormato(hace(0), a), texto(datos, R.id.txtfecha));
		// 68.4 / 2.54 = 26.93 in, 8.1 × 2.2046 = 17.86 lb, 43.5 / 2.54 = 17.13 in; IMC stays
		// metric: 8.1 / 0.684² = 17.31.
		assertEquals(" Longitud:| 26.93 in| Peso:| 17.86 lb| Perímetro craneal:| 17.13 in| IMC:| 17.31|",
				textos(datos.findViewById(R.id.lyttblreg)));
		// Only a band around P50 is checked, so the exact value need not be pinned.
		int longitud = Integer.parseInt(percentil(datos, R.string.lblperlong));
		assertTrue("en P50: " + longitud, longitud >= 48 && longitud <= 50);
		assertEquals("Peso normal", texto(datos, R.id.txtresimc));
	}

	/**
	 * With a length of 100 cm the IMC equals the weight in kg (w / 1²), so each case sets its IMC
	 * through the weight alone.
	 */
	@Test
	public void percentiles_porBandasConVeredictoIMCParaCadaUno() {
		// {dias de edad, IMC (longitud de 100 cm), percentil IMC, veredicto}
		Object[][] casos = {
				{ 195, 14.0, "Menor que P3", R.string.imci_0 },
				{ 195, 14.95, "3", R.string.imci_1 },
				{ 195, 18.95, "85", R.string.imci_2 },
				{ 315, 19.88, "Mayor que P97", R.string.imci_3 },
		};
		// Each case gets its own profile, named after its IMC, so abrirPerfil finds it among rows
		// left by earlier cases.
		for (Object[] caso : casos) {
			String nombre = "IMC" + caso[1];
			registro(perfil(nombre, (Integer) caso[0], "H"), 0, 100, (Double) caso[1], 45);
			View datos = pagina(abrirPerfil(nombre), 0).getView();
			assertEquals(nombre, caso[2], percentil(datos, R.string.lblperimc));
			assertEquals(nombre, datos.getContext().getString((Integer) caso[3]), texto(datos, R.id.txtresimc));
		}
		// The percentile 3 case is expected to show its verdict in green, rgb(8, 138, 8).
		TextView verde = (TextView) pagina(abrirPerfil("IMC14.95"), 0).getView().findViewById(R.id.txtresimc);
		assertEquals(Color.rgb(8, 138, 8), verde.getCurrentTextColor());

		// Pasados los dos años las tablas 0a5 se leen en el mes de la edad
		registro(perfil("TRES", 1095, "H"), 0, 96.4, 14.3, 49.5);
		int longitud = Integer.parseInt(percentil(pagina(abrirPerfil("TRES"), 0).getView(), R.string.lblperlong));
		assertTrue("en P50: " + longitud, longitud >= 48 && longitud <= 50);
	}

	@Test
	public void datosPerfil_ocultanRegistroYPercentilesSegunAjustes() {
		// With prefRegistro and prefPercentil off, both tables must end up with no child views,
		// not merely hidden ones.
		registro(perfil("ANA", 100, "M"), 0, 60, 6, 40);
		prefs("prefRegistro", false);
		prefs("prefPercentil", false);
		View datos = pagina(abrirPerfil("ANA"), 0).getView();

		assertEquals(0, ((android.view.ViewGroup) datos.findViewById(R.id.lyttblreg)).getChildCount());
		assertEquals(0, ((android.view.ViewGroup) datos.findViewById(R.id.lyttblper)).getChildCount());
	}

	@Test
	public void registros_seListanDelMasNuevoYSeBorranHastaVaciar() {
		String id = perfil("ANA", 100, "M");
		registro(id, 40, 55.5, 4.5, 38);
		registro(id, 5, 60, 6, 40);
		// Page 1 lists records newest first, in stored units, with Editar and Borrar buttons on
		// each row.
		View pagina = pagina(abrirPerfil("ANA"), 1).getView();
		ListView lista = (ListView) pagina.findViewById(android.R.id.list);

		assertEquals(hace(5) + "|60|6|40|Editar|Borrar|", textos(fila(lista, 0)));
		assertEquals(hace(40) + "|55.5|4.5|38|Editar|Borrar|", textos(fila(lista, 1)));
		// Deleting row 0 removes it from the database and the list redraws, so the older record
		// moves up; after the second delete the empty view shows.
		fila(lista, 0).findViewById(R.id.btndelete).performClick();
		idle();
		assertEquals(1, servicios.cargarRegistros(id, pagina.getContext()).size());
		assertEquals(hace(40) + "|55.5|4.5|38|Editar|Borrar|", textos(fila(lista, 0)));
		fila(lista, 0).findViewById(R.id.btndelete).performClick();
		idle();
		assertTrue(servicios.cargarRegistros(id, pagina.getContext()).isEmpty());
		assertEquals("No hay registros|", textos(pagina.findViewById(R.id.empty)));
	}

	@Test
	public void nuevoRegistro_conFechaElegidaYValoresEnPiesSeGuardaEnCm() {
		String id = perfil("ANA", 100, "M");
		// Only length and perimeter take feet; weight stays in kg because unidpes is not set.
		prefs("unidmed", "Pies");
		MainActivity main = abrirPerfil("ANA");
		shadowOf(main).clickMenuItem(1);
		NuevoRegistro a = siguiente(main, NuevoRegistro.class);
		assertEquals(hace(0), texto(a.getWindow().getDecorView(), R.id.txtfecha));

		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());
		// A date two days ahead is rejected with lblvalfech and the field keeps today's date.
		elegirFecha(a, R.id.btnbuscar, hace(-2));
		assertEquals(a.getString(R.string.lblvalfech), alerta());
		assertEquals(hace(0), texto(a.getWindow().getDecorView(), R.id.txtfecha));
		elegirFecha(a, R.id.btnbuscar, hace(10));
		escribir(a, R.id.txtlong, "5");
		escribir(a, R.id.txtpeso, "8");
		escribir(a, R.id.txtperim, "1.4");
		pulsar(a, R.id.btnaceptar);
		// 5 ft lies outside the 0.5 to 4.5 ft length range, which the message gives in the chosen
		// unit.
		assertEquals(a.getString(R.string.lblvalida) + " 0.5 y 4.5", alerta());
		// A lone '.' is not a number and gets the same message as an empty field.
		escribir(a, R.id.txtlong, ".");
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());
		escribir(a, R.id.txtlong, "2.2");
		pulsar(a, R.id.btnaceptar);

		assertTrue(a.isFinishing());
		Registro r = servicios.getUltRegistro(id, a);
		assertEquals(hace(10), r.getFecha());
		// 2.2 × 30.48 = 67.06 cm and 1.4 × 30.48 = 42.67 cm; the weight, typed in kg, stays 8.
		assertEquals(67.06, r.getLongitud(), 0.01);
		assertEquals(8, r.getPeso(), 0.001);
		assertEquals(42.67, r.getPerimetro(), 0.01);
	}

	@Test
	public void nuevoRegistro_siFallaLaBaseAvisaSinDarloPorGuardado() {
		String id = perfil("ANA", 100, "M");
		// The trigger aborts every INSERT into REGISTROS, so the screen must warn with erroralta
		// and store nothing.
		fallar("REGISTROS", "INSERT");
		MainActivity main = abrirPerfil("ANA");
		shadowOf(main).clickMenuItem(1);
		NuevoRegistro a = siguiente(main, NuevoRegistro.class);
		escribir(a, R.id.txtlong, "60");
		escribir(a, R.id.txtpeso, "6");
		escribir(a, R.id.txtperim, "40");
		pulsar(a, R.id.btnaceptar);

		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.erroralta)));
		assertTrue(servicios.cargarRegistros(id, a).isEmpty());
	}

	@Test
	public void editarRegistro_muestraYGuardaEnLasUnidadesElegidas() {
		String id = perfil("ANA", 100, "M");
		String reg = registro(id, 5, 70, 8, 42);
		prefs("unidmed", "Pulgadas");
		prefs("unidpes", "Libras");
		View pagina = pagina(abrirPerfil("ANA"), 1).getView();
		View fila = fila((ListView) pagina.findViewById(android.R.id.list), 0);
		// 70 / 2.54 = 27.56 in, 8 × 2.2046 = 17.64 lb, 42 / 2.54 = 16.54 in.
		assertEquals(hace(5) + "|27.56|17.64|16.54|Editar|Borrar|", textos(fila));
		fila.findViewById(R.id.btnedit).performClick();
		EditRegistro a = siguiente((MainActivity) pagina.getContext(), EditRegistro.class);

		assertEquals("27.56", texto(a.getWindow().getDecorView(), R.id.txtlong));
		assertEquals("17.64", texto(a.getWindow().getDecorView(), R.id.txtpeso));
		// A comma decimal separator is rejected like an empty field.
		escribir(a, R.id.txtlong, "27,56");
		pulsar(a, R.id.btnaceptar);
		assertEquals(a.getString(R.string.dialog_message), alerta());
		escribir(a, R.id.txtlong, "27.56");
		escribir(a, R.id.txtpeso, "67");
		pulsar(a, R.id.btnaceptar);
		// 67 lb exceeds the 2.0 to 66.0 lb weight range.
		assertEquals(a.getString(R.string.lblvalida) + " 2.0 y 66.0", alerta());
		escribir(a, R.id.txtpeso, "20");
		pulsar(a, R.id.btnaceptar);

		assertTrue(a.isFinishing());
		Registro r = servicios.getRegistroID(reg, a);
		assertEquals(hace(5), r.getFecha());
		assertEquals(70, r.getLongitud(), 0.01);
		// 20 / 2.2046 = 9.072 kg; the unchanged 27.56 in comes back as 70 cm and the date is kept.
		assertEquals(9.072, r.getPeso(), 0.001);
	}

	@Test
	public void graficos_dibujanRegistrosSobreLasCurvasEnLasUnidadesElegidas() {
		// A girl of 1000 days uses the girls' 0a5 tables; her records were taken at 600 and 990
		// days of age.
		String id = perfil("MARÍA", 1000, "M");
		registro(id, 400, 80, 10, 45);
		registro(id, 10, 92, 13, 48);
		prefs("unidmed", "Pulgadas");
		prefs("unidpes", "Libras");
		MainActivity a = abrirPerfil("MARÍA");

		Object[][] graficos = {
				{ 2, longNina0a5, 0.3937f, 92 * 0.3937f },
				{ 3, pesoNina0a5, 2.2046f, 13 * 2.2046f },
				{ 4, perNina0a5, 0.3937f, 48 * 0.3937f },
				{ 5, imcNina0a5, 1f, 13 / (0.92f * 0.92f) },
		};
		for (Object[] g : graficos) {
			List<XYSeries> series = series(a, (Integer) g[0]);
			Number[][] tabla = (Number[][]) g[1];
			assertEquals(6, series.size());
			assertEquals("MARÍA", series.get(0).getTitle());
			assertEquals(2, series.get(0).size());
			// The first point is the newest record: 990 days give X = 33, as 990 / 30, and Y = 92
			// × 0.3937 = 36.22 in, or 13 / 0.92² = 15.36 for IMC.
			assertEquals(33, series.get(0).getX(0).floatValue(), 0.01);
			assertEquals((Float) g[3], series.get(0).getY(0).floatValue(), 0.01);
			String[] curvas = { "P.97", "P.85", "P.50", "P.15", "P.3" };
			for (int c = 0; c < 5; c++) {
				assertEquals(curvas[c], series.get(c + 1).getTitle());
				// Curves run P.97 down to P.3 while table rows ascend, so curve c is checked
				// against row 4 - c.
				assertSerie(tabla[4 - c], (Float) g[2], series.get(c + 1));
			}
		}
		// Al volver a una pagina ya descartada sus registros no se repiten
		pagina(a, 0);
		// After moving away, page 5 is rebuilt with its records series still holding 2 points, not
		// 4.
		assertEquals(2, series(a, 5).get(0).size());
	}

	@Test
	public void graficos_eligenTablaPorEdadYSexoYSiguenLosAjustes() {
		registro(perfil("PABLO", 100, "H"), 0, 60, 6, 40);
		prefs("prefGrafLinea", false);
		prefs("prefGrafRelleno", true);
		prefs("prefGrafPer", false);
		MainActivity a = abrirPerfil("PABLO");

		// A boy of 100 days uses the boys' 0a2 tables: the last series is P.3 (row 0), the first
		// curve P.97 (row 4).
		assertSerie(longNino0a2[0], 1f, series(a, 2).get(5));
		assertSerie(pesoNino0a2[4], 1f, series(a, 3).get(1));
		// prefGrafLinea off makes the records line paint 0; points stay blue and prefGrafRelleno
		// on sets the fill to rgb(183, 224, 229).
		LineAndPointFormatter registros = formato(a, 2, 0);
		assertEquals(0, registros.getLinePaint().getColor());
		assertEquals(Color.rgb(0, 0, 255), registros.getVertexPaint().getColor());
		assertEquals(Color.rgb(183, 224, 229), registros.getFillPaint().getColor());
		// prefGrafPer off leaves every percentile curve line fully transparent on the four chart
		// pages.
		for (int pos = 2; pos <= 5; pos++) {
			assertEquals(0, Color.alpha(formato(a, pos, 1).getLinePaint().getColor()));
		}
	}

	@Test
	public void ajustesDelPerfil_actualizarYSalir() {
		perfil("ANA", 100, "M");
		MainActivity a = abrirPerfil("ANA");

		shadowOf(a).clickMenuItem(3);
		// Al girar la pantalla los ajustes se rehacen con la misma lista
		Preferencias p = Robolectric.buildActivity(Preferencias.class, shadowOf(a).getNextStartedActivity())
				.setup().recreate().get();
		PreferenceFragment f = (PreferenceFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Kilogramos", f.findPreference("unidpes").getSummary());
		((android.preference.ListPreference) f.findPreference("unidpes")).setValue("Libras");
		idle();
		assertEquals("Libras", f.findPreference("unidpes").getSummary());
		// Defaults: the fill option starts unchecked, the other listed options checked.
		assertFalse(((CheckBoxPreference) f.findPreference("prefGrafRelleno")).isChecked());
		for (String clave : new String[] { "prefRegistro", "prefPercentil", "prefGrafLinea", "prefGrafPunto", "prefGrafPer" }) {
			assertTrue(clave, ((CheckBoxPreference) f.findPreference(clave)).isChecked());
		}

		// Menu item 2 finishes this screen and starts a new MainActivity for the same profile.
		shadowOf(a).clickMenuItem(2);
		assertTrue(a.isFinishing());
		MainActivity nueva = siguiente(a, MainActivity.class);
		assertEquals("ANA", nueva.getActionBar().getTitle());
	}
}
