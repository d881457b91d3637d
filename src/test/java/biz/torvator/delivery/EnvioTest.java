/*
 * Robolectric tests that drive the app through EscenarioApp's gestures, then check what reached
 * the ServicioDeliveryStub held in servicio: deliveries and exceptions with their photos,
 * arrivals, and pending records sent at login. Each test logs in, usually syncs, and registers
 * through the same screens a user would. Sending runs in the background, so each check waits
 * through Dispositivo.esperar before it reads servicio's recorded lists or the local database
 * through pendientes and pedido. The last test stops the service to force a failed send and
 * restarts it in a finally block, so the later steps find it running.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;

import biz.torvator.delivery.dao.ArriboDataSource;
import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.stub.Dispositivo;
import biz.torvator.delivery.stub.ServicioDeliveryStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Sending deliveries, exceptions and arrivals to the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnvioTest extends EscenarioApp {

    /**
     * Counts event records not yet sent. It opens and closes its own data source on every call, so
     * it can sit inside a condition that Dispositivo.esperar checks again and again.
     */
    private static int pendientes() {
        RegistroEventoDataSource reds = new RegistroEventoDataSource(Dispositivo.app());
        reds.open();
        int n = reds.getRegistrosNoEnviadosCount();
        reds.close();
        return n;
    }

    /**
     * Returns the first stored order with that number, or null when none matches; the finally
     * block closes the source on both paths.
     */
    private static EntregaBean pedido(String nro) {
        EntregaDataSource eds = new EntregaDataSource(Dispositivo.app());
        eds.open();
        try {
            for (EntregaBean e : eds.getEntregas()) if (e.nro_pedido.equals(nro)) return e;
            return null;
        } finally {
            eds.close();
        }
    }

    /** Opens the row's action, takes one photo, saves, and hands the result back to the list. */
    private static File registrar(HorzScrollWithListMenu lista, String nro, String accion) throws Exception {
        deslizarYElegir(lista, posicion(lista, nro), accion);
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        EntregaActivity entrega = abrirResultado(lista, pedido);
        // The photo button is the first child of layFotos. The file is returned so the test can
        // check later that it was deleted once sent.
        File foto = tomarFoto(entrega, ((LinearLayout) entrega.findViewById(R.id.layFotos)).getChildAt(0));
        entrega.findViewById(R.id.btnAccion).performClick();
        // Saving finishes the screen; devolver then hands its result code and intent back to the
        // list.
        assertTrue(entrega.isFinishing());
        devolver(lista, pedido[0], entrega);
        return foto;
    }

    @Test
    public void modoInmediatoEnviaEntregaYExcepcionConSusFotos() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        sincronizar(lista);

        File fotoEntrega = registrar(lista, "1001", "Entrega");
        // The first send is confirmed by the message of the latest dialog.
        Dispositivo.esperar(() -> mensaje().startsWith("Se enviaron 1 entrega(s)"));
        File fotoExcepcion = registrar(lista, "1002", "Excepción");
        // That message is still showing from the first send, so the condition also waits for the
        // exception to reach servicio.
        Dispositivo.esperar(() -> mensaje().startsWith("Se enviaron 1 entrega(s)") && servicio.excepciones.size() == 1);

        assertEquals("1001", servicio.entregas.get(0).get("nro_pedido"));
        assertEquals("M01", servicio.excepciones.get(0).get("codMotivoNoEntrega"));
        // Photos are keyed by clave("01", order number), and each order holds only the one photo
        // taken in registrar.
        assertEquals(1, servicio.fotos.get(ServicioDeliveryStub.clave("01", "1001")).size());
        assertEquals(1, servicio.fotos.get(ServicioDeliveryStub.clave("01", "1002")).size());
        assertEquals(0, pendientes());
        assertEquals(EntregaBean.ESTADO_ENVIADO, pedido("1002").estado_envio);
        // Photos are removed from the device once they have been sent.
        assertFalse(fotoEntrega.exists());
        assertFalse(fotoExcepcion.exists());
        // what was registered, with its place, is not written to the system log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("<latitud>")));
        // the next sync brings the delivered order back delivered, so the list no longer shows it
        sincronizar(lista);
        // The synced list held 5 rows before, so there is now one row fewer, and order 1002 comes
        // back with estado 1.
        assertEquals(4, lista(lista).getCount());
        assertEquals(1, pedido("1002").estado);
    }

    @Test
    public void sincronizarSeNiegaConRegistrosPendientes() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        sincronizar(lista);
        guardarPendiente(lista, "1001");
        menuLateral(lista, R.id.menu_sincronizar);
        // The count in the message is the one record saved by guardarPendiente.
        assertEquals("No es posible sincronizar porque hay 1 envio(s) pendiente(s), espere hasta que se termine el envío.", toast());
    }

    @Test
    public void pendientesSeEnvianAntesDelIngresoYCambioDeUsuarioBorraPedidos() throws Exception {
        HorzScrollWithListMenu lista = ingresar("mlopez", "entrega2");
        sincronizar(lista);
        guardarPendiente(lista, "3001");
        // Finishing the list leaves the first user's record unsent.
        lista.finish();

        ingresar("jperez", "entrega1");
        // By the time ingresar returns for the other user, the record has been sent and the local
        // order table is empty, because no sync has run for the new login.
        assertEquals("3001", servicio.entregas.get(0).get("nro_pedido"));
        assertEquals(0, pendientes());
        EntregaDataSource eds = new EntregaDataSource(Dispositivo.app());
        eds.open();
        assertEquals(0, eds.getEntregas().size());
        eds.close();
    }

    @Test
    public void ingresoAutomaticoConVendedorYTelefonoGuardados() throws Exception {
        ingresar("jperez", "entrega1");
        // The seller and phone saved by ingresar make a new launch go straight to the list.
        abrirLogin();
        assertEquals(HorzScrollWithListMenu.class.getName(), Dispositivo.siguienteActividad().getComponent().getClassName());
    }

    @Test
    public void arriboLlegaAlServicio() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        sincronizar(lista);
        // The filter screen is applied on its Cargas tab with nothing chosen in it.
        filtrar(lista, "Cargas", f -> { });
        lista.findViewById(R.id.btnRegistrarArribo).performClick();
        pulsar(AlertDialog.BUTTON_POSITIVE);
        Dispositivo.esperar(() -> "Se registró el arribo correctamente".equals(toast()));
        assertEquals("C-100", servicio.arribos.get(0).get("carga"));
    }

    @Test
    public void modoPeriodicoReenviaArriboYEntregaGuardados() throws Exception {
        HorzScrollWithListMenu lista = ingresar("mlopez", "entrega2");
        sincronizar(lista);
        filtrar(lista, "Cargas", f -> { });
        // With the service stopped, the arrival fails. The error toast, and the one arrival left
        // in the local table, show that it is kept.
        servicio.detener();
        try {
            lista.findViewById(R.id.btnRegistrarArribo).performClick();
            pulsar(AlertDialog.BUTTON_POSITIVE);
            Dispositivo.esperar(() -> toast() != null && toast().startsWith("Sucedió un error"));
            ArriboDataSource ads = new ArriboDataSource(lista);
            ads.open();
            assertEquals(1, ads.getArribos().size());
            ads.close();
        } finally {
            // This runs even when an assertion fails. The lambdas below read the field, so they
            // see the new instance.
            servicio = ServicioDeliveryStub.iniciar();
        }
        // With no further gesture, the stored arrival reaches the service and its local row is
        // removed.
        Dispositivo.esperar(() -> servicio.arribos.size() == 1);
        ArriboDataSource ads = new ArriboDataSource(lista);
        ads.open();
        Dispositivo.esperar(() -> ads.getArribos().isEmpty());
        ads.close();

        File foto = registrar(lista, "3001", "Entrega");
        // Both the sent delivery and the zero pending count are waited for, as is the deletion of
        // the photo below.
        Dispositivo.esperar(() -> servicio.entregas.size() == 1 && pendientes() == 0);
        assertEquals(1, servicio.fotos.get(ServicioDeliveryStub.clave("01", "3001")).size());
        Dispositivo.esperar(() -> !foto.exists());
    }
}
