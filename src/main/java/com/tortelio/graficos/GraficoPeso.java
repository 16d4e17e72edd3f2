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
 * Fragment that plots the selected profile's weight records over five percentile curves, in
 * kilograms or pounds following the "unidpes" preference.
 */
public class GraficoPeso extends Fragment implements Constants{
	
	OnFragmentClickListener mListener;
	
	private XYPlot mySimpleXYPlot;
	
	// Link un Modelo Services
    Services servicio = new Services();

	// Registros del perfil seleccionado
	public ArrayList<Registro> m_registro = new ArrayList<Registro>();
	
  //CARGAR LAS PREFERENCIAS
	SharedPreferences sharedPrefs;
	
	private Perfil perfil;
	
	//Contenedor de Graficos
	private Number grafico[][];
	
	private AdView adView;
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
			// The host activity must implement OnFragmentClickListener, or attaching fails with a
			// ClassCastException naming the activity.
			mListener = (OnFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement listeners!");
		}
    }
    
    /**
     * sharedPrefs and perfil are set before selecGrafico, which reads both. grafico is chosen here
     * because crearGrafico needs it when the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	//CARGAR LAS PREFERENCIAS
    	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    	
    	//Datos de los Registros del Perfil Seleccionado
    	String usuario = mListener.OnFragmentClick(0, this);
    	
    	//Cargar Datos de Registro
    	m_registro = servicio.cargarRegistros(usuario, getActivity());
    	
    	//Datos del Perfil Seleccionado
    	String id_perfil = mListener.OnFragmentClick(0, null);
    	
    	// Records are loaded with the id returned when this fragment is passed, and the profile
    	// with the id returned for null.
    	perfil = servicio.getPerfil(id_perfil, getActivity());
    	
    	//Seleccionar Grafico
    	selecGrafico();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View view = inflater.inflate(R.layout.grafico, container, false);

    	// Inicializar las referecias de IX Plot
        mySimpleXYPlot = (XYPlot) view.findViewById(R.id.XYPlot);
    	
        //Configurar eje X
        mySimpleXYPlot.setDomainLabel(getString(R.string.grafx));
        // Domain ticks fall every 2 units, and the "#" format prints labels without decimals.
        mySimpleXYPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 2);
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#"));
        
        //Configurar eje Y
        mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));
        
        // white background with dashed black domain grid lines
        mySimpleXYPlot.getGraph().getGridBackgroundPaint().setColor(Color.WHITE);
        mySimpleXYPlot.getGraph().getDomainGridLinePaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[] {1, 1}, 1));
        mySimpleXYPlot.getGraph().getDomainOriginLinePaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);
        
        // Configurar el borde grafico        
        mySimpleXYPlot.getBorderPaint().setStrokeWidth(1);
        mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
        mySimpleXYPlot.getBorderPaint().setColor(Color.BLACK);      
        
        // Must follow the generic setRangeStep above, because it replaces the step and origin for
        // the chosen unit.
        initGrafico();
               
        crearGrafico();
        
        return view;
    }
    
	/**
	 * Percentile rows are read from P3 at index 0 up to P97 at index 4, as in GraficoPerim.
	 * grafico needs at least five rows.
	 */
	private void crearGrafico(){
		// turn the percentile arrays into XYSeries:
		// (Y_VALS_ONLY means use the element index as the x value)
		
		//OBTENER VALOR DE PERCENTILES
		Number perc97[] = grafico[4];
		Number perc85[] = grafico[3];
		Number perc50[] = grafico[2];
		Number perc15[] = grafico[1];
		Number perc3[] = grafico[0];
    	
		// x from calcPosFech goes at even indexes and the weight at odd ones, as
		// XY_VALS_INTERLEAVED expects. For example, 2 records give [x0,y0,x1,y1]. With no records
		// the series is empty.
		Number registros[] = new Number[m_registro.size()*2];
		
		int indicador = 0;
		
		for(int i=0;i<m_registro.size();i++){
			float fmedida = servicio.calcPosFech(m_registro.get(i).getFecha(), perfil.getFecnac());
			float pmedida = servicio.obtPeso(m_registro.get(i), getActivity());
			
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
        int colPuntos = Color.BLACK;
        int colFondo = Color.BLACK;
        // Percentile colours stay TRANSPARENT unless "prefGrafPer" is on, so the curves are always
        // added but may be invisible.
        int colP97 = Color.TRANSPARENT;
        int colP85 = Color.TRANSPARENT;
        int colP50 = Color.TRANSPARENT;
        int colP15 = Color.TRANSPARENT;
        int colP03 = Color.TRANSPARENT;
    	
    	//COLOR LINEA
    	if(sharedPrefs.getBoolean("prefGrafLinea", true)){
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
    		// Applies only when "prefGrafPer" is on, which is the default when unset. The outer
    		// curves are red, P85 and P15 orange, and P50 green.
    		colP97 = Color.rgb(223, 1, 1);
    		colP85 = Color.rgb(223, 116, 1);
    		colP50 = Color.rgb(8, 138, 41);
    		colP15 = Color.rgb(223, 116, 1);
    		colP03 = Color.rgb(223, 1, 1);
    	}
        
        // Y_VALS_ONLY plots table entry i at domain value i.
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
	
	/**
	 * Reads the same "unidpes" preference that selecGrafico uses to scale the tables. Any value
	 * other than pounds falls back to kilograms.
	 */
	private void initGrafico(){
			
		//Determinar Unidades de Medida
		if(sharedPrefs.getString("unidpes", getString(R.string.defpes)).equalsIgnoreCase(getString(R.string.libras))){
			// The 2 lb origin sits near the 1 kg one: 1 × 2.2046 ≈ 2.2.
			mySimpleXYPlot.setUserRangeOrigin(2);
			mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1.0);
			mySimpleXYPlot.setRangeLabel(getString(R.string.grafYPeso)+" ("+getString(R.string.libras)+")");
		}else{
			mySimpleXYPlot.setUserRangeOrigin(1);
			mySimpleXYPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 1);
			mySimpleXYPlot.setRangeLabel(getString(R.string.grafYPeso)+" ("+getString(R.string.kg)+")");
		}
	}
    
    /**
     * 63072000000 ms is 2 × 365 days, and younger ages use the 0a2 tables. "H", compared ignoring
     * case, selects the pesoNino tables; any other value selects pesoNina.
     */
    private void selecGrafico(){
    	//Confirmar si la Edad es Menor a 2 años
    	if(perfil.getEdad() < 63072000000L){
    		//Peso a edad 0 a 2 años
    		if(sharedPrefs.getString("unidpes", getString(R.string.defpes)).equalsIgnoreCase(getString(R.string.libras))){
        		if(perfil.getSexo().equalsIgnoreCase("H")){
    				// 2.2046 is pounds per kilogram, for example 3.5 kg × 2.2046 ≈ 7.7 lb.
    				grafico = servicio.transArray(pesoNino0a2, 2.2046f);
    			}else{
    				grafico = servicio.transArray(pesoNina0a2, 2.2046f);
    			}
        	}else{
        		if(perfil.getSexo().equalsIgnoreCase("H")){
        			// Kilogram tables are assigned as references to the constants, not copies.
        			grafico = pesoNino0a2;
        		}else{
        			grafico = pesoNina0a2;
        		}
        	}
    	}else{
    		//Peso a edad 2 a 5 años
    		if(sharedPrefs.getString("unidpes", getString(R.string.defpes)).equalsIgnoreCase(getString(R.string.libras))){
        		if(perfil.getSexo().equalsIgnoreCase("H")){
        			grafico = servicio.transArray(pesoNino0a5, 2.2046f);
        		}else{
        			grafico = servicio.transArray(pesoNina0a5, 2.2046f);
        		}
        	}else{
	    		if(perfil.getSexo().equalsIgnoreCase("H")){
	    			grafico = pesoNino0a5;
	    		}else{
	    			grafico = pesoNina0a5;
	    		}
        	}
    	}
    }
    
    /**
     * Retaining the instance means onCreate is skipped when the activity is recreated, so grafico
     * and m_registro survive. onAttach and onCreateView still run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	setRetainInstance(true);
    }
    
}
