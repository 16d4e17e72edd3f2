package com.tortelio.perfil;

import com.tortelio.services.Services;

/**
 * Perfil de un bebe tal como se guarda en BABY. fecnac es yyyy-MM-dd y sexo "H" o "M".
 */
public class Perfil {

	private String id, nombre, fecnac, sexo;

	public Perfil(String id, String nombre, String fecnac, String sexo) {
		this.id = id;
		this.nombre = nombre;
		this.fecnac = fecnac;
		this.sexo = sexo;
	}

	public String getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public String getFecnac() {
		return fecnac;
	}

	public String getSexo() {
		return sexo;
	}

	/**
	 * Edad en milisegundos desde la fecha de nacimiento hasta ahora.
	 */
	public long getEdad() {
		return System.currentTimeMillis() - new Services().stringToDate(fecnac).getTime();
	}
}
