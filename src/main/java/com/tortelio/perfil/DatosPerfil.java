/*
 * Builds the profile summary page: name, age, birth date and sex, followed by the latest record's
 * measurements and their growth percentiles. onAttach stores the host as an
 * OnFragmentClickListener. onCreateView then asks the host for the profile id, picks four
 * reference tables by sex and age through selecGrafico, and loads the profile and its latest
 * record through Services. Measurement rows and percentile rows are added to two tables, each only
 * when its preference is on, and the IMC percentile also picks a verdict text. calcPercentil
 * interpolates each table first by age and then between its five curves.
 */
package com.tortelio.perfil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tortelio.percentbaby.OnFragmentClickListener;
import com.tortelio.percentbaby.R;
import com.tortelio.registros.Registro;
import com.tortelio.services.Constants;
import com.tortelio.services.Services;

import java.text.DecimalFormat;

public class DatosPerfil extends Fragment implements Constants {

	/**
	 * perfil and registro are also reassigned by every selecGrafico call.
	 */
	private Perfil perfil;

	Services servicio = new Services();

	private Registro registro;

	TextView nombre;
	TextView edad;
	TextView fecnac;
	TextView sex;
	TextView fecha;
	TextView imcres;

	Spinner spsexo;

	TextView imc;
	TextView peso;
	TextView longitud;
	TextView perimetro;
	String percAltura;

	TextView perlong;
	TextView perpeso;
	TextView perper;
	TextView perimc;
	String percPeso;

	String id;
	String percIMC;
	DatePickerDialog dateDialog;

	/**
	 * Each table is read as [curve][month]. calcPercentil treats its five curves as percentiles 3,
	 * 15, 50, 85 and 97, with one column per month of age.
	 */
	private Number[][] graficoAltura;
	private Number[][] graficoPeso;
	private Number[][] graficoPerim;
	private Number[][] graficoIMC;

	String sexo;

	Button btnbuscar;
	Button btnaceptar;

	/**
	 * Set in onAttach; onCreateView and selecGrafico both depend on it.
	 */
	OnFragmentClickListener mListener;

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.456 becomes "3.46" and 3.50
	 * becomes "3.5".
	 */
	DecimalFormat formateador = new DecimalFormat("#.##");
	TableLayout tblreg;

	TableLayout tblper;

