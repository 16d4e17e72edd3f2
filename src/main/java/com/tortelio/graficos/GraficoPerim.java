/*
 * Draws a head-circumference chart for the profile the host activity has selected. The chart shows
 * that profile's recorded measurements as one interleaved age/value series over five reference
 * percentile curves. onCreate loads the profile and its records through Services, then
 * selecGrafico picks the reference table by age, sex and the "unidmed" unit preference.
 * onCreateView styles the XYPlot, sets the Y axis for the same unit in initGrafico and adds every
 * series in crearGrafico. The fields perfil, m_registro, grafico and sharedPrefs carry state
 * between these steps, so onCreate must have run before onCreateView.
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

/**
 * Implementing Constants lets the reference tables perNino0a2, perNina0a2, perNino0a5 and
 * perNina0a5 be used by their simple names.
 */
public class GraficoPerim extends Fragment implements Constants{

	/**
	 * Set from the host activity in onAttach; OnFragmentClick(0, null) returns the id used to look
	 * up the profile and its records.
	 */
	OnFragmentClickListener mListener;

	private XYPlot mySimpleXYPlot;
	
	// Link un Modelo Services
    Services servicio = new Services();

	// Registros del perfil seleccionado
	public ArrayList<Registro> m_registro = new ArrayList<Registro>();
	
	/**
	 * Assigned in onCreate and read by selecGrafico and initGrafico, so it must be set before
	 * either runs.
	 */
	SharedPreferences sharedPrefs;
	
	private Perfil perfil;
	
	private AdView adView;
	
	/**
	 * Holds five rows of reference values, from row 0 (P3) up to row 4 (P97), each indexed by X
	 * position. selecGrafico sets it either to the result of transArray or to the Constants table
	 * itself by reference.
	 */
	private Number grafico[][];

	
	
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
			// A host that does not implement OnFragmentClickListener fails here at attach time,
			// with the activity named in the message.
			mListener = (OnFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement listeners!");
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	//CARGAR LAS PREFERENCIAS
    	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
    	//Datos de los Registros del Perfil Seleccionado
    	String id = mListener.OnFragmentClick(0,null);
    	// perfil must be loaded before selecGrafico, which reads its age and sex.
    	perfil = servicio.getPerfil(id, getActivity());
    	
    	//Cargar Datos de Registro
    	m_registro = servicio.cargarRegistros(id, getActivity());
    	
    	//Seleccionar Grafico
    	selecGrafico();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.grafico, container, false);
		
		String id = mListener.OnFragmentClick(0,null);
    	// Fetches the profile again from the same id, replacing the value assigned in onCreate.
    	perfil = servicio.getPerfil(id, getActivity());
		
		// initialize our XYPlot reference
        mySimpleXYPlot = (XYPlot) view.findViewById(R.id.XYPlot);
    	
