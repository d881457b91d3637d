/*
 * Describes one extra field that the configuration asks the user to fill. It is read from a SOAP
 * child and has an optional list of key/value choices.
 */
package biz.torvator.delivery.dao;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class DatoAdicional {

    /**
     * Inner, not static, so each choice is created through an enclosing DatoAdicional; toString
     * yields the shown value, not the key.
     */
    public class ListaClaveValor {
        public String clave;
        public String valor;

        @Override
        public String toString() {
            return this.valor;
        }

    }

    public int orden;
    public String codigo;
    public String label;
    public String tipoDato;
    public String longitud;
    public int obligatorio;
    public ArrayList<ListaClaveValor> valores;

    public void loadFromSoap(SoapObject datoAdicional) {
        this.orden = Integer.parseInt(datoAdicional.getPropertyAsString("orden"));
        this.codigo = datoAdicional.getPropertyAsString("codigo");
        this.label = datoAdicional.getPropertyAsString("label");
        this.tipoDato = datoAdicional.getPropertyAsString("tipoDato");
        this.longitud = datoAdicional.getPropertyAsString("longitud");
        // orden and obligatorio must be numeric, or parseInt throws and the load stops.
        this.obligatorio = Integer.parseInt(datoAdicional.getPropertyAsString("obligatorio"));
        // valores is reset on every load and stays empty when the reply has no valores property.
        this.valores = new ArrayList<>();
        if (datoAdicional.hasProperty("valores")) {
            SoapObject lista = (SoapObject) datoAdicional.getProperty("valores");
            for (int i = 0; i < lista.getPropertyCount(); i++) {
                SoapObject clavevalor = (SoapObject) lista.getProperty(i);
                ListaClaveValor clv = new ListaClaveValor();
                // Each pair is read by position: 0 is the key, 1 is the shown value.
                clv.clave = clavevalor.getPropertyAsString(0);
                clv.valor = clavevalor.getPropertyAsString(1);
                this.valores.add(clv);
            }
        }
    }

}