	public DatosPerfil() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.datosperfil, container, false);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		nombre = (TextView) view.findViewById(R.id.lblnom);
		edad = (TextView) view.findViewById(R.id.txtedad);
		fecnac = (TextView) view.findViewById(R.id.txtfecnac);
		sex = (TextView) view.findViewById(R.id.txtsexo);

		fecha = (TextView) view.findViewById(R.id.txtfecha);
		imcres = (TextView) view.findViewById(R.id.txtresimc);

		tblreg = (TableLayout) view.findViewById(R.id.lyttblreg);

		tblper = (TableLayout) view.findViewById(R.id.lyttblper);

		// The host returns its profile id for code 0; the value passed as the second argument is
		// ignored.
		id = mListener.OnFragmentClick(0, id);

		// The tables must be chosen before calcPercentil runs below; each call also reloads perfil
		// and registro.
		graficoAltura = selecGrafico(0);
		graficoPeso = selecGrafico(1);
		graficoPerim = selecGrafico(2);
		graficoIMC = selecGrafico(3);

		perfil = servicio.getPerfil(id, getActivity());

		nombre.setText(perfil.getNombre());
		edad.setText(getEdadString(perfil.getEdad()));

		fecnac.setText(servicio.fechaFormato(perfil.getFecnac(), getActivity()));
		sex.setText(sexoString(perfil.getSexo()));

		// Null when the profile has no record. In that case neither table is touched, and no date
		// or verdict is set.
		registro = servicio.getUltRegistro(id, getActivity());

		if (registro != null) {
			// Cleared so that only the rows added below remain.
			tblreg.removeAllViews();
			tblper.removeAllViews();
			if (prefs.getBoolean("prefRegistro", true)) {
				// The "unidmed" preference picks feet or inches, and any other value picks
				// centimetres. The match is case-insensitive against the string resources.
				if (prefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))) {

					cargarFila(tblreg, getString(R.string.lbllong),
							formateador.format(registro.getPies())
									+ " " + getString(R.string.ft), 0);

				} else if (prefs
						.getString("unidmed", getString(R.string.defmed))
						.equalsIgnoreCase(getString(R.string.pulgadas))) {
					cargarFila(tblreg, getString(R.string.lbllong),
							formateador.format(registro.getPulgadas())
									+ " " + getString(R.string.in), 0);
				} else {
					cargarFila(tblreg, getString(R.string.lbllong),
							formateador.format(registro.getLongitud())
									+ " " + getString(R.string.cm), 0);
				}

				// Weight shows in pounds only when "unidpes" matches the libras resource; any
				// other value shows kilograms.
				if (prefs.getString("unidpes", getString(R.string.defpes))
						.equalsIgnoreCase(getString(R.string.libras))) {
					cargarFila(tblreg, getString(R.string.lblpeso),
							formateador.format(registro.getLibras())
									+ " " + getString(R.string.lb), 0);
				} else {
					cargarFila(tblreg, getString(R.string.lblpeso),
							formateador.format(registro.getPeso())
									+ " " + getString(R.string.kg), 0);
				}

				// The perimeter uses the same length unit as the length row above.
				if (prefs.getString("unidmed", getString(R.string.defmed))
						.equalsIgnoreCase(getString(R.string.pies))) {
					cargarFila(tblreg, getString(R.string.lblperim),
							formateador.format(registro.getPerPies())
									+ " " + getString(R.string.ft), 0);
				} else if (prefs
						.getString("unidmed", getString(R.string.defmed))
						.equalsIgnoreCase(getString(R.string.pulgadas))) {
					cargarFila(tblreg, getString(R.string.lblperim),
							formateador.format(registro.getPerPulg())
									+ " " + getString(R.string.in), 0);
				} else {
					cargarFila(tblreg, getString(R.string.lblperim),
							formateador.format(registro.getPerimetro())
									+ " " + getString(R.string.cm), 0);
				}
				cargarFila(tblreg, getString(R.string.lblimc),
						formateador.format(registro.getIMC()), 0);
			}
			// Percentiles are always computed from the metric values, whatever units the rows
			// above display.
			if (prefs.getBoolean("prefPercentil", true)) {
				cargarFila(tblper, getString(R.string.lblperlong), percToString(calcPercentil(
						registro.getLongitud(), graficoAltura)), 0);
				cargarFila(tblper, getString(R.string.lblperpeso), percToString(calcPercentil(
						registro.getPeso(), graficoPeso)), 0);
				cargarFila(tblper, getString(R.string.lblperper), percToString(calcPercentil(
						registro.getPerimetro(), graficoPerim)), 0);
				cargarFila(tblper, getString(R.string.lblperimc), percToString(calcPercentil(
						registro.getIMC(), graficoIMC)), 0);
			}
			fecha.setText(servicio.fechaFormato(registro.getFecha(),
					getActivity()));

			// Outside the green range the text keeps the layout's own colour, because the view is
			// inflated anew on each call.
			int imcp = calcPercentil(registro.getIMC(), graficoIMC);

			// Green from 3 up to but not including 85, matching the range of imci_1.
			if (imcp >= 3 && imcp < 85) {
				imcres.setTextColor(Color.rgb(8, 138, 8));
			}

			imcres.setText(selectIMC05(imcp));
		}

		return view;
	}

	/**
	 * Each percentile gets one verdict: below 3, from 3 below 85, from 85 below 97, 97 and above.
	 */
	private String selectIMC05(int imc) {
		String resIMC05;
		if (imc < 3) {
			resIMC05 = getString(R.string.imci_0);
		} else if (imc >= 3 && imc < 85) {
			resIMC05 = getString(R.string.imci_1);
		} else if (imc >= 85 && imc < 97) {
			resIMC05 = getString(R.string.imci_2);
		} else if (imc >= 97) {
			resIMC05 = getString(R.string.imci_3);
		} else
			resIMC05 = null;

		return resIMC05;
	}

	/**
	 * Throws a ClassCastException naming the activity when the host does not implement
	 * OnFragmentClickListener.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			mListener = (OnFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString() + " must implement listeners!");

		}
	}

	// En realidad esta funcion devuelve un String, no devuelve la edad
	public String getEdadString(long ms) {
		// Splits the milliseconds into fixed 365-day years, 30-day months and 24-hour days, and
		// shows at most two units. With a year or more, months are shown, or days when no whole
		// month remains. For example, 400 days leaves 35 days after one year, which gives 1 year
		// and 1 month, and the extra 5 days are dropped.
		String textoedad;
		long ano = 0;
		long meses = 0;
		long dias = 0;

		// pasar ms a ano
		ano = ms / 31536000000L;
		if (ano > 0) {
			ms = ms % 31536000000L;

			meses = ms / 2592000000L;
			if (meses > 0) {
				ms = ms % 2592000000L;
				textoedad = (String.valueOf(ano)
						+ " " + getString(R.string.year))
						+ " "
						+ getString(R.string.and)
						+ " "
						+ String.valueOf(meses) + " " + getString(R.string.month);

			} else {
				dias = ms / 86400000;
				if (dias > 0) {
					textoedad = (String.valueOf(ano)
								+ " " + getString(R.string.year))
								+ " "
								+ getString(R.string.and)
								+ " "
								+ (String.valueOf(dias) + " " + getString(R.string.day));
				} else {
					textoedad = (String.valueOf(ano)
							+ " " + getString(R.string.year));
				}
			}
		} else {
			// Under a year, months come with the days left over: 45 days gives 1 month and 15
			// days.
			meses = ms / 2592000000L;
			if (meses > 0) {
				dias = (ms % 2592000000L) / 86400000;
				if (dias > 0) {
					textoedad = (String.valueOf(meses)
								+ " " + getString(R.string.month))
								+ " "
								+ getString(R.string.and)
								+ " "
								+ (String.valueOf(dias) + " " + getString(R.string.day));
				} else {
					textoedad = (String.valueOf(meses)
							+ " " + getString(R.string.month));
				}
			} else {
				// Under 30 days only whole days count, so an age below one day shows 0 days.
				dias = ms / 86400000;
				textoedad = (String.valueOf(dias)
							+ " " + getString(R.string.day));
			}
		}
		return textoedad;
	}

	/**
	 * Only "H", in any case, maps to the selhombre text; every other value gets selmujer.
	 */
	private String sexoString(String sexo) {
		if (sexo.equalsIgnoreCase("H")) {
			return getString(R.string.selhombre);
		} else
			return getString(R.string.selmujer);
	}

	/**
	 * Returns 0 when valor is at or below the lowest curve and 100 when it is above the highest.
	 * Otherwise it returns a value from 3 to 97, interpolated between the two curves that bracket
	 * valor. The age must fall before the table's last column, because column mesesint + 1 is
	 * read.
	 */
	private int calcPercentil(Float valor, Number[][] garray) {

		// The age is narrowed to float, so months come out as a fraction.
		float ms = perfil.getEdad();
		float diamensual = 2592000000F; // (86400000 * 30)
		double meses = 0;

		// PASAR MILISEGUNDOS A MESES
		// Both the 0a2 and the 0a5 tables start at birth, so column i is month i. For example,
		// 1095 days gives 36.5 months, so column 36 with fraction 0.5.
		meses = (ms / diamensual);

		int mesesint = (int) meses;
		final int n = 5; // 5 curvas
		// Eg is the age in months rounded to two decimals. Its part beyond mesesint is the
		// fraction used between columns.
		double Eg = Redondear(meses);
		double[] Feq = { 0, 0, 0, 0, 0 };
		double[] dif = { 0, 0, 0, 0, 0 };

		// Calculo sucesivo de valores Feq(i) correspondientes al valor
		// director (Eg)
		// CALCULAR LO QUE HAY QUE SUMAR A LA CURVA PARA AJUSTARLA
		for (int j = 0; j < n; j++) {
			// Linear interpolation between this month and the next. With column values 10.0 and
			// 10.6 and a fraction of 0.5, tramo is 0.6, dif is 0.3 and Feq is 10.3.
			double valorMes = garray[j][mesesint].doubleValue();

			double tramo = Redondear(garray[j][mesesint + 1].floatValue()
					- garray[j][mesesint].floatValue());

			double fraccion = Eg - mesesint;
			dif[j] = Redondear(fraccion * tramo);

			Feq[j] = Redondear(valorMes + dif[j]);
		}
		// OBTENER PERCENTIL CORRESPONDIENTE AL VALOR DEL BEBE
		for (int k = 0; k < n; k++) {
			if (Feq[k] >= valor) {
				// EN FUNCION DEL % CALCULAR PER
				if (k == 0) {
					return 0;
				}

				int m = 0;

				int delta = 0;
				// m and delta are the lower and upper percentiles of the bracket, belonging to
				// curves k-1 and k.
				switch (k) {
				case 1:
					m = 3;
					delta = 15;
					break;
				case 2:
					m = 15;
					delta = 50;
					break;
				case 3:
					m = 50;
					delta = 85;
					break;
				case 4:
					m = 85;
					delta = 97;
					break;
				default:
					m = 0;
				}

				double division = Feq[k] - Feq[k - 1];
				double diferencia = valor - Feq[k - 1];

				// This equals (delta - m) * (valor - Feq[k-1]) / (Feq[k] - Feq[k-1]) + m, truncated.
				// For example, with k = 2, Feq of 10 and 12 and valor 11.5, the result is 35 * 0.75
				// + 15 = 41.25, truncated to 41.
				return (int) (((delta - m) / 10.0) * ((diferencia * 10.0) / division) + m);
			} else if ((k == 4)
					&& (Feq[k] < valor)) {
				return 100;
			}
		}
		return 0;
	}

	// Tipo 0 = Longitud - 1 = Peso - 2 = Perimetro - 3 = IMC
	private Number[][] selecGrafico(int tipo) {

		// This asks the host for the id again and overwrites perfil and registro. Ages strictly
		// above two 365-day years use the 0a5 tables, and younger ages use the 0a2 ones. Sex "H",
		// in any case, picks the Nino set, and every other value picks the Nina set.
		String id = mListener.OnFragmentClick(0, null);

		perfil = servicio.getPerfil(id, getActivity());

		registro = servicio.getUltRegistro(id, getActivity());

		switch (tipo) {
		case 0:
			// Tabla de 0 a 5 años si supera los 2 años (31536000000 = 1 año
			// en milisegundos)
			if (perfil.getSexo().equalsIgnoreCase("H")) {
				if (perfil.getEdad() > 31536000000L * 2) {
					return longNino0a5;
				} else {
					return longNino0a2;
				}
			} else {
				if (perfil.getEdad() > 31536000000L * 2) {
					return longNina0a5;
				} else {
					return longNina0a2;
				}
			}
		case 1:
			if (perfil.getSexo().equalsIgnoreCase("H")) {
				if (perfil.getEdad() > 31536000000L * 2) {
					return pesoNino0a5;
				} else {
					return pesoNino0a2;
				}
			} else {
				if (perfil.getEdad() > 31536000000L * 2) {
					return pesoNina0a5;
				} else {
					return pesoNina0a2;
				}
			}
		case 2:
			if (perfil.getSexo().equalsIgnoreCase("H")) {
				if (perfil.getEdad() > 31536000000L * 2) {
					return perNino0a5;
				} else {
					return perNino0a2;
				}
			} else {
				if (perfil.getEdad() > 31536000000L * 2) {
					return perNina0a5;
				} else {
					return perNina0a2;
				}
			}
		case 3:
			if (perfil.getSexo().equalsIgnoreCase("H")) {
				if (perfil.getEdad() > 31536000000L * 2) {
					return imcNino0a5;
				} else {
					return imcNino0a2;
				}
			} else {
				if (perfil.getEdad() > 31536000000L * 2) {
					return imcNina0a5;
				} else {
					return imcNina0a2;
				}
			}
		// Any tipo outside 0 to 3 gives null.
		default:
			return null;
		}

	}

	/**
	 * 0 and 100 are calcPercentil's results for below the lowest curve and above the highest,
	 * shown as the menor3 and mayor97 texts.
	 */
	private String percToString(int percentil){
		if (percentil == 0) {
			return getString(R.string.menor3);
		} else if (percentil == 100) {
			return getString(R.string.mayor97);
		} else {
			return Integer.toString(percentil);
		}
	}

	/**
	 * Adds one row holding a bold, padded label and its value, each prefixed with a space, and
	 * returns the same table.
	 */
	private TableLayout cargarFila(TableLayout tbl, String lbl, String tipo,
			int color) {
		TableRow tr = new TableRow(getActivity());
		TextView lbltxt = new TextView(getActivity());
		TextView lbltipo = new TextView(getActivity());
		LinearLayout lytrow = new LinearLayout(getActivity());

		tr.setId(0);
		lbltxt.setText(" " + lbl);
		lbltxt.setTypeface(null, Typeface.BOLD);
		lbltxt.setPadding(6, 6, 6, 6);
		lbltipo.setText(" " + tipo);

		lytrow.addView(lbltxt);
		lytrow.addView(lbltipo);

		tr.addView(lytrow);

		tbl.addView(tr);
		return tbl;
	}
	/**
	 * Rounds to two decimals with Math.rint, which sends exact halves to the even neighbour: 0.125
	 * becomes 12.5, then 12, and so 0.12.
	 */
	public double Redondear(double valor) {
		return Math.rint(valor * 100) / 100;
	}
}
