/*
 * Holds the app configuration sent by a SOAP service and fills itself from the reply in
 * loadFromSoap. Labels and photo counts are copied as given. The send mode and the retry value
 * fall back to defaults when they are missing or unreadable. The two additional-data lists and the
 * company list are rebuilt from nested SOAP children, so each load replaces them.
 */
package biz.torvator.delivery.dao;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class Configuracion {

    /**
     * Values for modoEnvio; periodic sending is the default.
     */
    public static final int MODO_ENVIO_PERIODICO = 1;
    public static final int MODO_ENVIO_INMEDIATO = 0;

    public String labelEntregaNroPedido;
    public String labelEntregaNombreCliente;
    public String labelEntregaDireccion;
    public String labelEntregaNroPaquetes;

    public int nroFotosEntrega = 0;
    public int nroFotosExcepcion = 0;
    public int fotosEntregaObligatorio = 0;
    public int fotosExcepcionObligatorio = 0;
    public boolean statusArribo = false;
    public ArrayList<CompaniaBean> companias;
    public ArrayList<DatoAdicional> datosAdicionalesEntrega;
    public ArrayList<DatoAdicional> datosAdicionalesExcepcion;
    public int modoEnvio = MODO_ENVIO_PERIODICO;
    /**
     * Retry value for sending; loadFromSoap forces it back to 30 whenever the parsed value is zero
     * or negative.
     */
    public int reintentoEnvio = 30;
    public String mensajeNoAppBiometrica;
    public String paqueteAppBiometrica;
    public String codigoExcepcionBiometrica;

    public void loadFromSoap(SoapObject configuracion) {
        this.labelEntregaNroPedido = configuracion.getPropertyAsString("labelEntregaNroPedido");
        this.labelEntregaNombreCliente = configuracion.getPropertyAsString("labelEntregaNombreCliente");
        this.labelEntregaDireccion = configuracion.getPropertyAsString("labelEntregaDireccion");
        this.labelEntregaNroPaquetes = configuracion.getPropertyAsString("labelEntregaNroPaquetes");
        // Integer.parseInt throws NumberFormatException on any non-numeric value here, which
        // aborts the rest of the load.
        this.nroFotosEntrega = Integer.parseInt(configuracion.getPropertyAsString("nroFotosEntrega"));
        this.nroFotosExcepcion = Integer.parseInt(configuracion.getPropertyAsString("nroFotosExcepcion"));
        this.fotosEntregaObligatorio = Integer.parseInt(configuracion.getPropertyAsString("fotosEntregaObligatorio"));
        this.fotosExcepcionObligatorio = Integer.parseInt(configuracion.getPropertyAsString("fotosExcepcionObligatorio"));
        // Only an exact upper-case "S" enables arrival status; "s" or "SI" give false.
        this.statusArribo = configuracion.getPropertyAsString("statusArribo").compareTo("S") == 0;
        // Any exception here, such as a non-numeric value, is swallowed, and the field keeps what
        // it held before, which is 1 on a new object.
        try {
            this.modoEnvio = Integer.parseInt(configuracion.getPropertyAsString("modoEnvio"));
        } catch (Exception ex) {
        }

        try {
            this.reintentoEnvio = Integer.parseInt(configuracion.getPropertyAsString("reintentoEnvio"));
        } catch (Exception ex) {
        }

        // Example: "0" or "-5" become 30, while "45" stays 45.
        if (this.reintentoEnvio <= 0) {
            this.reintentoEnvio = 30;
        }

        this.datosAdicionalesEntrega = cargarDatosAdicionales((SoapObject) configuracion.getProperty("datosAdicionalesEntrega"));
        this.datosAdicionalesExcepcion = cargarDatosAdicionales((SoapObject) configuracion.getProperty("datosAdicionalesExcepcion"));

        this.companias = new ArrayList<>();
        SoapObject companias = (SoapObject) configuracion.getProperty("companias");
        // Each company child is read by position: property 0 is the code, property 1 is the name.
        for (int k = 0; k < companias.getPropertyCount(); k++) {
            SoapObject compania = (SoapObject) companias.getProperty(k);
            CompaniaBean companiaBean = new CompaniaBean();
            companiaBean.codigo = compania.getPropertyAsString(0);
            companiaBean.nombre = compania.getPropertyAsString(1);
            this.companias.add(companiaBean);
        }

        // getPropertySafelyAsString returns the given fallback when the reply lacks the property,
        // so a message and a package name are always set.
        this.mensajeNoAppBiometrica = configuracion.getPropertySafelyAsString("mensajeNoAppBiometrica", "La aplicación de verificación biométrica no fue encontrada ¿Desea descargarla?");
        this.paqueteAppBiometrica = configuracion.getPropertySafelyAsString("paqueteAppBiometrica", "insolutions.veridium.fingers");
        this.codigoExcepcionBiometrica = configuracion.getPropertySafelyAsString("codigoExcepcionBiometrica");
    }

    /**
     * Each child is one additional-data definition, for deliveries or for exceptions.
     */
    private static ArrayList<DatoAdicional> cargarDatosAdicionales(SoapObject datosAdicionales) {
        // Always returns a list, empty when the parent has no children; each child must itself be
        // a SoapObject or the cast throws.
        ArrayList<DatoAdicional> lista = new ArrayList<>();
        for (int j = 0; j < datosAdicionales.getPropertyCount(); j++) {
            DatoAdicional datoAdicional = new DatoAdicional();
            datoAdicional.loadFromSoap((SoapObject) datosAdicionales.getProperty(j));
            lista.add(datoAdicional);
        }
        return lista;
    }
}
