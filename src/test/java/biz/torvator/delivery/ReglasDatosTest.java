/*
 * Checks the rules under the screens without launching any activity. It covers how the beans and
 * Configuracion fill themselves from ksoap2 SoapObjects and which defaults they fall back on. It
 * also covers how EntregaDataSource turns the service's order flags into stored states and list
 * filters, and what the event and arrival DAOs keep or remove. Answers are built by hand with so,
 * configuracion and pedido. Each data source is opened before use and closed after, against the
 * app context from Dispositivo.app().
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.torvator.delivery.dao.ArriboBean;
import biz.torvator.delivery.dao.ArriboDataSource;
import biz.torvator.delivery.dao.Configuracion;
import biz.torvator.delivery.dao.DatoAdicional;
import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.EntregaHelper;
import biz.torvator.delivery.dao.MotivoNoEntregaBean;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.dao.ResultadoChequeoBean;
import biz.torvator.delivery.dao.VendedorBean;
import biz.torvator.delivery.stub.Dispositivo;
import biz.torvator.delivery.stub.ServicioDeliveryStub;
import biz.torvator.delivery.ws.WebService;
import biz.torvator.delivery.ws.WebServiceException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RobolectricTestRunner;

/** The rules the service jobs rest on: reading SOAP answers, the order states, the DAOs, WebService's errors. */
@RunWith(RobolectricTestRunner.class)
public class ReglasDatosTest {

    /**
     * Turns name/value pairs into SoapPrimitive properties in the given order; for example,
     * so("codigo", "U9", "nombre", "N") has two properties. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException at pares[i + 1].
     */
    private static SoapObject so(String... pares) {
        SoapObject o = new SoapObject("", "x");
        for (int i = 0; i < pares.length; i += 2) o.addProperty(pares[i], new SoapPrimitive("", pares[i], pares[i + 1]));
        return o;
    }

    /**
     * Builds the eight base label and photo fields, then the caller's extra pairs, then two empty
     * datosAdicionales lists and one compania (01, UNO). Each test therefore spells out only the
     * fields it varies.
     */
    private static SoapObject configuracion(String... extra) {
        SoapObject c = so("labelEntregaNroPedido", "P", "labelEntregaNombreCliente", "C", "labelEntregaDireccion", "D",
                "labelEntregaNroPaquetes", "N", "nroFotosEntrega", "2", "nroFotosExcepcion", "1",
                "fotosEntregaObligatorio", "1", "fotosExcepcionObligatorio", "0");
        for (int i = 0; i < extra.length; i += 2) c.addProperty(extra[i], new SoapPrimitive("", extra[i], extra[i + 1]));
        c.addProperty("datosAdicionalesEntrega", new SoapObject("", "datosAdicionalesEntrega"));
        c.addProperty("datosAdicionalesExcepcion", new SoapObject("", "datosAdicionalesExcepcion"));
        c.addProperty("companias", new SoapObject("", "companias").addProperty("Compania", so("codigo", "01", "nombre", "UNO")));
        return c;
    }

    @Test
    public void vendedorYConfiguracionTomanSusValoresPorDefecto() {
        VendedorBean v = new VendedorBean("u", "c");
        v.loadFromSoap(so("codigo", "U9", "nombre", "N"));
        // Properties missing from the answer take defaults. login comes out empty even though the
        // constructor was given "u"; GPS precision and expiry become 200 and 5.
        assertEquals("", v.login);
        assertEquals(0, v.reniec_intentos_maximos);
        assertEquals(200, v.precision_gps);
        assertEquals(5, v.tiempo_expiracion_gps);

        Configuracion c = new Configuracion();
        c.loadFromSoap(configuracion("statusArribo", "S"));
        // reintentoEnvio and modoEnvio were not sent, so they become 30 and MODO_ENVIO_PERIODICO.
        // statusArribo is true for an exact "S".
        assertEquals(30, c.reintentoEnvio);
        assertEquals(Configuracion.MODO_ENVIO_PERIODICO, c.modoEnvio);
        assertTrue(c.statusArribo);
        assertEquals("01", c.companias.get(0).codigo);
        assertEquals("UNO", c.companias.get(0).nombre);
        assertEquals("insolutions.veridium.fingers", c.paqueteAppBiometrica);
        assertEquals("", c.codigoExcepcionBiometrica);
        // Zero, negative and non-numeric retry values all fall back to 30. modoEnvio "0" is taken
        // as sent, and a lowercase "s" leaves statusArribo false.
        for (String reintento : new String[] {"0", "-4", "abc"}) {
            c = new Configuracion();
            c.loadFromSoap(configuracion("statusArribo", "s", "reintentoEnvio", reintento, "modoEnvio", "0"));
            assertEquals(30, c.reintentoEnvio);
            assertEquals(0, c.modoEnvio);
            assertFalse(c.statusArribo);
        }
        c = new Configuracion();
        // A positive retry value such as 7 is kept as given.
        c.loadFromSoap(configuracion("statusArribo", "N", "reintentoEnvio", "7"));
        assertEquals(7, c.reintentoEnvio);
    }

