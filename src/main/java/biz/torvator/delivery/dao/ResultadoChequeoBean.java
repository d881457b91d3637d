/*
 * Holds one check result as a code and name pair, filled directly or from a SOAP response.
 */
package biz.torvator.delivery.dao;

import org.ksoap2.serialization.SoapObject;

public class ResultadoChequeoBean {

	public String codigo;
	public String nombre;
	
	public ResultadoChequeoBean(String codigo, String nombre) {
		this.codigo = codigo;
		this.nombre = nombre;
	}
	
	public ResultadoChequeoBean() {
	}
	
	/**
	 * Returns only the name, so that is the text shown wherever the bean is turned into a string.
	 */
	@Override 
	public String toString() {
		return nombre;
	}
	
	public void loadFromSoap(SoapObject soapObject)
	{		
		this.codigo = soapObject.getPropertyAsString("codigo");
		this.nombre = soapObject.getPropertyAsString("nombre");		
	}
}
