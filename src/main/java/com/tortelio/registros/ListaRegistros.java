/*
 * Lists one baby's measurement records, loaded through Services for the id that the host activity
 * returns from OnFragmentClick. onAttach casts the activity to OnFragmentClickListener, which
 * onCreate needs in order to ask for that id. actualizar rebuilds the adapter on each resume and
 * after each delete, and shows or hides the empty-list message. Each row shows the date, length,
 * weight and perimeter in the units from the default shared preferences. Its buttons delete the
 * record or open EditRegistro for it, and coming back from that activity reloads the list through
 * onResume.
 */
package com.tortelio.registros;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.tortelio.percentbaby.OnFragmentClickListener;
import com.tortelio.percentbaby.R;
import com.tortelio.services.Constants;
import com.tortelio.services.Services;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListaRegistros extends ListFragment implements Constants {
	/**
	 * Replaced by a new list on each reload. The adapter is built on this same list object, so
	 * clearing the adapter also empties it.
	 */
	public ArrayList<Registro> m_registro = new ArrayList<Registro>();
	OnFragmentClickListener mListener;
	private IconListViewAdapter m_adapter;
	/**
	 * These fields end up holding the buttons of the last row built by getView. Each row's
	 * listeners capture their own item instead.
	 */
	Button botonDelete, botonEdit;
	Services servicio = new Services();
	TextView sinreg;
	/**
	 * Same "#.##" pattern as EditRegistro but with the default locale's symbols, so a comma locale
	 * shows "3,5".
	 */
	DecimalFormat formateador = new DecimalFormat("#.##");

	SharedPreferences sharedPrefs;
	String idBaby;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// mListener is set in onAttach, which the framework calls before onCreate.
		idBaby = mListener.OnFragmentClick(0, this);

		m_registro = servicio.cargarRegistros(idBaby, this.getActivity());
		m_adapter = new IconListViewAdapter(this.getActivity(),
				R.layout.rowperfil, m_registro);
		setListAdapter(m_adapter);
		// The empty label is left alone here because the view does not exist yet; actualizar in
		// onResume handles it.
		m_adapter.notifyDataSetChanged();
	}

	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.listaregistros, container,
				false);

		sinreg = (TextView) rootView.findViewById(R.id.empty);
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onResume() {

		// Runs on every return to this screen, including after EditRegistro finishes, so edits
		// appear without a manual refresh.
		actualizar();
		super.onResume();
	}

	/**
	 * Método para actualizar la pantalla con las actuales listas
	 */
	public void actualizar() {
		// limpiamos la lista
		m_adapter.clear();
		// The baby id is fetched again on each refresh rather than reusing the value from
		// onCreate.
		idBaby = mListener.OnFragmentClick(0, this);
		m_registro = servicio.cargarRegistros(idBaby, this.getActivity());
		m_adapter = new IconListViewAdapter(this.getActivity(),
				R.layout.rowperfil, m_registro);
		setListAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		// sinreg exists only after onCreateView; actualizar runs from onResume or a row button,
		// both after the view is created.
		if (m_registro.size() == 0) {
			sinreg.setText(R.string.listaVacia);
			sinreg.setVisibility(View.VISIBLE);
		} else
			sinreg.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentClickListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's name, so a host that lacks the interface fails as soon
			// as the fragment attaches.
			throw new ClassCastException(activity.toString()
					+ " must implement listeners!");
		}
	}

	/**
	 * IconListViewAdapter class for showing the rows of Registro items
	 * 
	 */
	public class IconListViewAdapter extends ArrayAdapter<Registro> {
		private ArrayList<Registro> items;

		/**
		 * Adapter Constructor
		 */
		public IconListViewAdapter(Context context, int textViewResourceId,
				ArrayList<Registro> objects) {
			// ArrayAdapter keeps the passed list as its backing list, so items and the adapter
			// share the same elements.
			super(context, textViewResourceId, objects);
			// Set local attributes
			this.items = objects;
		}

		/**
		 * View getView(int, View, ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Registro item = items.get(position);

			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row layout is inflated on every call.
			convertView = vi.inflate(R.layout.rowregistro, null);
			// A null item returns the row with only its layout defaults.
			if (item != null) {

				TextView fecha = (TextView) convertView
						.findViewById(R.id.row_fecha);
				TextView longitud = (TextView) convertView
						.findViewById(R.id.row_long);
				TextView peso = (TextView) convertView
						.findViewById(R.id.row_peso);
				TextView perim = (TextView) convertView
						.findViewById(R.id.row_perim);

				botonDelete = (Button) convertView
						.findViewById(R.id.btndelete);
				botonEdit = (Button) convertView.findViewById(R.id.btnedit);

				fecha.setText(item.getFecha());
				// The unit branches match EditRegistro's obt helpers, so a row shows the same
				// numbers the edit screen opens with.
				if (sharedPrefs.getString("unidmed",
						getString(R.string.defmed)).equalsIgnoreCase(
						getString(R.string.pies)))
					longitud.setText(formateador.format(item.getPies()));
				else if (sharedPrefs.getString("unidmed",
						getString(R.string.defmed)).equalsIgnoreCase(
						getString(R.string.pulgadas)))
					longitud.setText(formateador.format(item.getPulgadas()));
				else
					longitud.setText(formateador.format(item.getLongitud()));
				if (sharedPrefs.getString("unidpes",
						getString(R.string.defpes)).equalsIgnoreCase(
						getString(R.string.libras)))
					peso.setText(formateador.format(item.getLibras()));
				else
					peso.setText(formateador.format(item.getPeso()));
				if (sharedPrefs.getString("unidmed",
						getString(R.string.defmed)).equalsIgnoreCase(
						getString(R.string.pies)))
					perim.setText(formateador.format(item.getPerPies()));
				else if (sharedPrefs.getString("unidmed",
						getString(R.string.defmed)).equalsIgnoreCase(
						getString(R.string.pulgadas)))
					perim.setText(formateador.format(item.getPerPulg()));
				else
					perim.setText(formateador.format(item.getPerimetro()));

				botonDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// item is final per row, so the delete targets this row's record and not
						// the latest row built. actualizar then reloads the list and the empty
						// label.
						servicio.borrarRegistro(item.id, getContext());
						actualizar();

					}
				});

				botonEdit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The record id goes as the "id" String extra that EditRegistro reads in
						// onCreate.
						Intent intent = new Intent(getActivity()
								.getApplicationContext(), EditRegistro.class);
						intent.putExtra("id", item.id);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
	}
}