    @Test
    public void datoAdicionalMotivoYChequeoSeLeenDelSoap() {
        DatoAdicional sinValores = new DatoAdicional();
        sinValores.loadFromSoap(so("orden", "1", "codigo", "OBS", "label", "Obs", "tipoDato", "texto", "longitud", "10", "obligatorio", "0"));
        // With no valores property the list is empty, not null, since isEmpty is called on it.
        assertTrue(sinValores.valores.isEmpty());
        SoapObject lista = so("orden", "2", "codigo", "R", "label", "Rec", "tipoDato", "lista", "longitud", "1", "obligatorio", "1");
        // Each child of valores becomes one entry holding its clave; the entry's toString gives
        // the valor.
        lista.addProperty("valores", new SoapObject("", "valores").addProperty("v", so("clave", "T", "valor", "TITULAR")));
        DatoAdicional conValores = new DatoAdicional();
        conValores.loadFromSoap(lista);
        assertEquals("T", conValores.valores.get(0).clave);
        assertEquals("TITULAR", conValores.valores.get(0).toString());
        assertEquals(1, conValores.obligatorio);

        MotivoNoEntregaBean motivo = new MotivoNoEntregaBean();
        motivo.loadFromSoap(so("codigo", "M1", "nombre", "AUSENTE"));
        // es_biometrico defaults to "N" when the answer lacks it, and the motivo prints as its
        // nombre.
        assertEquals("N", motivo.es_biometrico);
        assertEquals("AUSENTE", motivo.toString());
        ResultadoChequeoBean chequeo = new ResultadoChequeoBean();
        chequeo.loadFromSoap(so("codigo", "C1", "nombre", "OK"));
        assertEquals("C1", chequeo.codigo);
    }

    /**
     * Builds one order as the service sends it. latitud and cliente carry spaces around them, and
     * the last two arguments are the delivery and exception flags that decide the stored state.
     */
    private static SoapObject pedido(String nro, String carga, String zona, String entrega, String excepcion) {
        return so("cod_Cia", "01", "ctr_Pedido", "PD", "sec_Pedido", nro, "sts_Recojo", "N", "sts_Otros", "", "nro_pedido", nro,
                "cliente", " C ", "direccion", "D", "paquetes", "1", "carga", carga, "zona", zona, "latitud", " -12.1 ",
                "longitud", "-77", "sts_Entrega", entrega, "sts_Excepcion", excepcion);
    }

    @Test
    public void estadosDelPedidoYFiltrosDeLaLista() {
        EntregaDataSource eds = new EntregaDataSource(Dispositivo.app());
        eds.open();
        SoapObject pedidos = new SoapObject("", "r");
        // Four orders cover the flag cases: delivery S, exception S, both S, and a lowercase s.
        pedidos.addProperty("E", pedido("1", "A", "Z1", "S", "N"));
        pedidos.addProperty("E", pedido("2", "A", "Z2", "N", "S"));
        pedidos.addProperty("E", pedido("3", "B", "Z2", "S", "S"));
        pedidos.addProperty("E", pedido("4", "B", "Z3", "s", "N"));
        assertEquals(4, eds.guardarEntregasWS(pedidos));

        SQLiteDatabase db = new EntregaHelper(Dispositivo.app()).getReadableDatabase();
        Cursor c = db.rawQuery("select nro_pedido, estado, estado_enviado, destino_latitud, seleccion_grupal from entrega order by nro_pedido", null);
        // Each expected row reads nro:estado:estado_enviado. A delivery flag of "S" gives estado 2
        // whatever the exception flag (orders 1 and 3). Exception "S" alone gives 1 (order 2). The
        // lowercase "s" of order 4 counts as unset and gives 0. estado_enviado is 1 exactly where
        // estado is not 0.
        String[] esperado = {"1:2:1", "2:1:1", "3:2:1", "4:0:0"};
        for (String fila : esperado) {
            c.moveToNext();
            assertEquals(fila, c.getString(0) + ":" + c.getInt(1) + ":" + c.getInt(2));
            // The padded latitud " -12.1 " is stored trimmed, and each order starts with
            // seleccion_grupal "N".
            assertEquals("-12.1", c.getString(3));
            assertEquals("N", c.getString(4));
        }
        c.close();
        db.close();

        // The unfiltered list holds only the orders whose estado is not 2, expected as 4 then 2.
        // Filtered by carga A, only order 2 is left, because order 1 has estado 2.
        assertEquals(Arrays.asList("4", "2"), nros(eds.getEntregas()));
        assertEquals(Arrays.asList("2"), nros(eds.getEntregas("A")));
        assertEquals(Arrays.asList("4", "2"), nros(eds.getEntregas(new ArrayList<>(Arrays.asList("Z2", "Z3")))));
        // getZonas still counts Z1, Z2 and Z3, so it includes zones whose only orders are left out
        // of getEntregas.
        assertEquals(3, eds.getZonas().size());
        eds.close();
    }

