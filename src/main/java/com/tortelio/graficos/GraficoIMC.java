/*
 * Shows a child's body-mass-index history as one series drawn over five percentile reference
 * curves on an androidplot XYPlot. When the view is built, selecGrafico asks the host activity for
 * the profile, styles the plot and picks a reference table by age and sex. crearGrafico then loads
 * the child's records and puts each record's date position and BMI into one interleaved series. It
 * adds that series, then the five percentile series. The profile and chosen table are kept in
 * fields, so selecGrafico has to run before crearGrafico.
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

public class GraficoIMC extends Fragment implements Constants{

	private XYPlot mySimpleXYPlot;
	Services servicio = new Services();
	public ArrayList<Registro> m_registro = new ArrayList<Registro>();
	OnFragmentClickListener mListener;
	/**
	 * Filled by selecGrafico and read by crearGrafico for the birth date and the series title.
	 */
	private Perfil perfil;
	/**
	 * Reference table chosen by selecGrafico; crearGrafico reads rows 0 to 4 as P3, P15, P50, P85
	 * and P97, so it must have at least five rows.
	 */
	private Number[][] grafico;
	private AdView adView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Both data lookups go through this listener, so a host activity that does not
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.grafico, container, false);

		// The plot must be found before selecGrafico and crearGrafico run, since both work on
		// mySimpleXYPlot.
		mySimpleXYPlot = (XYPlot) view.findViewById(R.id.XYPlot);
		
        // Domain labels every 2 units and range labels every 1 unit; the label formats set here
        // are replaced by the ones selecGrafico sets right after.
        mySimpleXYPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 2);
        mySimpleXYPlot.getGraph().getLineLabelStyle(
              com.androidplot.xy.XYGraphWidget.Edge.BOTTOM).setFormat(
              new DecimalFormat("#"));
        mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);
        // Use a number format that does not include comma separators to display
        // range labels:
        mySimpleXYPlot.getGraph().getLineLabelStyle(
              com.androidplot.xy.XYGraphWidget.Edge.LEFT).setFormat(
              new DecimalFormat("#"));
        
        //Seleccionamos tipo de grafico en base a edad y sexo del perfil
        grafico = selecGrafico();
        
        //Creamos el grafico
        crearGrafico();

		return view;
	}
	
	private void crearGrafico(){
		//Obtenemos los registros
		String usuario = mListener.OnFragmentClick(0, this);
		// With this as the second argument, the listener's answer is used as the user whose
		// records are loaded; selecGrafico passes null instead and uses the answer as a profile
		// id.
		m_registro = servicio.cargarRegistros(usuario, getActivity());
		
		//cargamos los valores desde grafico
		Number[] grafico_p97 = grafico[4];
		// Rows go from lowest to highest percentile: index 0 is P3 and index 4 is P97.
		Number[] grafico_p85 = grafico[3];
		Number[] grafico_p50 = grafico[2];
		Number[] grafico_p15 = grafico[1];
		Number[] grafico_p03 = grafico[0];
		
		//creamos el array que contendra los valores del niño
		Number[] registros = new Number[m_registro.size()*2];
		// registros alternates x and y, two slots per record: two records give {x0, imc0, x1,
		// imc1} and p ends at 4. With no records the child's series is empty and only the curves
		// appear.
		int p = 0;
		for(int i=0;i<m_registro.size();i++){
			// x comes from the record date measured against the birth date; the percentile curves
			// use their array index as x, so these positions have to be on that same index scale
			// for the points to line up.
			float posx = servicio.calcPosFech(m_registro.get(i).getFecha(), perfil.getFecnac());
			float imc = m_registro.get(i).getIMC();
			registros[p] = posx;
			p++;
			registros[p] = imc;
			p++;
		}
		
		//creamos la serie con los datos del niño
		SimpleXYSeries Series1 = new SimpleXYSeries(Arrays.asList(registros),
                SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, perfil.getNombre());
		
		//Leemos los settings para determinar la informacion a mostrar
		int colLinea, colPuntos, colFondo;
		int colP97, colP85, colP50, colP15, colP03;
		// Each display preference picks a color or 0, and 0 is fully transparent in Android, so a
		// switched-off element is still added but drawn invisibly. Lines, points and curves
		// default to shown, fill to hidden.
		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(preferencias.getBoolean("prefGrafLinea", true)){
			colLinea = Color.rgb(0, 0, 255);
		}else{
			colLinea = 0;
		}
		if(preferencias.getBoolean("prefGrafPunto", true)){
			colPuntos = Color.rgb(0, 0, 255);
		}else{
			colPuntos = 0;
		}
		if(preferencias.getBoolean("prefGrafRelleno", false)){
			colFondo = Color.rgb(183, 224, 229);
		}else{
			colFondo = 0;
		}
		// P97 and P3 share red and P85 and P15 share orange, so each pair of outer and inner
		// bounds looks alike around the green median.
		if(preferencias.getBoolean("prefGrafPer", true)){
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
		
		//aplicamos formato a la serie
		LineAndPointFormatter formateo = new LineAndPointFormatter(colLinea, colPuntos, colFondo, null);
		// The child's series is added before the five reference curves.
		mySimpleXYPlot.addSeries(Series1, formateo);
		
		//mostramos las curvas P.X de crecimiento
		SimpleXYSeries GrafSerie1 = new SimpleXYSeries(Arrays.asList(grafico_p97),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.97");
		// Y_VALS_ONLY gives each value its index as x; only a line color is passed, with null for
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
	
	
	
	//Fija los márgenes y textos del gráfico
	private Number[][] selecGrafico() {

		// Obtenemos datos del perfil
		String id_perfil = mListener.OnFragmentClick(0, null);
		// Asked with null as the second argument, the listener's answer is taken as the profile
		// id.
		perfil = servicio.getPerfil(id_perfil, getActivity());

		// inicializar el grafico
		mySimpleXYPlot.setDomainLabel(getString(R.string.grafx));
		mySimpleXYPlot.setRangeLabel(getString(R.string.grafYIMC));
		// Fijamos el formato de los numeros en el grafico
		mySimpleXYPlot.getGraph()
				.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
				.setFormat(new DecimalFormat("0.0"));
		// These formats replace the "#" formats from onCreateView, so bottom labels show one
		// decimal and left labels up to one.
		mySimpleXYPlot.getGraph()
				.getLineLabelStyle(XYGraphWidget.Edge.LEFT)
				.setFormat(new DecimalFormat("###.#"));

		// Personalizamos los margenes del grafico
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

		// Quitamos el borde del grafico
		mySimpleXYPlot.getBorderPaint().setStrokeWidth(1);
		// The border is kept 1 pixel wide but painted white, like the grid background.
		mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
		mySimpleXYPlot.getBorderPaint().setColor(Color.WHITE);

		//Elegimos grafico entre las curvas definidas en la clase Constants
		// 63072000000 ms = 2 años
		if (perfil.getEdad() < 63072000000L) {
			// 63072000000 ms is 730 days of 86400000 ms, so getEdad is compared in milliseconds.
			// Below that the 0-to-2 tables are used, otherwise the 0-to-5 ones. Both branches put
			// the range origin at 10.
			mySimpleXYPlot.setUserRangeOrigin(10);
			// el nino tiene 0 a 2 años
			if (perfil.getSexo().equalsIgnoreCase("H")) {
				// Sex is compared ignoring case: "H" or "h" picks the Nino table, any other value
				// the Nina table.
				return imcNino0a2;
			} else {
				return imcNina0a2;
			}
		} else {
			mySimpleXYPlot.setUserRangeOrigin(10);
			// 2 a 5 años
			if (perfil.getSexo().equalsIgnoreCase("H")) {
				return imcNino0a5;
			} else {
				return imcNina0a5;
			}
		}
	}

}
