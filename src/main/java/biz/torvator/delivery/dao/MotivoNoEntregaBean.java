/*
 * Holds one reason code and name read from a SOAP object; es_biometrico falls back to "N" when
 * absent, and toString returns nombre.
 */
package biz.torvator.delivery.dao;

import org.ksoap2.serialization.SoapObject;

public class MotivoNoEntregaBean {

	public String codigo;
	public String nombre;
	public String es_biometrico;

	public void loadFromSoap(SoapObject so) {
		codigo = so.getPropertyAsString("codigo");
		nombre = so.getPropertyAsString("nombre");
		es_biometrico = so.getPropertySafelyAsString("es_biometrico", "N");

	}

	@Override
	public String toString() {
		return nombre;
	}
}