    private static ArrayList<String> nros(ArrayList<EntregaBean> entregas) {
        ArrayList<String> r = new ArrayList<>();
        for (EntregaBean e : entregas) r.add(e.nro_pedido);
        return r;
    }

    @Test
    public void registrosNoEnviadosYArribos() {
        EntregaDataSource eds = new EntregaDataSource(Dispositivo.app());
        eds.open();
        SoapObject pedidos = new SoapObject("", "r");
        pedidos.addProperty("E", pedido("1", "A", "Z1", "N", "N"));
        pedidos.addProperty("E", pedido("2", "A", "Z1", "N", "N"));
        eds.guardarEntregasWS(pedidos);
        RegistroEventoDataSource reds = new RegistroEventoDataSource(Dispositivo.app());
        reds.open();
        // Order 1 is logged with estado 2 and order 2 with estado 0; only the estado 2 event then
        // counts as unsent.
        for (EntregaBean e : eds.getEntregas()) {
            e.estado = e.nro_pedido.equals("1") ? 2 : 0;
            reds.guardarRegistroEvento(e);
        }
        assertEquals(1, reds.getRegistrosNoEnviadosCount());
        assertEquals("1", reds.getRegistrosNoEnviados().get(0).nro_pedido);
        // Marks the event sent by the compania code ("01", from cod_Cia) and the order number,
        // which empties the unsent list.
        reds.setEstadoEnviadoRegistroEvento("01", "1");
        assertEquals(0, reds.getRegistrosNoEnviados().size());
        reds.close();
        eds.close();

        ArriboDataSource ads = new ArriboDataSource(Dispositivo.app());
        ads.open();
        ArriboBean a = arribo("A");
        ads.guardarArribo(a);
        ads.guardarArribo(arribo("A"));
        ads.guardarArribo(arribo("B"));
        // Three rows go in, and two of them share every field. Deleting only a leaves just B, so
        // both A rows are removed.
        ads.borrarArribos(new ArrayList<>(Arrays.asList(a)));
        assertEquals(1, ads.getArribos().size());
        assertEquals("B", ads.getArribos().get(0).carga);
        // Passing getArribos back into borrarArribos empties the table.
        ads.borrarArribos(ads.getArribos());
        assertTrue(ads.getArribos().isEmpty());
        ads.close();
    }

    private static ArriboBean arribo(String carga) {
        ArriboBean a = new ArriboBean();
        a.codUsuario = "U1";
        a.carga = carga;
        a.fecha = "2026-01-01 10:00:00";
        a.latitud = "0";
        a.longitud = "0";
        return a;
    }

    @Test
    public void erroresDelServicio() throws Exception {
        ServicioDeliveryStub servicio = ServicioDeliveryStub.iniciar();
        try {
            // A rejected login comes back as WebServiceException carrying the service's message,
            // while an unknown user in a sync call comes through as a raw SoapFault.
            WebService.validarVendedor("jperez", "mala", "1", new ArrayList<String[]>());
            fail();
        } catch (WebServiceException e) {
            assertEquals("El usuario o el password son inválidos", e.getMessage());
        }
        try {
            WebService.sincronizarMotivosNoEntrega("NADIE");
            fail();
        } catch (SoapFault e) {
            assertEquals("Usuario desconocido: NADIE", e.getMessage());
        }
        // With the service stopped, the call fails with ConnectException. The finally block starts
        // the service again even if the assertion fails, so whatever runs next finds it up.
        servicio.detener();
        try {
            WebService.sincronizarEntregas(null, "U001");
            fail();
        } catch (ConnectException e) {
            // the service is down
        } finally {
            ServicioDeliveryStub.iniciar();
        }
    }
}
