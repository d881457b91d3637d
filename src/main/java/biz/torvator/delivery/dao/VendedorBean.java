/*
 * Holds a seller's credentials, identity and numeric settings, filled from the constructor, a SOAP
 * response or VendedorDataSource.
 */
package biz.torvator.delivery.dao;

import org.ksoap2.serialization.SoapObject;

public class VendedorBean {

	public String usuario;
	public String clave;
	public String codigo;
	public String nombre;	
	public String login;
	public int reniec_intentos_maximos;
	public int precision_gps;
	public int tiempo_expiracion_gps;
	public String configuracionJson;
	
	public VendedorBean() {
		
	}
		
	public VendedorBean(String usuario, String clave) {		
		this.usuario = usuario;
		this.clave = clave;
	}
	
	@Override 
	public String toString() {
		return nombre;
	}
	
	/**
	 * Reads codigo and nombre as required properties and the rest with fallbacks: a missing
	 * reniec_intentos_maximos, precision_gps or tiempo_expiracion_gps becomes 0, 200 or 5. A value
	 * that is present but not numeric makes Integer.parseInt throw NumberFormatException. usuario,
	 * clave and configuracionJson are left unchanged.
	 */
	public void loadFromSoap(SoapObject soapObject)
	{		
		this.codigo = soapObject.getPropertyAsString("codigo");
		this.nombre = soapObject.getPropertyAsString("nombre");
		this.login = soapObject.getPropertySafelyAsString("login");
		
		this.reniec_intentos_maximos = Integer.parseInt( soapObject.getPropertySafelyAsString("reniec_intentos_maximos", "0") );
		this.precision_gps = Integer.parseInt( soapObject.getPropertySafelyAsString("precision_gps", "200") );
		this.tiempo_expiracion_gps = Integer.parseInt( soapObject.getPropertySafelyAsString("tiempo_expiracion_gps", "5") );
	}	
}
