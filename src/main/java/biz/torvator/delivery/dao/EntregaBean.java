/*
 * Carries one delivery order between the local table, the screens and the SOAP service, and is
 * Serializable. The later fields default to empty or "N", so beans built in code have no null
 * there. Beans read from the database take whatever the columns hold. borrarFotos removes the
 * photo files listed in ruta_fotos, and isDestinoPosicionValida checks that a destination was
 * given.
 */
package biz.torvator.delivery.dao;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class EntregaBean implements Serializable {
    public String compania;
    public String tipo;
    public String orden;
    public String recojo;
    public String otros;
    public String nro_pedido;
    public String cliente;
    public String direccion;
    public String paquetes;
    public String carga;
    public String zona;
    public String latitud;
    public String longitud;
    public String fecha_actualizacion;
    public String ruta_fotos;
    public String datos_adicionales;
    public String motivo_no_entrega;
    public String cod_usuario = "";
    public String destino_latitud = "";
    public String destino_longitud = "";
    public String estoy_en_puerta = "0";
    public String contacto = "";
    public String chequeo_habilitar = "N";
    public String chequeo_obligatorio = "N";
    public String biometrica_habilitar = "N";
    public String biometrica_obligatorio = "N";
    public String seleccion_grupal = "N";
    public String resultado_codChequeo = "";
    public String reniec_codigo_transaccion = "";
    public String reniec_dni = "";
    public String reniec_nombres = "";
    public String reniec_apellido1 = "";
    public String reniec_apellido2 = "";
    public String reniec_dniFechaCaducidad = "";
    public String reniec_restriccion = "";
    public String reniec_fechaHora = "";
    public String reniec_intentos = "";
    public String biometrico_mensaje_error="";
    public String precision_posicion = "";
    public String fecha_posicion = "";

    /**
     * Delivery outcome values for estado. The second pair below belongs to estado_envio and reuses
     * 0 and 1, so the two sets must not be mixed.
     */
    public static final int ESTADO_INICIAL = 0;
    public static final int ESTADO_RECHAZADO = 1;
    public static final int ESTADO_ENTREGADO = 2;
    public static final int ESTADO_NO_ENVIADO = 0;
    public static final int ESTADO_ENVIADO = 1;

    public int estado = ESTADO_INICIAL;
    public int estado_envio = ESTADO_NO_ENVIADO;

    public void borrarFotos() {
        if (this.ruta_fotos != null) {
            String[] rutas = this.ruta_fotos.split("\\|");
            for (int i = 0; i < rutas.length; i++) {
                Uri imageUri = Uri.parse(rutas[i]);
                File file = new File(imageUri.getPath());
                file.delete();
            }
        }
    }

    /**
     * True only when both destination coordinates are non-empty and not exactly "0"; "0.0" still
     * counts as valid because the comparison is textual.
     */
    public boolean isDestinoPosicionValida() {
        boolean retorno = (this.destino_latitud.length() > 0 && this.destino_latitud.compareTo("0") != 0);
        retorno = retorno && (this.destino_longitud.length() > 0 && this.destino_longitud.compareTo("0") != 0);
        return retorno;
    }

}
