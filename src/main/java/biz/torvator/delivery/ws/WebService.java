/*
 * Wraps each operation of a SOAP 1.2 delivery service as a static method that builds a ksoap2
 * request, posts it to URL and turns the reply into beans, a count or nothing. Every call follows
 * the same sequence: fill a SoapObject named after the operation, put it in a .NET-style envelope,
 * call the transport with the operation's SOAPAction, then read envelope.getResponse(). Login and
 * the three sync methods pull data down, while the delivery, exception, arrival and photo methods
 * push a delivery's recorded data up. XML parse failures surface as WebServiceException; I/O
 * failures propagate as IOException, except in validarVendedor, which wraps every exception it
 * catches.
 */
package biz.torvator.delivery.ws;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import biz.torvator.delivery.Util;
import biz.torvator.delivery.dao.Configuracion;
import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.MotivoNoEntregaBean;
import biz.torvator.delivery.dao.ResultadoChequeoBean;
import biz.torvator.delivery.dao.VendedorBean;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only constants and static methods, so calls share no state. Each method opens its own
 * HttpTransportSE, and transport.call blocks the calling thread until the service replies.
 */
public class WebService {

    /**
     * Used both for each top-level request and for every nested SoapObject (datosEquipo,
     * datosAdicionales, ArrayOfString), so all elements go out in one namespace.
     */
    public static final String NAMESPACE = "http://tempuri.org/";
	/** The system property delivery.ws.url points the app at another service, such as the stand-in in stubs/. */
	private static final String URL = System.getProperty("delivery.ws.url", "https://webservices.delivery.example/wsPoDr36/ServiceDelivery.asmx");

	/**
	 * Each operation has two separate values, the request element name and the SOAPAction header,
	 * and they don't always match (validarUsuario2 versus validarUsuario). Changing one does not
	 * change the other.
	 */
	private static final String METHOD_NAME_VALIDAR_USUARIO = "validarUsuario2";
    private static final String SOAP_ACTION_VALIDAR_USUARIO = "http://tempuri.org/validarUsuario";

    private static final String METHOD_NAME_SINCRONIZAR_MOTIVOS_NO_ENTREGA = "sincronizarMotivoNoEntrega";
    private static final String SOAP_ACTION_SINCRONIZAR_MOTIVOS_NO_ENTREGA = "http://tempuri.org/sincronizarMotivoNoEntrega";

    private static final String METHOD_NAME_SINCRONIZAR_RESULTADOS_CHEQUEO = "sincronizarResultadoChequeo";
    private static final String SOAP_ACTION_SINCRONIZAR_RESULTADOS_CHEQUEO = "http://tempuri.org/sincronizarResultadoChequeo";

    private static final String METHOD_NAME_REGISTRAR_ENTREGA = "registrarEntrega2";
    private static final String SOAP_ACTION_REGISTRAR_ENTREGA = "http://tempuri.org/registrarEntrega";

    private static final String METHOD_NAME_REGISTRAR_FOTO = "registrarFoto";
    private static final String SOAP_ACTION_REGISTRAR_FOTO = "http://tempuri.org/registrarFoto";

    private static final String METHOD_NAME_REGISTRAR_ARRIBO = "registrarArribo";
    private static final String SOAP_ACTION_REGISTRAR_ARRIBO = "http://tempuri.org/registrarArribo";

    private static final String METHOD_NAME_REGISTRAR_EXCEPCION = "registrarExcepcion2";
    private static final String SOAP_ACTION_REGISTRAR_EXCEPCION = "http://tempuri.org/registrarExcepcion";

    private static final String METHOD_NAME_SINCRONIZAR_ENTREGAS = "sincronizarEntregasXYv2";
    private static final String SOAP_ACTION_SINCRONIZAR_ENTREGAS = "http://tempuri.org/sincronizarEntregasXYv2";