        //Configurar eje X
        mySimpleXYPlot.setDomainLabel(getString(R.string.grafx));
        // X ticks fall every 2 units, and the "#" pattern prints them without decimals.
        mySimpleXYPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 2);
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#"));

        //CONFIGURAR EJE Y
        mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);
        // This step of 1 is replaced by the unit-specific step set later in initGrafico.
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));

        // white background with dashed black domain grid lines
        mySimpleXYPlot.getGraph().getGridBackgroundPaint().setColor(Color.WHITE);
        mySimpleXYPlot.getGraph().getDomainGridLinePaint().setColor(Color.BLACK);
        // Dash pattern of 1 pixel drawn, 1 pixel skipped.
        mySimpleXYPlot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[] {1, 1}, 1));
        mySimpleXYPlot.getGraph().getDomainOriginLinePaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);
        
        // Configurar el borde grafico        
        mySimpleXYPlot.getBorderPaint().setStrokeWidth(1);
        mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
        mySimpleXYPlot.getBorderPaint().setColor(Color.BLACK);

        // Must follow findViewById, since both initGrafico and crearGrafico use mySimpleXYPlot.
        initGrafico();
        
        //Crear Grafico
        crearGrafico();
        
		return view;
	}

	private void crearGrafico(){
		// turn the percentile arrays into XYSeries:
		// (Y_VALS_ONLY means use the element index as the x value)
		
		//OBTENER VALOR DE PERCENTILES
		Number perc97[] = grafico[4];
		// Rows are read from 4 down to 0, so grafico needs at least five rows or this throws
		// ArrayIndexOutOfBoundsException.
		Number perc85[] = grafico[3];
		Number perc50[] = grafico[2];
		Number perc15[] = grafico[1];
		Number perc3[] = grafico[0];
    	
		// Two slots per record, x then y, as XY_VALS_INTERLEAVED expects; for example, 3 records
		// give [x0,y0,x1,y1,x2,y2]. No records give an empty series.
		Number registros[] = new Number[m_registro.size()*2];
		
		int indicador = 0;
		
		for(int i=0;i<m_registro.size();i++){
			// The X value comes from the record date measured against the birth date, plotted on
			// the same axis as the percentile array indices.
			float fmedida = servicio.calcPosFech(m_registro.get(i).getFecha(), perfil.getFecnac());
			// The Y value is the perimeter Services reads from the record.
			float pmedida = servicio.obtPerimetro(m_registro.get(i), getActivity());
			
			registros[indicador] = fmedida;
			
			indicador++;
			
			registros[indicador] = pmedida;

			indicador++;
		}
		
        // create a series
        SimpleXYSeries series1 = new SimpleXYSeries(Arrays.asList(registros), SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, perfil.getNombre());
        
        //ASIGNAR COLORES SEGUN LAS PREFERENCIAS
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        //DECLARAR COLORES BASICOS
        int colLinea = Color.BLACK;
        // These defaults are always replaced by the if/else blocks below.
        int colPuntos = Color.BLACK;
        int colFondo = Color.BLACK;
        int colP97 = Color.TRANSPARENT;
        int colP85 = Color.TRANSPARENT;
        int colP50 = Color.TRANSPARENT;
        int colP15 = Color.TRANSPARENT;
        // The percentile colours stay transparent unless prefGrafPer is on, so the curves are
        // still added but drawn invisibly.
        int colP03 = Color.TRANSPARENT;
    	
    	//COLOR LINEA
    	if(sharedPrefs.getBoolean("prefGrafLinea", true)){
    		// prefGrafLinea defaults to true, so the line is blue unless the user turns it off.
    		colLinea = Color.rgb(0, 0, 255);
    	}else{
    		colLinea = Color.TRANSPARENT;
    	}
    	
    	//COLOR PUNTO
    	if(sharedPrefs.getBoolean("prefGrafPunto", true)){
    		colPuntos = Color.rgb(0, 0, 255);
    	}else{
    		colPuntos = Color.TRANSPARENT;
    	}
    	
    	//COLOR RELLENO
    	if(sharedPrefs.getBoolean("prefGrafRelleno", false)){
    		// Fill is off by default, because prefGrafRelleno defaults to false.
    		colFondo = Color.rgb(183, 224, 229);
    	}else{
    		colFondo = Color.TRANSPARENT;
    	}
		
        // create a formatter to use for drawing a series using LineAndPointRenderer:
        LineAndPointFormatter series1Format = new LineAndPointFormatter(
                colLinea,   // line color
                colPuntos,   // point color
                colFondo,   // fill color (optional)
                null);  // text color
        
        // add a new series' to the xyplot:
        mySimpleXYPlot.addSeries(series1, series1Format);

        
        //COLOR LINEA PERCENTILES
    	if(sharedPrefs.getBoolean("prefGrafPer", true)){
    		// Symmetric pairs share a colour: P97/P3 red, P85/P15 orange, P50 green.
    		colP97 = Color.rgb(223, 1, 1);
    		colP85 = Color.rgb(223, 116, 1);
    		colP50 = Color.rgb(8, 138, 41);
    		colP15 = Color.rgb(223, 116, 1);
    		colP03 = Color.rgb(223, 1, 1);
    	}
        
        // Y_VALS_ONLY plots element i at x = i; for example, perc97[4] is drawn at x = 4.
        SimpleXYSeries serie_per97 = new SimpleXYSeries(Arrays.asList(perc97), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.97");
                
        // add a new series' to the xyplot:
        mySimpleXYPlot.addSeries(serie_per97, new LineAndPointFormatter(colP97,   // line color
                        null,   // point color
                        null,   // fill color (optional)
                        null));  // text color
        
        SimpleXYSeries serie_per85 = new SimpleXYSeries(Arrays.asList(perc85), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.85");
                
        // add a new series' to the xyplot:
        mySimpleXYPlot.addSeries(serie_per85, new LineAndPointFormatter(colP85,   // line color
                        null,   // point color
                        null,   // fill color (optional)
                        null));  // text color

        SimpleXYSeries serie_per50 = new SimpleXYSeries(Arrays.asList(perc50), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.50");
        
        mySimpleXYPlot.addSeries(serie_per50, new LineAndPointFormatter(colP50,   // line color
                        null,   // point color
                        null,   // fill color (optional)
                        null));  // text color
        
        SimpleXYSeries serie_per15 = new SimpleXYSeries(Arrays.asList(perc15), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.15");
        
        mySimpleXYPlot.addSeries(serie_per15, new LineAndPointFormatter(colP15,   // line color
                        null,   // point color
                        null,   // fill color (optional)
                        null));  // text color
        
        SimpleXYSeries serie_per3 = new SimpleXYSeries(Arrays.asList(perc3), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "P.3");
        
        mySimpleXYPlot.addSeries(serie_per3, new LineAndPointFormatter(colP03,   // line color
                        null,   // point color
                        null,   // fill color (optional)
                        null));  // text color
        
	}
	
	private void initGrafico(){
		// The stored "unidmed" value, defaulting to the defmed string, is compared
		// case-insensitively with localized strings. Feet gives origin 1.0 and step 0.1.
		if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))){
			mySimpleXYPlot.setUserRangeOrigin(1.0);
			mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 0.1);
			mySimpleXYPlot.setRangeLabel(getString(R.string.grafYPer)+" ("+getString(R.string.ft)+")");
		}else if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))){
			// Inches gives origin 12.5 and step 0.5.
			mySimpleXYPlot.setUserRangeOrigin(12.5);
			mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 0.5);
			mySimpleXYPlot.setRangeLabel(getString(R.string.grafYPer)+" ("+getString(R.string.in)+")");
		}else{
			// Centimetres, and any value matching neither string, give origin 32 and step 1.
			mySimpleXYPlot.setUserRangeOrigin(32);
			mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1.0);
			mySimpleXYPlot.setRangeLabel(getString(R.string.grafYPer)+" ("+getString(R.string.cm)+")");
		}
	}

	
    
    private void selecGrafico(){
    	// 63072000000 equals 730 days in milliseconds (730 × 86,400,000), so ages below that use
    	// the 0a2 tables.
    	if(perfil.getEdad() < 63072000000L){
    		//Perimetro Craneal 0 a 2 años
        	if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))){
        		//Convertir a pies
        		if(perfil.getSexo().equalsIgnoreCase("H")){
            		// Scales the centimetre table to feet, since 1 cm = 0.032808 ft.
            		grafico = servicio.transArray(perNino0a2, 0.032808f);
            	}else{
            		grafico = servicio.transArray(perNina0a2, 0.032808f);
            	}
        	}else if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))){
        		//Convertir a pulgadas
        		if(perfil.getSexo().equalsIgnoreCase("H")){
            		// Scales to inches, since 1 cm = 0.3937 in.
            		grafico = servicio.transArray(perNino0a2, 0.3937f);
            	}else{
            		grafico = servicio.transArray(perNina0a2, 0.3937f);
            	}
        	}else{
        		//Usar centimetros
        		if(perfil.getSexo().equalsIgnoreCase("H")){
            		// Centimetres use the table unscaled, so grafico points at the same array as
            		// the constant.
            		grafico = perNino0a2;
            	}else{
            		grafico = perNina0a2;
            	}
        	}
    	}else{
    		//Perimetro Craneal 2 a 5 años
    		if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))){
        		//Convertir a pies
        		if(perfil.getSexo().equalsIgnoreCase("H")){
            		grafico = servicio.transArray(perNino0a5, 0.032808f);
            	}else{
            		grafico = servicio.transArray(perNina0a5, 0.032808f);
            	}
        	}else if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))){
        		//Convertir a pulgadas
        		if(perfil.getSexo().equalsIgnoreCase("H")){
            		grafico = servicio.transArray(perNino0a5, 0.3937f);
            	}else{
            		grafico = servicio.transArray(perNina0a5, 0.3937f);
            	}
        	}else{
        		//Usar centimetros
        		if(perfil.getSexo().equalsIgnoreCase("H")){
            		grafico = perNino0a5;
            	}else{
            		grafico = perNina0a5;
            	}
        	}
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	// With a retained instance, onCreate is skipped when the activity is recreated.
    	// onCreateView still runs again and rebuilds the plot from the kept grafico and
    	// m_registro.
    	setRetainInstance(true);
    }
    
}
