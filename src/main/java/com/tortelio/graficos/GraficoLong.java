/*
 * Plots a child's length history over five percentile reference curves, in centimetres, inches or
 * feet as chosen by the "unidmed" preference. onCreate loads the preferences, records and profile
 * through the host activity. onCreateView styles the plot, then initGrafico sets the range origin,
 * step and axis label for the unit. crearGrafico then picks a converted table with selecGrafico,
 * builds the child's interleaved series and adds it with the percentile series. The fragment is
 * retained, so the loaded data survives configuration changes while each new view gets a freshly
 * built plot.
 */
package com.tortelio.graficos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.android.gms.ads.AdView;
import com.tortelio.percentbaby.OnFragmentClickListener;
import com.tortelio.percentbaby.R;
import com.tortelio.perfil.Perfil;
import com.tortelio.registros.Registro;
import com.tortelio.services.Constants;
import com.tortelio.services.Services;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class GraficoLong extends Fragment implements Constants {

	private XYPlot mySimpleXYPlot;
	Services servicio = new Services();
	public ArrayList<Registro> m_registro = new ArrayList<Registro>();
	OnFragmentClickListener mListener;
	private Perfil perfil;
	/**
	 * Loaded in onCreate and read by initGrafico, selecGrafico and crearGrafico, all of which run
	 * later from onCreateView.
	 */
	SharedPreferences sharedPrefs;
	private AdView adView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Both data lookups in onCreate go through this listener, so a host that does not
			// implement it fails here with a ClassCastException naming the activity.
			mListener = (OnFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement listeners!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// onAttach has already set mListener. With this as the second argument the answer names
		// the user whose records are loaded. With null, the answer is the profile id.
		String usuario = mListener.OnFragmentClick(0, this);
		m_registro = servicio.cargarRegistros(usuario, getActivity());

		String id_perfil = mListener.OnFragmentClick(0, null);
		perfil = servicio.getPerfil(id_perfil, getActivity());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.grafico, container, false);
		
		// inicializar el grafico
		mySimpleXYPlot = (XYPlot) view.findViewById(R.id.XYPlot);
		mySimpleXYPlot.setDomainLabel(getString(R.string.grafx));
		// These steps and label formats are set first. initGrafico then replaces the range step of
		// 1 with one that fits the chosen unit.
		mySimpleXYPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 2);
		mySimpleXYPlot.getGraph()
				.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
				.setFormat(new DecimalFormat("#"));

		mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);
		mySimpleXYPlot.getGraph()
				.getLineLabelStyle(XYGraphWidget.Edge.LEFT)
				.setFormat(new DecimalFormat("#"));

		mySimpleXYPlot.getGraph().getGridBackgroundPaint().setColor(Color.WHITE);
		mySimpleXYPlot.getGraph().getDomainGridLinePaint().setColor(Color.BLACK);
		// Dash and gap of 1 pixel each draw the vertical grid lines dotted.
		mySimpleXYPlot
				.getGraph()
				.getDomainGridLinePaint()
				.setPathEffect(
						new DashPathEffect(new float[] { 1, 1 }, 1));
		mySimpleXYPlot.getGraph().getDomainOriginLinePaint().setColor(Color.BLACK);
		mySimpleXYPlot.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);
		// Custom border
		mySimpleXYPlot.getBorderPaint().setStrokeWidth(1);
		mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
		// Unlike the BMI chart, this border is painted black.
		mySimpleXYPlot.getBorderPaint().setColor(Color.BLACK);

		// Seleccionamos y creamos el grafico
		initGrafico();
		// crearGrafico adds series to the plot, so it runs only after the plot and its range are
		// styled.
		crearGrafico();

		return view;
	}

	private void crearGrafico() {
		//Obtenemos la tabla de altura del perfil
		Number[][] grafico = selecGrafico();
		
		//cargamos los valores desde grafico
		Number[] grafico_p97 = grafico[4];
		// Rows 0 to 4 are P3, P15, P50, P85 and P97, already in the display unit chosen by
		// selecGrafico.
		Number[] grafico_p85 = grafico[3];
		Number[] grafico_p50 = grafico[2];
		Number[] grafico_p15 = grafico[1];
		Number[] grafico_p03 = grafico[0];
		
		//creamos el array que contendra los valores del niño
		Number[] registros = new Number[m_registro.size()*2];
		// Two slots per record, x then length: three records give {x0, l0, x1, l1, x2, l2} and p
		// ends at 6. With no records only the curves are drawn.
		int p = 0;
		for(int i=0;i<m_registro.size();i++){
			float posx = servicio.calcPosFech(m_registro.get(i).getFecha(), perfil.getFecnac());
			// Length comes from obtLongitud with the activity rather than from a record getter. It
			// has to be in the same unit as the table from selecGrafico for points and curves to
			// be comparable.
			float longitud = servicio.obtLongitud(m_registro.get(i), getActivity());
			registros[p] = posx;
			p++;
			registros[p] = longitud;
			p++;
		}
		
		//creamos la serie con los datos del niño
		SimpleXYSeries Series1 = new SimpleXYSeries(Arrays.asList(registros),
                SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, perfil.getNombre());
		
		//Aplicamos los ajustes del settings
		int colLinea, colPuntos, colFondo;
		int colP97, colP85, colP50, colP15, colP03;
		// A disabled element gets color 0, which is fully transparent in Android, so it is added
		// but not visible. Lines, points and curves default to shown, fill to hidden.
		if(sharedPrefs.getBoolean("prefGrafLinea", true)){
			colLinea = Color.rgb(0, 0, 255);
		}else{
			colLinea = 0;
		}
		if(sharedPrefs.getBoolean("prefGrafPunto", true)){
			colPuntos = Color.rgb(0, 0, 255);
		}else{
			colPuntos = 0;
		}
		if(sharedPrefs.getBoolean("prefGrafRelleno", false)){
			colFondo = Color.rgb(183, 224, 229);
		}else{
			colFondo = 0;
		}
		if(sharedPrefs.getBoolean("prefGrafPer", true)){
			colP97 = Color.rgb(223, 1, 1);
			colP85= Color.rgb(223, 116, 1);
			colP50= Color.rgb(8, 138, 41);
			colP15= Color.rgb(223, 116, 1);
			colP03= Color.rgb(223, 1, 1);
		}else{
			colP97 = 0;
			colP85= 0;
			colP50= 0;
			colP15= 0;
			colP03= 0;
		}
		//aplicamos formato al grafico
		LineAndPointFormatter formateo = new LineAndPointFormatter(colLinea, colPuntos, colFondo, null);
		// The child's series goes in first, then the five curves from P97 down to P3.
		mySimpleXYPlot.addSeries(Series1, formateo);
		
		//mostramos las curvas P.X de crecimiento
		SimpleXYSeries GrafSerie1 = new SimpleXYSeries(Arrays.asList(grafico_p97),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.97");
		// Y_VALS_ONLY uses each value's index as x; only a line color is given, with null for
		// point, fill and label formats.
		LineAndPointFormatter grafPF1 = new LineAndPointFormatter(colP97,
                null, null, null);
		mySimpleXYPlot.addSeries(GrafSerie1, grafPF1);
		SimpleXYSeries GrafSerie2 = new SimpleXYSeries(Arrays.asList(grafico_p85),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.85");
		LineAndPointFormatter grafPF2 = new LineAndPointFormatter(colP85,
                null, null, null);
		mySimpleXYPlot.addSeries(GrafSerie2, grafPF2);
		SimpleXYSeries GrafSerie3 = new SimpleXYSeries(Arrays.asList(grafico_p50),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.50");
		LineAndPointFormatter grafPF3 = new LineAndPointFormatter(colP50,
                null, null, null);
		mySimpleXYPlot.addSeries(GrafSerie3, grafPF3);
		SimpleXYSeries GrafSerie4 = new SimpleXYSeries(Arrays.asList(grafico_p15),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.15");
		LineAndPointFormatter grafPF4 = new LineAndPointFormatter(colP15,
                null, null, null);
		mySimpleXYPlot.addSeries(GrafSerie4, grafPF4);
		SimpleXYSeries GrafSerie5 = new SimpleXYSeries(Arrays.asList(grafico_p03),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.3");
		LineAndPointFormatter grafPF5 = new LineAndPointFormatter(colP03,
                null, null, null);
		mySimpleXYPlot.addSeries(GrafSerie5, grafPF5);

	}

	// Seteo de grafico
	private void initGrafico() {

		// The unit falls back to defmed when "unidmed" is unset. Feet gives origin 1.5 and step
		// 0.1, and inches gives origin 18 and step 1. Any other value gives centimetres with
		// origin 45 and step 5. The origins roughly agree: 45 cm × 0.3937 = 17.7 in and 45 ×
		// 0.032808 = 1.48 ft.
		if (sharedPrefs.getString("unidmed", getString(R.string.defmed))
				.equalsIgnoreCase(getString(R.string.pies))) {
			mySimpleXYPlot.setUserRangeOrigin(1.5);
			mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, .1);
			mySimpleXYPlot.setRangeLabel(getString(R.string.grafYLong) + " ("
					+ getString(R.string.ft) + ")");
		} else {
			if (sharedPrefs.getString("unidmed", getString(R.string.defmed))
					.equalsIgnoreCase(getString(R.string.pulgadas))) {
				mySimpleXYPlot.setUserRangeOrigin(18);
				mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);
				mySimpleXYPlot.setRangeLabel(getString(R.string.grafYLong)
						+ " (" + getString(R.string.in) + ")");
			} else {
				mySimpleXYPlot.setUserRangeOrigin(45);
				mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 5);
				mySimpleXYPlot.setRangeLabel(getString(R.string.grafYLong)
						+ " (" + getString(R.string.cm) + ")");
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained fragment does not get onCreate again across configuration changes, so
		// records, profile and preferences loaded there are kept while onCreateView rebuilds the
		// plot.
		setRetainInstance(true);
	}

	// Elige la tabla de longitud segun edad, sexo y unidad de medida
	private Number[][] selecGrafico() {

		// 63072000000 ms = 2 años
		if (perfil.getEdad() < 63072000000L) {
			// el nino tiene 0 a 2 años
			if (sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))) {
				// Same 730-day cutoff in milliseconds as the BMI chart. Units are tested in the
				// same order as initGrafico, so table and axis agree. 0.032808 is feet per
				// centimetre, so a 50 cm entry becomes about 1.64 ft.
				if (perfil.getSexo().equalsIgnoreCase("H")) {
					return servicio.transArray(longNino0a2, 0.032808f);
				} else {
					return servicio
							.transArray(longNina0a2, 0.032808f);
				}
			} else {
				if (sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))) {
					if (perfil.getSexo().equalsIgnoreCase("H")) {
						// 0.3937 is inches per centimetre, so a 50 cm entry becomes about 19.7 in.
						return servicio.transArray(longNino0a2, 0.3937f);
					} else {
						return servicio.transArray(longNina0a2,
								0.3937f);
					}
				} else {
					if (perfil.getSexo().equalsIgnoreCase("H")) {
						// For centimetres the Constants table is returned as is, with no
						// conversion.
						return longNino0a2;
					} else {
						return longNina0a2;
					}

				}
			}
		} else {
			// 2 a 5 años
			if (sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))) {
				// The 0-to-5 tables follow the same unit and sex choice. "H" in either case picks
				// the Nino table, and any other value picks the Nina table.
				if (perfil.getSexo().equalsIgnoreCase("H")) {
					return servicio.transArray(longNino0a5, 0.032808f);
				} else {
					return servicio
							.transArray(longNina0a5, 0.032808f);
				}
			} else {
				if (sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))) {
					if (perfil.getSexo().equalsIgnoreCase("H")) {
						return servicio.transArray(longNino0a5, 0.3937f);
					} else {
						return servicio.transArray(longNina0a5,
								0.3937f);
					}
				} else {
					if (perfil.getSexo().equalsIgnoreCase("H")) {
						return longNino0a5;
					} else {
						return longNina0a5;
					}
				}
			}
		}
	}

}