	/**
	 * Logs a user in and returns a VendedorBean that holds the credentials passed in, the fields
	 * loaded from the reply and the reply's configuracion stored as a JSON string. Device data
	 * goes along as datosEquipo.
	 */
	public static VendedorBean validarVendedor(String codUsuario, String password, String nroTelefono, ArrayList<String[]> datosEquipo) throws WebServiceException {

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_VALIDAR_USUARIO);
		request.addProperty("nombreUsuario", codUsuario);
		request.addProperty("contrasena", password);
		request.addProperty("nroTelefono", nroTelefono);
		// Each datosEquipo entry becomes one ArrayOfString with two string children, taken from
		// elements 0 and 1. Any further elements are ignored, and a shorter array throws
		// ArrayIndexOutOfBoundsException before the request is sent.
		SoapObject objDatosEquipo = new SoapObject(NAMESPACE, "datosEquipo");
		for (String[] datoEquipo : datosEquipo) {
			SoapObject s = new SoapObject(NAMESPACE, "ArrayOfString");
			s.addProperty("string", datoEquipo[0]);
			s.addProperty("string", datoEquipo[1]);
			objDatosEquipo.addSoapObject(s);
		}
		request.addSoapObject(objDatosEquipo);
 


        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		// The dotNet flag switches ksoap2 to the serialization style that ASP.NET services expect;
		// every method in this class sets it.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		final HttpTransportSE transport = new HttpTransportSE(URL);
        // Without debug, ksoap2 leaves requestDump and responseDump empty, and the logs below
        // would show nothing useful.
        transport.debug=true;
		try {
			transport.call(SOAP_ACTION_VALIDAR_USUARIO, envelope);
            Log.i("info","apptomapedido-response: " + transport.responseDump);

			SoapObject response = (SoapObject) envelope.getResponse();

			VendedorBean vendedorBean = new VendedorBean(codUsuario, password);
			vendedorBean.loadFromSoap(response);
            // The service signals bad credentials with codigo "-1", and that check runs before
            // configuracion is read. Rejected logins never touch that property.
            if (vendedorBean.codigo.compareTo("-1")==0) {
                throw new WebServiceException("El usuario o el password son inválidos");
            }
            // The configuracion child is read from the raw response, not from the bean, and is
            // then flattened to JSON with Gson. Whatever fields Configuracion serializes become
            // the stored string.
            SoapObject soapConfiguracion = (SoapObject) response.getProperty("configuracion");
            Configuracion configuracion = new Configuracion();
            configuracion.loadFromSoap(soapConfiguracion);
            vendedorBean.configuracionJson = new Gson().toJson(configuracion);

            return vendedorBean;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new WebServiceException(e.getMessage());
        }

