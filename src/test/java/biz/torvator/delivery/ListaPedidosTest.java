/*
 * Robolectric tests of the order list screen, HorzScrollWithListMenu, built on EscenarioApp's
 * helpers. They cover row text and status icons, the filter screen, swipe actions, multi-select
 * mode, new-order dialogs, logout and back confirmation, location fixes, and reopening a delivery
 * screen left open. Most tests log in and sync first, then check rows, toasts, the latest dialog's
 * message or the intents the list started. Location tests feed fixes through the shadow
 * LocationManager and move the main looper forward between them.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.stub.Dispositivo;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The order list screen: list, filter, swipe, check mode, new orders, session, location, pending screen. */
@RunWith(RobolectricTestRunner.class)
public class ListaPedidosTest extends EscenarioApp {

    /**
     * Returns the resource id the status icon was created from, or 0 when the icon is not visible,
     * so 0 means no icon is shown.
     */
    private static int icono(View fila) {
        ImageView icono = (ImageView) fila.findViewById(R.id.icono_estado);
        return icono.getVisibility() == View.VISIBLE ? shadowOf(icono.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void listaMuestraPedidosIconosUsuarioYPendientes() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        // Before any sync, the login loads no orders.
        assertEquals("Se cargaron 0 pedido(s)", toast());
        sincronizar(lista);
        View fila = fila(lista, "1001");
        assertEquals("ANA TORRES", ((TextView) fila.findViewById(R.id.tv_name)).getText().toString());
        // The address line joins the sequence, "01" and the order type and number, and fila
        // matches on its "-1001" ending.
        assertEquals("(1) 01 PD-1001", ((TextView) fila.findViewById(R.id.tv_direccion)).getText().toString());
        assertEquals(0, icono(fila));
        // Order 1005 is synced with an exception icon, while 1001 shows none.
        assertEquals(R.drawable.icon_excepcion, icono(fila(lista, "1005")));
        assertEquals("JUAN PEREZ", ((TextView) lista.findViewById(R.id.tv_header_nombre_usuario)).getText().toString());
        // The header joins the seller code and the phone number that ingresar typed.
        assertEquals("U001 - 987654321", ((TextView) lista.findViewById(R.id.tv_header_codigo_usuario)).getText().toString());

        guardarPendiente(lista, "1001");
        TextView contador = (TextView) lista.findViewById(R.id.txv_sync);
        // The counter only appears after the pending record is saved, so the test waits for it and
        // then expects "1".
        Dispositivo.esperar(() -> contador.getVisibility() == View.VISIBLE);
        assertEquals("1", contador.getText().toString());
        // With a pending record, the sync button shows the cloud-with-arrows drawable.
        assertEquals(R.drawable.ic_nube_flechas, shadowOf(((ImageView) lista.findViewById(R.id.btn_sync)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void filtroPorCargaPorZonasYTodos() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        FiltrosActivity filtros = filtrar(lista, "Cargas", f -> {
            Spinner cargas = (Spinner) f.getChildAt(0);
            // The Cargas spinner holds 2 entries. Index 1 is "C-200", and choosing it leaves 3 of
            // the 5 rows.
            assertEquals(2, cargas.getCount());
            assertEquals("C-200", cargas.getItemAtPosition(1));
            cargas.setSelection(1);
        });
        assertEquals("Todos", filtros.getTitle());
        assertEquals("* Filtrado por Carga", lista.getTitle().toString());
        assertEquals(3, lista(lista).getCount());

        filtros = filtrar(lista, "Zonas", f -> {
            // The Zonas tab shows 3 checkboxes. Checking the first one, NORTE, leaves 2 rows.
            assertEquals(3, f.getChildCount());
            assertEquals("NORTE", ((CheckBox) f.getChildAt(0)).getText().toString());
            ((CheckBox) f.getChildAt(0)).setChecked(true);
        });
        // This screen opened on Cargas, the tab applied last time.
        assertEquals("Cargas", filtros.getTitle());
        assertEquals("* Filtrado por Zonas", lista.getTitle().toString());
        assertEquals(2, lista(lista).getCount());

        filtros = filtrar(lista, "Todos", f -> assertEquals(0, f.getChildCount()));
        assertEquals("Zonas", filtros.getTitle());
        assertEquals("Delivery", lista.getTitle().toString());
        assertEquals(5, lista(lista).getCount());
    }

    @Test
    public void navegarAbreWazeYMarcaLaFilaAunTrasReiniciar() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        deslizarYElegir(lista, posicion(lista, "1001"), "Navegar");
        Intent waze = shadowOf(lista).getNextStartedActivity();
        // Order 1001 has coordinates, so the navigation URI carries its latitude and longitude.
        assertEquals("waze://?ll=-12.0651,-77.0371", waze.getDataString());
        // A row the user navigated to gets a marked icon.
        assertEquals(R.drawable.icon_none_waze, icono(fila(lista, "1001")));

        deslizarYElegir(lista, posicion(lista, "1002"), "Navegar");
        // Order 1002 has no position, so only a toast appears.
        assertEquals("Esta entrega no tiene posicion especificada", toast());

        HorzScrollWithListMenu otra = Dispositivo.iniciar(new Intent(Dispositivo.app(), HorzScrollWithListMenu.class));
        // A new list activity still marks 1001, so the mark is kept outside the activity.
        assertEquals(R.drawable.icon_none_waze, icono(fila(otra, "1001")));
        deslizarYElegir(otra, posicion(otra, "1005"), "Navegar");
        // Navigating to 1005, which has an exception icon, gives the marked exception icon, and
        // 1001 loses its mark.
        assertEquals(R.drawable.icon_excepcion_waze, icono(fila(otra, "1005")));
        assertEquals(0, icono(fila(otra, "1001")));
    }

    @Test
    public void deslizarAbreExcepcionOEntregaYRechazaLoEntregadoYSinArribo() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        deslizarYElegir(lista, posicion(lista, "1001"), "Excepción");
        Intent excepcion = shadowOf(lista).getNextStartedActivity();
        // The Excepción action starts the screen with opcion 0 and the row's order in the
        // "entrega" extra; the Entrega action uses opcion 1.
        assertEquals(0, excepcion.getIntExtra("opcion", -1));
        assertEquals("1001", ((EntregaBean) excepcion.getSerializableExtra("entrega")).nro_pedido);
        deslizarYElegir(lista, posicion(lista, "1002"), "Entrega");
        assertEquals(1, shadowOf(lista).getNextStartedActivity().getIntExtra("opcion", -1));

        // a row whose order was delivered while the list showed it
        ((EntregaBean) lista(lista).getItemAtPosition(posicion(lista, "1003"))).estado = 2;
        deslizarYElegir(lista, posicion(lista, "1003"), "Entrega");
        assertEquals("Este pedido ya fue entregado", toast());
        // Earlier starts were taken by getNextStartedActivity, so null here means this swipe
        // started nothing.
        assertNull(shadowOf(lista).getNextStartedActivity());

        lista.finish();
        HorzScrollWithListMenu conArribo = sincronizada("mlopez", "entrega2");
        // Starts recorded during login and sync are cleared, so the null check below only sees
        // this swipe.
        shadowOf(conArribo).clearNextStartedActivities();
        deslizarYElegir(conArribo, posicion(conArribo, "3001"), "Entrega");
        // The second user's order needs the arrival registered before delivery.
        assertEquals("Se tiene que Registrar el Arribo a Zona de Reparto", toast());
        assertNull(shadowOf(conArribo).getNextStartedActivity());
    }

    @Test
    public void modoChecksMarcaSoloLosSeleccionablesYAbreElLote() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        lista.findViewById(R.id.btn_checkbox).performClick();
        Dispositivo.idle();
        assertEquals(View.VISIBLE, lista.findViewById(R.id.btn_entrega).getVisibility());
        // Check mode swaps the sync button for the batch buttons.
        assertEquals(View.GONE, lista.findViewById(R.id.btn_sync).getVisibility());
        assertFalse(fila(lista, "1003").findViewById(R.id.chb_seleccionado).isEnabled());
        // Orders 1003 and 2001 have their checkboxes disabled, so they cannot be picked.
        assertFalse(fila(lista, "2001").findViewById(R.id.chb_seleccionado).isEnabled());

        lista.findViewById(R.id.btn_entrega).performClick();
        // With nothing checked, the batch button only shows a toast.
        assertEquals("Debe seleccionar por lo menos 1 pedido", toast());

        fila(lista, "1001").findViewById(R.id.chb_seleccionado).performClick();
        assertEquals("Se ha marcado 1 registro", toast());
        fila(lista, "1002").findViewById(R.id.chb_seleccionado).performClick();
        // Each check shows the running count, with the plural form from 2.
        assertEquals("Se ha marcado 2 registros", toast());
        lista.findViewById(R.id.btn_entrega).performClick();
        Intent lote = shadowOf(lista).getNextStartedActivity();
        // A batch delivery uses opcion 3 and carries the 2 checked orders in the "entregas" extra.
        assertEquals(3, lote.getIntExtra("opcion", -1));
        assertEquals(2, ((ArrayList<?>) lote.getSerializableExtra("entregas")).size());
        // Starting the batch leaves check mode, so the sync button is back.
        assertEquals(View.VISIBLE, lista.findViewById(R.id.btn_sync).getVisibility());

        lista.findViewById(R.id.btn_checkbox).performClick();
        Dispositivo.idle();
        fila(lista, "1005").findViewById(R.id.chb_seleccionado).performClick();
        lista.findViewById(R.id.btn_excepcion).performClick();
        lote = shadowOf(lista).getNextStartedActivity();
        // A batch exception uses opcion 2 and carries the one checked order, 1005.
        assertEquals(2, lote.getIntExtra("opcion", -1));
        assertEquals("1005", ((EntregaBean) ((ArrayList<?>) lote.getSerializableExtra("entregas")).get(0)).nro_pedido);
    }

    /** Fills the new-order dialog, accepts, and saves the screen it opens. */
    private EntregaActivity nuevoPedido(HorzScrollWithListMenu lista, int boton, String titulo, String nro) throws Exception {
        lista.findViewById(boton).performClick();
        // The latest dialog is the new-order dialog; its spinner, type and number fields are set
        // directly.
        DialogoNuevaEntrega dialogo = (DialogoNuevaEntrega) ShadowDialog.getLatestDialog();
        assertNotNull("el diálogo muestra su título", conTexto(dialogo.getWindow().getDecorView(), titulo));
        // Index 1 of the company spinner shows up at the service as vCia "02".
        dialogo.spinnerCompanias.setSelection(1);
        dialogo.txf_tipo_pedido.setText("PV");
        dialogo.txf_nro_pedido.setText(nro);
        dialogo.findViewById(R.id.btn_aceptar).performClick();
        assertFalse(dialogo.isShowing());
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        EntregaActivity entrega = abrirResultado(lista, pedido);
        // The delivery screen is started for a result with the extra "nuevo" set to 1.
        assertEquals(1, pedido[0].intent.getIntExtra("nuevo", 0));
        // Saved without photos; saving finishes the screen and its result goes back to the list.
        entrega.findViewById(R.id.btnAccion).performClick();
        assertTrue(entrega.isFinishing());
        devolver(lista, pedido[0], entrega);
        return entrega;
    }

    @Test
    public void nuevaEntregaYNuevaExcepcionGuardanUnPedidoNuevo() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        nuevoPedido(lista, R.id.btnNuevaEntrega, "Nueva entrega", "9001");
        Dispositivo.esperar(() -> servicio.entregas.size() == 1);
        assertEquals("02", servicio.entregas.get(0).get("vCia"));
        assertEquals("PV", servicio.entregas.get(0).get("vCtr"));
        assertEquals("9001", servicio.entregas.get(0).get("nro_pedido"));

        EntregaActivity excepcion = nuevoPedido(lista, R.id.btnNuevaExcepcion, "Nueva excepción", "9002");
        // Opened from the new-exception button, the screen's action button reads "Excepción", and
        // the service later gets motive M01.
        assertEquals("Excepción", ((TextView) excepcion.findViewById(R.id.btnAccion)).getText().toString());
        Dispositivo.esperar(() -> servicio.excepciones.size() == 1);
        assertEquals("M01", servicio.excepciones.get(0).get("codMotivoNoEntrega"));
        // the new exception is a row of the list now
        assertEquals("PEDIDO NUEVO", ((TextView) fila(lista, "9002").findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void cerrarSesionBorraElVendedorYVuelveAlLogin() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        Intent aLista = lista.getIntent();
        guardarPendiente(lista, "1001");
        menuLateral(lista, R.id.menu_cerrar_sesion);
        // The confirmation counts the one pending record that will be lost.
        assertEquals("¿Seguro desea cerrar su sesión? PERDERÁ las (1) entregas confirmadas pendientes de envío", mensaje());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertTrue(lista.isFinishing());
        // Confirming finishes the list and deletes the stored seller.
        assertNull(vendedorGuardado());

        // The list was started by the login, so its result goes back through the intent that
        // started it.
        shadowOf(login).receiveResult(aLista, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        // Receiving that result finishes the login and starts a new one.
        assertTrue(login.isFinishing());
        LoginActivity otra = Dispositivo.iniciar(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, otra.findViewById(R.id.txfUsuario).getVisibility());
        // With no stored seller, the new login shows the user field and does not move on to the
        // list.
        assertNull(shadowOf(otra).getNextStartedActivity());
    }

    @Test
    public void salirYAtrasPidenConfirmacionConLosPendientes() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        guardarPendiente(lista, "1001");
        lista.onBackPressed();
        // Back with a pending record asks for confirmation and names the count.
        assertTrue(mensaje().endsWith("PERDERÁ las (1) entregas confirmadas pendientes por envío"));
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        // The negative button keeps the list open.
        assertFalse(lista.isFinishing());
    }

    private static Location fix(float precision) {
        // A network fix at a fixed point, with the given accuracy in metres. Its wall time and
        // elapsed time are both set to now, so it counts as fresh.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(-12.05);
        l.setLongitude(-77.04);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The network provider is asked for a fix every 5 s. */
    private static void siguienteFix() {
        // Moving the main looper 6 s forward lets one 5 s interval pass before the next fix is
        // simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void ubicacionSeDescartaSiEsImprecisaOVencida() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        DeliveryApplication app = (DeliveryApplication) lista.getApplication();
        LocationManager lm = (LocationManager) lista.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(20));
        Dispositivo.idle();
        // A fix with 20 m accuracy is taken as the current position.
        assertEquals("-12.05", HorzScrollWithListMenu.getLatitud(app));
        assertEquals("-77.04", HorzScrollWithListMenu.getLongitud(app));
        siguienteFix();
        shadowOf(lm).simulateLocation(fix(100));
        Dispositivo.idle();
        // A fix with 100 m accuracy makes the position read "0".
        assertEquals("0", HorzScrollWithListMenu.getLatitud(app));
        siguienteFix();
        shadowOf(lm).simulateLocation(fix(20));
        Dispositivo.idle();
        // A fresh precise fix makes the position readable again.
        assertEquals("-12.05", HorzScrollWithListMenu.getLatitud(app));
        // a seller whose fixes expire at once: the last one is older than that when it is read
        app.getVendedor().tiempo_expiracion_gps = 0;
        // With tiempo_expiracion_gps at 0, a 5 ms pause is enough for the last fix to be too old
        // when read, so the position reads "0".
        Thread.sleep(5);
        assertEquals("0", HorzScrollWithListMenu.getLatitud(app));
    }

    @Test
    public void sinUbicacionLaListaCargaYAlCerrarseDejaDeSeguirLaUbicacion() throws Exception {
        sincronizada("jperez", "entrega1");
        LocationManager lm = (LocationManager) Dispositivo.app().getSystemService(Context.LOCATION_SERVICE);
        // Counts the location listeners already registered, so the new activity's own listener can
        // be told apart.
        int antes = shadowOf(lm).getLocationUpdateListeners().size();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the new list warns that GPS is disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<HorzScrollWithListMenu> otra = Robolectric.buildActivity(HorzScrollWithListMenu.class).setup();
        Dispositivo.idle();
        assertTrue(mensaje().startsWith("El GPS ha sido deshabilitado"));
        // The list still loads all 5 orders and check mode still works without a location.
        assertEquals(5, lista(otra.get()).getCount());
        otra.get().findViewById(R.id.btn_checkbox).performClick();
        assertEquals(View.VISIBLE, otra.get().findViewById(R.id.btn_entrega).getVisibility());
        // While alive, the activity adds one location listener.
        assertEquals(antes + 1, shadowOf(lm).getLocationUpdateListeners().size());
        otra.pause().stop().destroy();
        // Destroying the activity brings the count back to what it was before.
        assertEquals(antes, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void pantallaDeEntregaPendienteSeReabreConSusDatos() throws Exception {
        HorzScrollWithListMenu lista = sincronizada("jperez", "entrega1");
        deslizarYElegir(lista, posicion(lista, "1001"), "Entrega");
        // The delivery screen is built from the intent the swipe started, under a controller so
        // its lifecycle can be stepped by hand.
        ActivityController<EntregaActivity> pantalla = Robolectric.buildActivity(EntregaActivity.class,
                shadowOf(lista).getNextStartedActivityForResult().intent).setup();
        EntregaActivity entrega = pantalla.get();
        ((CheckBox) entrega.findViewById(R.id.chk_estoy_puerta)).setChecked(true);
        tomarFoto(entrega, ((LinearLayout) entrega.findViewById(R.id.layFotos)).getChildAt(0));
        // the process dies after the state is saved, before onDestroy
        pantalla.pause().saveInstanceState(new Bundle()).stop();

        HorzScrollWithListMenu otra = Dispositivo.iniciar(new Intent(Dispositivo.app(), HorzScrollWithListMenu.class));
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        // A new list activity starts the delivery screen again for a result, on its own, as soon
        // as it opens.
        EntregaActivity reabierta = abrirResultado(otra, pedido);
        assertEquals(EntregaActivity.class.getName(), pedido[0].intent.getComponent().getClassName());
        // The reopened screen shows order 1001, as "01PD-1001".
        assertEquals("01PD-1001", ((TextView) reabierta.findViewById(R.id.txvNroPedido)).getText().toString());
        assertTrue(((CheckBox) reabierta.findViewById(R.id.chk_estoy_puerta)).isChecked());
        ImageButton boton = (ImageButton) ((LinearLayout) reabierta.findViewById(R.id.layFotos)).getChildAt(0);
        // The door checkbox and the photo are restored; the photo button shows a bitmap instead of
        // its drawable resource.
        assertTrue(boton.getDrawable() instanceof BitmapDrawable);
    }
}
