/*
 * Holds one measurement record: record and baby ids, a date string, and boxed length, weight and
 * perimeter values. From the stored values it derives a body mass index and imperial conversions,
 * treating length and perimeter as centimetres and weight as kilograms.
 */
package com.tortelio.registros;

import com.tortelio.services.Constants;

public class Registro implements Constants {


    public String id,idbaby, fecha;
    /**
     * These are boxed Floats, so any getter that does arithmetic on a null field throws
     * NullPointerException when it unboxes.
     */
    Float longitud, peso, perimetro;


    //constructor
    public Registro(String id,String idbaby, String fecha, Float longitud, Float peso,  Float perimetro) {
		
		this.id = id;
        this.idbaby = idbaby;
        this.fecha = fecha;
        this.longitud = longitud;
        this.peso = peso;
        this.perimetro = perimetro;

	}

	/*
     * Calcula el indice de masa corporal: peso / (longitud en m)^2
     *
     */
    public float getIMC(){

        // Example: longitud 75 becomes 0.75 m, and peso 9 gives 9 / 0.5625 = 16.0. A zero length
        // makes the float division return Infinity, or NaN when peso is also zero.
        float metros=longitud/100;

        return peso/(metros*metros);
    }

    //metodos get y set
    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdbaby() {
        return idbaby;
    }

    public void setIdbaby(String idbaby) {
        this.idbaby = idbaby;
    }

    public Float getLongitud() {
        return longitud;
    }

    /*
    Convierte los cm a pies
     */
    public Float getPies(){
        //1 m = 3.2808 pies
        return longitud* 0.032808f;
    }

    /*
    Convierte los cm a in
     */
    public Float getPerPulg(){

        //1 cm = 0.3937 in
        return perimetro*0.3937f;
    }

    /**
     * Uses the same centimetre-to-feet factor as getPies, so 50 cm gives 1.6404 ft.
     */
    public Float getPerPies(){
        //1 m = 3.2808 pies
        return perimetro* 0.032808f;
    }


    public Float getPulgadas(){
        //1 cm = 0.3937 in
        return longitud*0.3937f;
    }

    /**
     * Example: 10 kg gives 22.046 lb.
     */
    public Float getLibras(){
        //1Kg = 2.2046 libras
        return peso*2.2046f;
    }

    public void setLongitud(Float longitud) {
        this.longitud = longitud;
    }

    public Float getPeso() {
        return peso;
    }

    public void setPeso(Float peso) {
        this.peso = peso;
    }

    public Float getPerimetro() {
        return perimetro;
    }

    public void setPerimetro(Float perimetro) {
        this.perimetro = perimetro;
    }


}