		catch (Exception ex) {
			// This also catches the WebServiceException thrown for codigo "-1" and any
			// ClassCastException or I/O error, and it rethrows them all as a new
			// WebServiceException with the same message. Callers see a single exception type from
			// this method.
			ex.printStackTrace();
            throw new WebServiceException(ex.getMessage());
		}


	}


    /**
     * Sends an arrival event with position and phone number. Only XML parse errors are wrapped;
     * network failures and SOAP faults leave as IOException.
     */
    public static void registrarArribo(String codUsuario, String carga, String fecha, String latitud, String longitud, String nroTelefono)
            throws IOException, WebServiceException {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_REGISTRAR_ARRIBO);
        request.addProperty("codUsuario", codUsuario);
        // Surrounding whitespace is removed from carga before sending; a carga of "  A12 " is sent
        // as "A12". The other values go out unchanged.
        request.addProperty("carga", carga.trim());
        request.addProperty("fecha", fecha);
        request.addProperty("latitud", latitud);
        request.addProperty("longitud", longitud);
        request.addProperty("nroTelefono", nroTelefono);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug=true;
        try {
            transport.call(SOAP_ACTION_REGISTRAR_ARRIBO, envelope);
            Log.i("info","apptomapedido-request: "+transport.requestDump);
            Log.i("info","apptomapedido-response: " + transport.responseDump);

            SoapObject response = (SoapObject) envelope.getResponse();
            Log.i("info","prueba: "+request.toString());

        } catch (XmlPullParserException e) {
            throw new WebServiceException(e.getMessage());
        }
    }

    /**
     * Downloads the user's deliveries and hands the whole reply to
     * entregaDataSource.guardarEntregasWS, which both stores them and supplies the count returned
     * here. Debug is off, so no dumps are available for this call.
     */
    public static int sincronizarEntregas(EntregaDataSource entregaDataSource, String codUsuario) throws WebServiceException, IOException {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SINCRONIZAR_ENTREGAS);
        request.addProperty("codUsuario", codUsuario);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        try {
            transport.call(SOAP_ACTION_SINCRONIZAR_ENTREGAS, envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            int cantidadEntregas = entregaDataSource.guardarEntregasWS(response);
            Log.i("info","appdelivery cantidad de entregas: "+cantidadEntregas);
            return cantidadEntregas;
        } catch (XmlPullParserException e) {
            throw new WebServiceException(e.getMessage());
        }
    }


    /**
     * Downloads the non-delivery reasons. The list has one bean per child of the reply, in reply
     * order, and an empty reply gives an empty list.
     */
    public static ArrayList<MotivoNoEntregaBean> sincronizarMotivosNoEntrega(String codigoUsuario) throws WebServiceException, IOException {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SINCRONIZAR_MOTIVOS_NO_ENTREGA);
        request.addProperty("codUsuario", codigoUsuario);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        try {
            transport.call(SOAP_ACTION_SINCRONIZAR_MOTIVOS_NO_ENTREGA, envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            ArrayList<MotivoNoEntregaBean> motivosNoEntrega = new ArrayList<MotivoNoEntregaBean>();

            for (int i = 0; i < response.getPropertyCount(); i++) {
                // Each child must itself be a complex element; a plain primitive child would make
                // this cast throw ClassCastException, which this method does not catch.
                SoapObject soapMotivo = (SoapObject) response.getProperty(i);
                MotivoNoEntregaBean motivoNoEntregaBean = new MotivoNoEntregaBean();
                motivoNoEntregaBean.loadFromSoap(soapMotivo);
                motivosNoEntrega.add(motivoNoEntregaBean);
            }

            return motivosNoEntrega;
        } catch (XmlPullParserException e) {
            throw new WebServiceException(e.getMessage());
        }

    }

    /**
     * Same pattern as sincronizarMotivosNoEntrega, but each child is loaded into a
     * ResultadoChequeoBean; an empty reply yields an empty list.
     */
    public static ArrayList<ResultadoChequeoBean> sincronizarResultadosChequeo(String codUsuario) throws WebServiceException, IOException {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SINCRONIZAR_RESULTADOS_CHEQUEO);
        request.addProperty("codUsuario", codUsuario);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        try {
            transport.call(SOAP_ACTION_SINCRONIZAR_RESULTADOS_CHEQUEO, envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            ArrayList<ResultadoChequeoBean> resultadosChequeo = new ArrayList<ResultadoChequeoBean>();

            for (int i = 0; i < response.getPropertyCount(); i++) {
                SoapObject soapResultado = (SoapObject) response.getProperty(i);
                ResultadoChequeoBean resultadoChequeoBean = new ResultadoChequeoBean();
                resultadoChequeoBean.loadFromSoap(soapResultado);
                resultadosChequeo.add(resultadoChequeoBean);
            }

            return resultadosChequeo;
        } catch (XmlPullParserException e) {
            throw new WebServiceException(e.getMessage());
        }

    }

    /**
     * Uploads a completed delivery. The request holds the order identifiers and position, the
     * extra data pairs, the device data, the door flag, the check result, the reniec_* fields and
     * GPS precision and time, all taken from the bean.
     */
    public static void enviarEntrega(EntregaBean entrega, String nroTelefono, ArrayList<String[]> datosEquipo) throws WebServiceException, IOException {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_REGISTRAR_ENTREGA);
        request.addProperty("codUsuario", entrega.cod_usuario);
        request.addProperty("vCia", entrega.compania);
        request.addProperty("vCtr", entrega.tipo);
        request.addProperty("nro_pedido", entrega.nro_pedido);
        request.addProperty("fecha", entrega.fecha_actualizacion);
        request.addProperty("latitud", entrega.latitud);
        request.addProperty("longitud", entrega.longitud);

        SoapObject datosAdicionales = new SoapObject(NAMESPACE, "datosAdicionales");

        // Gson deserializa cada par [clave, valor] como ArrayList
        Gson gson = new Gson();
        // datos_adicionales is expected to be a JSON array of two-item arrays; for
        // [["color","rojo"]], one ArrayOfString with "color" and "rojo" is added. Items past the
        // second in each pair are ignored.
        ArrayList<ArrayList> _datosAdicionales = gson.fromJson(entrega.datos_adicionales, ArrayList.class);
        for (ArrayList datoAdicional : _datosAdicionales) {
            SoapObject s = new SoapObject(NAMESPACE, "ArrayOfString");
            s.addProperty("string", datoAdicional.get(0));
            s.addProperty("string", datoAdicional.get(1));
            datosAdicionales.addSoapObject(s);
        }

        request.addSoapObject(datosAdicionales);
        request.addProperty("nroTelefono", nroTelefono);
		SoapObject objDatosEquipo = new SoapObject(NAMESPACE, "datosEquipo");
		for (String[] datoEquipo : datosEquipo) {
			SoapObject s = new SoapObject(NAMESPACE, "ArrayOfString");
			s.addProperty("string", datoEquipo[0]);
			s.addProperty("string", datoEquipo[1]);
			objDatosEquipo.addSoapObject(s);
		}
		request.addSoapObject(objDatosEquipo);
        request.addProperty("en_Puerta", entrega.estoy_en_puerta);
        // The E prefix marks this as a delivery; enviarExcepcion uses X and enviarFotos picks
        // between them. With fecha_actualizacion "1700" the id is "E1700", so photos can be
        // matched to their delivery only if that field is the same as when the delivery was sent.
        request.addProperty("idPedidoAndroid", "E"+entrega.fecha_actualizacion);
        request.addProperty("resultado_codChequeo", entrega.resultado_codChequeo);
        request.addProperty("reniec_codigo_transaccion", entrega.reniec_codigo_transaccion);
        request.addProperty("reniec_dni", entrega.reniec_dni);
        request.addProperty("reniec_nombres", entrega.reniec_nombres);
        request.addProperty("reniec_apellido1", entrega.reniec_apellido1);
        request.addProperty("reniec_apellido2", entrega.reniec_apellido2);
        request.addProperty("reniec_dniFechaCaducidad", entrega.reniec_dniFechaCaducidad);
        request.addProperty("reniec_restriccion", entrega.reniec_restriccion);
        request.addProperty("reniec_fechaHora", entrega.reniec_fechaHora);
        // An empty reniec_intentos is sent as "0"; any other value is sent as it is.
        request.addProperty("reniec_intentos", (entrega.reniec_intentos.length() == 0) ? "0" : entrega.reniec_intentos);
        request.addProperty("bio_mensaje_error", entrega.biometrico_mensaje_error);
        request.addProperty("precision_gps", entrega.precision_posicion);
		request.addProperty("fecha_posicion_gps", entrega.fecha_posicion);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug=true;
        try {
            transport.call(SOAP_ACTION_REGISTRAR_ENTREGA, envelope);
            Log.i("info","apptomapedido-request: "+request.getName());
            Log.i("info","apptomapedido-response: " + transport.responseDump);

            // The value is discarded, but ksoap2's getResponse throws SoapFault, an IOException,
            // when the reply is a fault, so a server-side rejection still reaches the caller as an
            // exception.
            envelope.getResponse();

        } catch (XmlPullParserException e) {
            throw new WebServiceException(e.getMessage());
        }
    }

    /**
     * Uploads a failed delivery. It reuses enviarEntrega's layout, adds codMotivoNoEntrega and
     * uses the X id prefix. Of the reniec_* fields it sends only reniec_intentos, and it sends no
     * bio_mensaje_error.
     */
    public static void enviarExcepcion(EntregaBean entrega, String nroTelefono, ArrayList<String[]> datosEquipo) throws WebServiceException, IOException {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_REGISTRAR_EXCEPCION);
        request.addProperty("codUsuario", entrega.cod_usuario);
        request.addProperty("vCia", entrega.compania);
        request.addProperty("vCtr", entrega.tipo);
        request.addProperty("nro_pedido", entrega.nro_pedido);
        request.addProperty("fecha", entrega.fecha_actualizacion);
        request.addProperty("latitud", entrega.latitud);
        request.addProperty("longitud", entrega.longitud);
        // The reason code goes right after the position fields, before datosAdicionales, so the
        // element order differs from registrarEntrega2.
        request.addProperty("codMotivoNoEntrega", entrega.motivo_no_entrega);

        SoapObject datosAdicionales = new SoapObject(NAMESPACE, "datosAdicionales");

        // Gson deserializa cada par [clave, valor] como ArrayList
        Gson gson = new Gson();
        ArrayList<ArrayList> _datosAdicionales = gson.fromJson(entrega.datos_adicionales, ArrayList.class);
        for (ArrayList datoAdicional : _datosAdicionales) {
            SoapObject s = new SoapObject(NAMESPACE, "ArrayOfString");
            s.addProperty("string", datoAdicional.get(0));
            s.addProperty("string", datoAdicional.get(1));
            datosAdicionales.addSoapObject(s);
        }

        request.addSoapObject(datosAdicionales);
        request.addProperty("nroTelefono", nroTelefono);
		SoapObject objDatosEquipo = new SoapObject(NAMESPACE, "datosEquipo");
		for (String[] datoEquipo : datosEquipo) {
			SoapObject s = new SoapObject(NAMESPACE, "ArrayOfString");
			s.addProperty("string", datoEquipo[0]);
			s.addProperty("string", datoEquipo[1]);
			objDatosEquipo.addSoapObject(s);
		}
		request.addSoapObject(objDatosEquipo);
        request.addProperty("en_Puerta", entrega.estoy_en_puerta);
        // The X prefix pairs with enviarFotos, which also uses X whenever motivo_no_entrega is
        // non-empty. That lets the service link photos to this exception rather than to a
        // delivery.
        request.addProperty("idPedidoAndroid", "X"+entrega.fecha_actualizacion);
        request.addProperty("resultado_codChequeo", entrega.resultado_codChequeo);
        request.addProperty("reniec_intentos", (entrega.reniec_intentos.length() == 0) ? "0" : entrega.reniec_intentos);
		request.addProperty("precision_gps", entrega.precision_posicion);
		request.addProperty("fecha_posicion_gps", entrega.fecha_posicion);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug=true;
        try {
            transport.call(SOAP_ACTION_REGISTRAR_EXCEPCION, envelope);
            Log.i("info","apptomapedido-request: "+request.getName());
            Log.i("info","apptomapedido-response: "+transport.responseDump);

            envelope.getResponse();

        } catch (XmlPullParserException e) {
            throw new WebServiceException(e.getMessage());
        }
    }

    /**
     * Sends each photo of a delivery as its own registrarFoto call. An empty ruta_fotos sends
     * nothing. A failure on one photo stops the loop, and photos already sent stay sent.
     */
    public static void enviarFotos(EntregaBean entregaBean) throws WebServiceException, IOException {

        if (entregaBean.ruta_fotos.length() > 0) {
			// Paths are joined with "|", which split takes as a regex, hence the escape.
			// "a.jpg|b.jpg" gives two requests, with nro_orden "1" and "2".
			String[] rutas_fotos = entregaBean.ruta_fotos.split("\\|");
			for (int i = 0; i < rutas_fotos.length; i++) {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_REGISTRAR_FOTO);
                request.addProperty("codUsuario", entregaBean.cod_usuario);
                request.addProperty("vCia", entregaBean.compania);
                request.addProperty("ctr_pedido", entregaBean.tipo);
                request.addProperty("nro_pedido", entregaBean.nro_pedido);
                request.addProperty("nro_orden", "" + (i + 1));

				// Each stored path is parsed as a Uri and only its path part is passed on, with
				// 600 and 800 as the size limits for Util.resizeBitMapImage.
				Bitmap bmp = Util.resizeBitMapImage(Uri.parse(rutas_fotos[i]).getPath(), 600, 800);
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				// JPEG at quality 80 trades size for detail before Base64. Base64.DEFAULT inserts
				// line breaks, which the service must accept.
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
				final byte[] byteArray = output.toByteArray();
				request.addProperty("imageBase64", Base64.encodeToString(byteArray, Base64.DEFAULT));//El parámetro se llama imageBase64

                // The id prefix follows the same rule as the upload methods: X when a non-delivery
                // reason is set, E otherwise. A null or empty motivo_no_entrega counts as a
                // delivery.
                if (entregaBean.motivo_no_entrega != null && entregaBean.motivo_no_entrega.length() > 0) {
                    request.addProperty("idPedidoAndroid", "X"+entregaBean.fecha_actualizacion);
                } else {
                    request.addProperty("idPedidoAndroid", "E"+entregaBean.fecha_actualizacion);
                }
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.debug=true;
                try {
                    transport.call(SOAP_ACTION_REGISTRAR_FOTO, envelope);
                    Log.i("info","apptomapedido-request: "+request.getName());
                    Log.i("info","apptomapedido-response: " + transport.responseDump);

                    envelope.getResponse();

                } catch (XmlPullParserException e) {
                    throw new WebServiceException(e.getMessage());
                }
            }
        }
    }

}
