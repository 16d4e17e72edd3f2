/*
 * A list fragment that shows every stored profile with its picture and age and, when present, the
 * date, length and weight of its latest record, as chosen in the user's preferences. Tapping a row
 * opens MainActivity for that profile. Each row's menu button opens a context menu whose edit
 * entry starts EditPerfil and whose delete entry asks for confirmation and deletes through
 * Services. The profiles are reloaded and the adapter replaced in onCreate and again in each
 * onResume, so changes made on other screens appear on return. The context menu carries the
 * profile id as its group id.
 */
package com.tortelio.perfil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tortelio.percentbaby.MainActivity;
import com.tortelio.percentbaby.R;
import com.tortelio.registros.Registro;
import com.tortelio.services.Constants;
import com.tortelio.services.Services;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ListaPerfil extends ListFragment implements Constants {

	/* Variables */
	public ArrayList<Perfil> m_perfil = new ArrayList<Perfil>();
	private IconListViewAdapter m_adapter;

	Button botonMenu;
	Button botonIr;
	Handler handler;

	TextView sinreg;
	TableLayout table;

	Services servicio=new Services();
	private AdView adView;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//Cargamos perfiles
		m_perfil = servicio.cargarPerfiles(getActivity());
		
		//Cargamos los datos
		m_adapter = new IconListViewAdapter(getActivity(), R.layout.rowperfil, m_perfil);
		setListAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	

		View root =  inflater.inflate(R.layout.listaperfil, container, false);
		// sinreg is the empty-list label that actualizar shows or hides.
		sinreg=(TextView) root.findViewById(R.id.empty);

		//Creamos adview
		adView = (AdView) root.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("YOUR_TEST_DEVICE_ID")
		.addTestDevice("TEST_DEVICE_ID")
		.build();
		
		adView.loadAd(adRequest);
		
		return root;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);

		//Lanzamos la siguiente activity
		Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
		// The tapped row's profile id goes to MainActivity as the "id" string extra.
		intent.putExtra("id", m_perfil.get(position).getId());
		startActivity(intent);
	}

	public class IconListViewAdapter extends ArrayAdapter<Perfil> {
		private ArrayList<Perfil> items;

		public IconListViewAdapter( Context context, int textViewResourceId, ArrayList<Perfil> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {  
			// Each call inflates a new row and reads that profile's picture file, its preferences
			// and its latest record.
			View v=null;

			//Cargamos layout
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.rowperfil, null);
			final Perfil perfil = items.get(position);

			//Componentes
			if (perfil != null){

				v.setTag(perfil.getId());

				//Objetos
				TextView nombre=(TextView) v.findViewById(R.id.row_nombre);
				TextView edad=(TextView) v.findViewById(R.id.row_edad);
				ImageView imagen=(ImageView) v.findViewById(R.id.imgperfil);
				botonMenu=(Button) v.findViewById(R.id.btnmenu);

				nombre.setText(perfil.getNombre());

				//Cargar la imagen
				File path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				File file = new File(path, perfil.getId());
				Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());

				if(myBitmap != null)
					imagen.setImageBitmap(myBitmap);

				//Obtener opciones guardadas
				SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Each display preference defaults to true, so with no saved settings a row shows
				// every line.
				boolean edadpref=shared.getBoolean("prefEdad", true);
				boolean fecpref=shared.getBoolean("prefFec", true);
				boolean altpref=shared.getBoolean("prefAltura", true);
				boolean pespref=shared.getBoolean("prefPeso", true);

				if(edadpref)
					edad.setText(getEdadString(perfil.getEdad()));			

				//Ultimo registro
				Registro reg=servicio.getUltRegistro(perfil.getId(), getActivity());

				// With no record, the table keeps its inflated content and no rows are added.
				if(reg!=null){
					table=(TableLayout) v.findViewById(R.id.lyttabla);
					// cargarFila appends to the table field, so the field must point at this row's
					// table before those calls.
					table.removeAllViews();

					if(fecpref)
						cargarFila(getString(R.string.lblultreg), servicio.fechaFormato(reg.getFecha(), getActivity()),0);
					if(altpref){
						// The "unidmed" preference is compared with the localized unit names:
						// feet, then inches, otherwise centimetres.
						if(shared.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies)))
							cargarFila(getString(R.string.lbllong), formatdec(reg.getPies()) + " " + getString(R.string.ft),1);
						else if(shared.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas)))
							cargarFila(getString(R.string.lbllong), formatdec(reg.getPulgadas()) + " " + getString(R.string.in),1);
						else
							cargarFila(getString(R.string.lbllong),formatdec(reg.getLongitud()) + " " + getString(R.string.cm),1);
					}
					if(pespref){
						// The "unidpes" preference selects pounds when it matches that label,
						// otherwise kilograms.
						if(shared.getString("unidpes", getString(R.string.defpes)).equalsIgnoreCase(getString(R.string.libras)))
							cargarFila(getString(R.string.lblpeso), formatdec(reg.getLibras()) + " " + getString(R.string.lb),2);
						else
							cargarFila(getString(R.string.lblpeso),formatdec(reg.getPeso()) + " " + getString(R.string.kg),2);
					}
				}

				//Listener boton menu
				botonMenu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The button is registered and tagged with the profile id, so
						// onCreateContextMenu can read the id from the view it receives.
						ListaPerfil.this.registerForContextMenu(view);
						view.setTag(perfil.getId());
						getActivity().openContextMenu(view);
					}
				});
			}
			return v;
		}	
	}

	@Override
	public void onResume(){
		// The reload runs before super.onResume, so the list already holds fresh data when the
		// fragment resumes.
		actualizar();		
		super.onResume();
	}

	public void actualizar(){
		m_adapter.clear();

		//Cargamos perfiles
		m_perfil = servicio.cargarPerfiles(getActivity());

		//Cargamos los datos
		m_adapter = new IconListViewAdapter(getActivity(), R.layout.rowperfil, m_perfil);
		setListAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();	

		// An empty result shows the lblselec text in place of rows.
		if(m_perfil.size()==0){
			sinreg.setText(R.string.lblselec);
			sinreg.setVisibility(View.VISIBLE);
		}

		else sinreg.setVisibility(View.GONE);
	}

	/**
	 * Builds an age label from milliseconds using fixed 365-day years and 30-day months. For 400
	 * days (34,560,000,000 ms) it gets 1 year with a 35-day remainder, which is 1 month, giving "1
	 * year and 1 month"; days are dropped once years and months are both present. For 45 days it
	 * gets "1 month and 15 days", and under one day it gives "0 day".
	 */
	public String getEdadString(long milisegundos){
		String edad="";
		long dias=0L;
		long meses=0L;
		long anios=0L;
		long resto;

		//Años de 365 dias, meses de 30 dias
		anios=milisegundos/31536000000L;

		if(anios>0L){
			resto=milisegundos%31536000000L;
			meses=resto/2592000000L;			

			if(meses>0L){
				edad=anios + " " + getString(R.string.year) + " " + getString(R.string.and) + " " + meses + " " + getString(R.string.month);
			}

			else{
				dias=resto/86400000L;	

				if(dias>0L)
					edad=anios + " " + getString(R.string.year) + " " + getString(R.string.and) + " " + dias + " " + getString(R.string.day);
				else
					edad=anios + " " + getString(R.string.year);
			}
		}

		else{
			meses=milisegundos/2592000000L;

			if(meses>0L){
				resto=milisegundos%2592000000L;	
				dias=resto/86400000L;

				if(dias>0L)
					edad=meses + " " + getString(R.string.month) + " " + getString(R.string.and) + " " + dias + " " + getString(R.string.day);
				else
					edad=meses + " " +getString(R.string.month);
			}

			else{
				dias=milisegundos/86400000L;
				edad=dias + " " + getString(R.string.day);
			}
		}

		return edad;
	}
	
	/**
	 * Cancel only dismisses; OK deletes the profile through Services and then calls actualizar so
	 * the row disappears.
	 */
	private void borrarPerfil(final String idPerfil){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_delete)
		.setTitle(R.string.dialog_title); 
		
		//Cancel button
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		//Borrar button
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				//Borrar perfil
				servicio.borrarPerfil(idPerfil, getActivity());
				
				//Actualizar lista
				actualizar();
			}
		});
		
		//Generar dialogo y mostrar
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Appends a row with a bold label and its value in the same colour, each prefixed with a
	 * space, to the table field currently in use.
	 */
	private void cargarFila(String lbl, String valor, int id) {
		TableRow row = new TableRow(getActivity());
		TextView h2, h3;
		h2 = new TextView(getActivity());
		h3 = new TextView(getActivity());
		
		//Fila
		row.setId(0);
		
		//Nombre
		h2.setTypeface(null,Typeface.BOLD);
		h2.setText(" " + lbl);
		h2.setTextColor(Color.rgb(74, 128, 124));
		
		//Valor
		h3.setText(" " + valor);
		h3.setTextColor(Color.rgb(74, 128, 124));
		
		//Añadimos campos a fila y fila a tabla
		row.addView(h2);
		row.addView(h3);
		table.addView(row);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The tag must be a numeric string, since parseInt throws on anything else. Both items
		// share the profile id as group id and the view id as item id, so onContextItemSelected
		// tells them apart by title.
		int idcont=Integer.parseInt((String) v.getTag());
		menu.setHeaderTitle(getString(R.string.opciones));
		menu.add(idcont, v.getId(), 0, getString(R.string.mnuedit));
		menu.add(idcont, v.getId(), 0, getString(R.string.mnuborrar));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id is turned back into a string to rebuild the "id" extra that EditPerfil and
		// borrarPerfil expect.
		if(TextUtils.equals(item.getTitle(), getString(R.string.mnuedit))){
			Intent t = new Intent(getActivity().getApplicationContext(), EditPerfil.class);
			t.putExtra("id", Integer.toString(item.getGroupId()));
			startActivity(t);
			return true;
		} 
		else if(TextUtils.equals(item.getTitle(), getString(R.string.mnuborrar))){
			borrarPerfil(Integer.toString(item.getGroupId()));
			return true;
		} 
		else return false;
	} 
	
	/**
	 * Formats with the default locale and at most two fraction digits, so 3.456 prints as "3.46"
	 * and 3.0 as "3" in an English locale.
	 */
	private String formatdec(Float valor){
		NumberFormat nf=NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		return nf.format(valor);
	}
}
