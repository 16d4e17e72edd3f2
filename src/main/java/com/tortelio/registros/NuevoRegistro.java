package com.tortelio.registros;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortelio.percentbaby.R;
import com.tortelio.services.Constants;
import com.tortelio.services.DBHelper;
import com.tortelio.services.Services;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Screen that checks and stores one new measurement row for the baby whose id arrives in the
 * Intent extras.
 */
public class NuevoRegistro extends Activity implements Constants{

    //definimos componentes del interfaz
    Services servicios = new Services();
    DecimalFormat formateador = new DecimalFormat("#.##");
    Spinner spsexo;
    TextView fecha,longitud,peso,perimetro;
    Button btnaceptar, btnbuscar;
    String id,sexo,fechaSel;
    DatePickerDialog dateDialog;
    private DBHelper dbh;
    SharedPreferences sharedPrefs;
    /**
     * Accepted ranges for length, weight and perimeter in the units chosen in preferences. They
     * are filled by limitVal and read by comprobarDatos.
     */
    Float altmax, altmin, pesmax, pesmin, permax, permin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nuevoregistro);


        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Reads sharedPrefs, so it has to stay after the preferences are loaded.
        limitVal();

        //inicializamos el selector de fecha con la fecha actual
        inicializarDialog();

        //recuperamos el id del Intent
        Bundle extras = getIntent().getExtras();
        // The starting Intent must carry extras with an "id" string. It is stored as IDBABY in the
        // new row.
        id = extras.getString("id");

        //enlazamos con los componentes del interfaz
        btnaceptar = (Button) findViewById(R.id.btnaceptar);
        longitud = (TextView) findViewById(R.id.txtlong);
        peso = (TextView) findViewById(R.id.txtpeso);
        perimetro = (TextView) findViewById(R.id.txtperim);
        fecha = (TextView) findViewById(R.id.txtfecha);
        btnbuscar = (Button) findViewById(R.id.btnbuscar);



        // The field starts with today's date from Services, and the picker can replace it later.
        fecha.setText(servicios.getSDatePhone());

        btnbuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //si se pulsa se muestra el DatePickerDialog
                dateDialog.show();
            }
        });

        //comprobamos los datos y los guardamos
        btnaceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comprobarDatos();
            }
        });


        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.btnaceptar);

    }

    /*
    *
    *Metodo  para guardar lo datos del sujeto en caso positivo.
    */
    private void nuevoRegistro() {

        try{
            //declaramos DBHelper y la abrimos.
            dbh=new DBHelper(this);
            dbh.open();

            //creamos objeto de SQLiteDatabase en modo escritura
            SQLiteDatabase db = dbh.getWritableDatabase();

            //crear registro a insertar en la tabla
            ContentValues reg = new ContentValues();

            reg.put("IDBABY", id);
            reg.put("FECHA", fecha.getText().toString());
            // Typed text goes through Services with the unit preferences before storage. Length
            // and perimeter share obtenerMedida, and weight uses obtPeso.
            reg.put("LONGITUD", servicios.obtenerMedida(sharedPrefs, this,longitud.getText().toString()));
            reg.put("PESO", servicios.obtPeso(sharedPrefs, this,peso.getText().toString()));
            reg.put("PERIMETRO", servicios.obtenerMedida(sharedPrefs, this,perimetro.getText().toString()));
            //inserto y cierro
            try{
                db.insertOrThrow("REGISTROS", null, reg);
                // The success toast shows only once the row is stored.
                Toast.makeText(this, getString(R.string.okalta), Toast.LENGTH_SHORT).show();

            }catch(Exception e){
                Toast.makeText(this, getString(R.string.erroralta)+e.toString(), Toast.LENGTH_SHORT).show();
            }finally{
                // The finally block runs whether or not the insert threw. The helper is closed
                // and the screen finishes in both cases.
                dbh.close();
                //cerramos la activity.
                finish();
            }

        }catch(Exception e){
            Log.e("act.getAccess", e.toString());
        }

    }

    /*
    *
    *Comprobamos que los campos esten relleno
    */
    private void comprobarDatos(){

        // Empty fields are caught here, so the parseFloat calls below never receive an empty
        // string. Text that is not a number, such as a lone "." or a comma decimal, gets the same
        // alert.
        if (longitud.getText().toString().equalsIgnoreCase("") ||
                peso.getText().toString().equalsIgnoreCase("") ||
                perimetro.getText().toString().equalsIgnoreCase(""))
        {
            //si falla algun campo
            dialogAlerta(getString(R.string.dialog_message), getString(R.string.dialog_title));
        }else {

            try {
                // Checks run in the order length, weight, perimeter. Only the first field out of
                // range is reported and focused. Bounds are inclusive: with the default units, 20
                // and 130 pass but 19.9 fails.
                if(Float.parseFloat(longitud.getText().toString()) < altmin || Float.parseFloat(longitud.getText().toString()) > altmax) {
                    dialogAlerta(getString(R.string.lblvalida)+" "+altmin+" "+getString(R.string.y)+" "+altmax, getString(R.string.mnualt));
                    longitud.requestFocus();
                }else if(Float.parseFloat(peso.getText().toString()) < pesmin  || Float.parseFloat(peso.getText().toString()) > pesmax) {
                    dialogAlerta(getString(R.string.lblvalida)+" "+pesmin+" "+getString(R.string.y)+" "+pesmax, getString(R.string.mnupeso));
                    peso.requestFocus();
                }else if(Float.parseFloat(perimetro.getText().toString()) < permin  || Float.parseFloat(perimetro.getText().toString()) > permax) {
                    dialogAlerta(getString(R.string.lblvalida)+" "+permin+" "+getString(R.string.y)+" "+permax, getString(R.string.mnuperi));
                    perimetro.requestFocus();
                }else {

                // Reached only when all three values lie inside their ranges.
                nuevoRegistro();
                }
            } catch (NumberFormatException e) {
                dialogAlerta(getString(R.string.dialog_message), getString(R.string.dialog_title));
            }
        }
    }

    /*
    *
    *Metodo de muestra de un dialog de alerta con el mensaje y titulo indicados.
    */
    private void dialogAlerta(String msg, String title){

        AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
        dialogo.setMessage(msg).setTitle(title);

        dialogo.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });

        AlertDialog dialog = dialogo.create();
        dialog.show();

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /*
    * Metodo para inicializar
    * el funcionamiento del DatepickerDialog.
    */
    private void inicializarDialog(){


        // The picker opens on today's date in the device's default time zone.
        Calendar newCalendar = new GregorianCalendar();
        int mYear = newCalendar.get(Calendar.YEAR);
        int mMonth = newCalendar.get(Calendar.MONTH);
        int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);

        //listener que recoge la fecha seleccionada
        DatePickerDialog.OnDateSetListener DateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {

                //variables para guardar el mes y el dia seleccionado
                String diahora= "" + (dayOfMonth);
                // DatePicker months are 0-based, hence the +1. Month and day are padded to two
                // digits, so month index 2 and day 5 become "03" and "05".
                String mesPulsa = "" + (monthOfYear+1);
                String sumMesPulsa = ""+(monthOfYear+1);

                //si es un mes menor que 10 le sumamos un 0 para concatenacion
                if((monthOfYear+1)/10 ==0)
                {
                    mesPulsa = "0" +sumMesPulsa;
                }

                //si es un dia menor que 10 le sumamos un 0 para concatenacion
                if ((dayOfMonth)/10 ==0)
                {
                    diahora = "0" + (dayOfMonth);
                }


                // The resulting string is year-month-day. It is shown only if compararFecha
                // accepts it; otherwise the field keeps its previous date.
                fechaSel = year + "-"+ mesPulsa+ "-" + diahora;

                //llamada a metodo de la clase Servicios para realizar la comparacion
                //y mostramos la fecha
                if(servicios.compararFecha(fechaSel))
                {
                    fecha.setText(fechaSel);
                }
                else{
                    dialogAlerta(getString(R.string.lblvalfech), getString(R.string.dialog_title));

                }
            }
        };

        //objeto de datepickerdialog.
        dateDialog= new DatePickerDialog(this,DateListener,mYear, mMonth, mDay);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // The Up arrow only closes this screen without saving.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Limits depend on the "unidmed" and "unidpes" preferences. Any value other than feet or
     * inches falls to the 20–130 / 30–55 branch, and anything but pounds gives 1–30. The ranges
     * roughly match each other: 130 × 0.3937 ≈ 51.2 against the inch maximum of 52.
     */
    private void limitVal()
    {
        if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pies))){
            altmax = 4.5f;
            altmin = 0.5f;
            permax = 2f;
            permin = 1f;
        }else if(sharedPrefs.getString("unidmed", getString(R.string.defmed)).equalsIgnoreCase(getString(R.string.pulgadas))){
            altmax = 52f;
            altmin = 8f;
            permax = 22f;
            permin = 12f;
        }else{
            altmax = 130f;
            altmin = 20f;
            permax = 55f;
            permin = 30f;
        }

        if(sharedPrefs.getString("unidpes", getString(R.string.defpes)).equalsIgnoreCase(getString(R.string.libras))){
            pesmax = 66f;
            pesmin = 2f;
        }else{
            pesmax = 30f;
            pesmin = 1f;
        }
    }

}
