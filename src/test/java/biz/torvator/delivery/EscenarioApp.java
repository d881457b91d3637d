/*
 * Base class for the Robolectric scenario tests. Before each test it prepares Dispositivo and a
 * ServicioDeliveryStub, and its helpers replay user gestures against real activities: login,
 * drawer items, dialog buttons, row swipes, filter tabs and camera answers. A screen started for a
 * result is opened with abrirResultado, which fills a one-element array with the start record. It
 * is closed with devolver, which needs that same record, so the two calls bracket the screen's own
 * steps in that order. The dialog and toast helpers read the latest one Robolectric recorded, so
 * each must run right after the gesture that shows it.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.dao.VendedorBean;
import biz.torvator.delivery.dao.VendedorDataSource;
import biz.torvator.delivery.stub.Dispositivo;
import biz.torvator.delivery.stub.ServicioDeliveryStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests of whole jobs share: the device, the service stand-in and the user's gestures. */
public abstract class EscenarioApp {

    /**
     * Read by the tests and reassigned when a test restarts the service.
     */
    protected ServicioDeliveryStub servicio;
    /** The login screen of the last ingresar(). */
    protected LoginActivity login;

    @Before
    public void prepararDispositivo() throws Exception {
        Dispositivo.preparar();
        servicio = ServicioDeliveryStub.iniciar();
        // The tests read index 0 of servicio's recorded lists as their own first send.
        servicio.reiniciar();
    }

    protected LoginActivity abrirLogin() throws Exception {
        return (LoginActivity) Dispositivo.lanzar();
    }

    /** The seller stored on the device, or null. */
    protected static VendedorBean vendedorGuardado() {
        // Opens and closes its own source and returns whatever getUsuarioRegistrado gives.
        VendedorDataSource vds = new VendedorDataSource(Dispositivo.app());
        vds.open();
        VendedorBean vendedor = vds.getUsuarioRegistrado();
        vds.close();
        return vendedor;
    }

    protected static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /** Logs in from the launcher and opens the order list that the login starts. */
    protected HorzScrollWithListMenu ingresar(String usuario, String clave) throws Exception {
        login = abrirLogin();
        escribir(login, R.id.txfUsuario, usuario);
        escribir(login, R.id.txfClave, clave);
        // A fixed phone number; the list header shows it after the seller code, as in "U001 -
        // 987654321".
        escribir(login, R.id.txfNroTelefono, "987654321");
        login.findViewById(R.id.btnIngresar).performClick();
        // Login starts the list. That start is taken from the recorded intents and the activity is
        // brought up through Dispositivo.iniciar.
        return Dispositivo.iniciar(Dispositivo.siguienteActividad());
    }

    protected HorzScrollWithListMenu sincronizada(String usuario, String clave) throws Exception {
        HorzScrollWithListMenu lista = ingresar(usuario, clave);
        sincronizar(lista);
        return lista;
    }

    protected static void menuLateral(HorzScrollWithListMenu lista, int item) {
        NavigationView nav = (NavigationView) lista.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer's handler as a tap would; idle lets the posted
        // work run.
        nav.getMenu().performIdentifierAction(item, 0);
        Dispositivo.idle();
    }

    /** Sincronizar from the drawer, "Si", and the summary it ends with. */
    protected static String sincronizar(HorzScrollWithListMenu lista) throws Exception {
        menuLateral(lista, R.id.menu_sincronizar);
        // Sincronizar asks for confirmation first, and the positive button starts it.
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // A sync ends with a dialog whose message starts with "Se descargaron"; the wait ends when
        // the latest dialog shows it.
        Dispositivo.esperar(() -> mensaje().startsWith("Se descargaron"));
        return mensaje();
    }

    protected static String mensaje() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog yet it returns "", so startsWith checks inside waits are false instead of
        // failing on null.
        return dialogo == null ? "" : String.valueOf(shadowOf(dialogo).getMessage());
    }

    protected static void pulsar(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        Dispositivo.idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The row (the app's own view inside the swipe row) that shows that order, if it is on screen. */
    protected static View fila(HorzScrollWithListMenu actividad, String nroPedido) {
        ListView list = lista(actividad);
        // Only laid-out children are scanned, so an order that is off screen gives null. Rows
        // match on the address text ending in "-" plus the number, as "(1) 01 PD-1001" does for
        // 1001.
        for (int i = 0; i < list.getChildCount(); i++) {
            View fila = list.getChildAt(i);
            TextView direccion = (TextView) fila.findViewById(R.id.tv_direccion);
            if (direccion.getText().toString().endsWith("-" + nroPedido)) return fila;
        }
        return null;
    }

    protected static int posicion(HorzScrollWithListMenu actividad, String nro) {
        // Scans the adapter's items instead of the views, so it finds rows that are not laid out;
        // an order missing from the adapter fails the test.
        for (int i = 0; i < lista(actividad).getCount(); i++) {
            if (((EntregaBean) lista(actividad).getItemAtPosition(i)).nro_pedido.equals(nro)) return i;
        }
        throw new AssertionError("no está en la lista: " + nro);
    }

    protected static ListView lista(HorzScrollWithListMenu lista) {
        return (ListView) lista.findViewById(R.id.list);
    }

    /** Swipes the row open and taps the menu item with that title. */
    protected static void deslizarYElegir(HorzScrollWithListMenu actividad, int posicion, String titulo) {
        ListView list = lista(actividad);
        // The child index is the adapter position minus the first visible position, so the row
        // must be on screen.
        View fila = list.getChildAt(posicion - list.getFirstVisiblePosition());
        // The drag starts at 80% of the list width, in the middle of the row, and moves 150 px
        // left: on a 480 px list it goes from x 384 to 234.
        float x = list.getWidth() * 0.8f, y = fila.getTop() + fila.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The three events share one down time and are 50 ms apart, so they form one drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 150, y, 0));
        // The row is looked up again after the gesture and searched for a shown view with the
        // title.
        View item = conTexto(list.getChildAt(posicion - list.getFirstVisiblePosition()), titulo);
        assertNotNull("el menú de la fila muestra " + titulo, item);
        item.performClick();
        Dispositivo.idle();
    }

    protected static View conTexto(View view, String texto) {
        // isShown rejects views that are hidden or under a hidden parent, so only an open row menu
        // matches. The search is depth-first and returns the first match.
        if (view.isShown() && view instanceof TextView && texto.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View encontrado = conTexto(((ViewGroup) view).getChildAt(i), texto);
                if (encontrado != null) return encontrado;
            }
        }
        return null;
    }

    /** Starts the activity that one started for a result, and returns the started one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T abrirResultado(Activity desde, ShadowActivity.IntentForResult[] pedido) throws Exception {
        // The array carries the start record out to the caller, who must pass it to devolver.
        // Robolectric's getNextStartedActivityForResult also removes the record it returns.
        pedido[0] = shadowOf(desde).getNextStartedActivityForResult();
        assertNotNull("se abrió otra pantalla", pedido[0]);
        return (T) Dispositivo.iniciar(pedido[0].intent);
    }

    /** Hands the result of a finished activity back to the one that started it. */
    protected static void devolver(Activity desde, ShadowActivity.IntentForResult pedido, Activity terminada) {
        // The original intent lets Robolectric match the request code of the start; idle runs what
        // the result handler posts.
        shadowOf(desde).receiveResult(pedido.intent, shadowOf(terminada).getResultCode(), shadowOf(terminada).getResultIntent());
        Dispositivo.idle();
    }

    /** Saves the order as delivered and not sent yet, as the delivery screen does. */
    protected static void guardarPendiente(Context context, String nro) {
        EntregaDataSource eds = new EntregaDataSource(context);
        eds.open();
        for (EntregaBean e : eds.getEntregas()) {
            if (e.nro_pedido.equals(nro)) {
                // estado 2 is the delivered state. Only an event record is written, not the order
                // row, and every order with that number gets one.
                e.estado = 2;
                // Reads the seller set on the application, so this must run after ingresar.
                e.cod_usuario = ((DeliveryApplication) context.getApplicationContext()).getVendedor().codigo;
                e.datos_adicionales = "[]";
                RegistroEventoDataSource reds = new RegistroEventoDataSource(context);
                reds.open();
                reds.guardarRegistroEvento(e);
                reds.close();
            }
        }
        eds.close();
    }

    /** Opens the filter screen, taps the tab with that name, lets the test choose, applies it and hands it back. */
    protected static FiltrosActivity filtrar(HorzScrollWithListMenu lista, String tab, Filtro eleccion) throws Exception {
        lista.findViewById(R.id.btn_filter).performClick();
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        FiltrosActivity filtros = abrirResultado(lista, pedido);
        TabLayout tabs = (TabLayout) filtros.findViewById(R.id.tabs);
        // The name of the tab the screen opened on, kept before switching tabs.
        String abierto = tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
        ((View) conTexto(tabs, tab).getParent()).performClick();
        Dispositivo.idle();
        // The test's choice acts on the content shown for that tab.
        eleccion.elegir((ViewGroup) filtros.findViewById(R.id.layContenidoFiltros));
        filtros.findViewById(R.id.btnAplicarFiltro).performClick();
        devolver(lista, pedido[0], filtros);
        // Putting the saved tab name into the title lets tests check which tab the screen opened
        // on, such as Cargas right after a Cargas filter.
        filtros.setTitle(abierto);
        return filtros;
    }

    interface Filtro {
        void elegir(ViewGroup filtros);
    }

    /** Plays the camera: writes a real JPEG where the app asked, then answers RESULT_OK. */
    protected static File tomarFoto(EntregaActivity entrega, View botonFoto) throws Exception {
        botonFoto.performClick();
        return responderCamara(entrega);
    }

    /** Answers the camera that the screen started. */
    protected static File responderCamara(EntregaActivity entrega) throws Exception {
        return responderCamara(entrega, shadowOf(entrega).getNextStartedActivityForResult());
    }

    protected static File responderCamara(EntregaActivity entrega, ShadowActivity.IntentForResult camara) throws Exception {
        // mCurrentPhotoPath is parsed as a URI and getPath gives the file path; its folder is
        // created if it is missing.
        File foto = new File(Uri.parse(entrega.mCurrentPhotoPath).getPath());
        foto.getParentFile().mkdirs();
        // A 640×480 bitmap in one colour, compressed as JPEG at quality 90, makes a real image
        // file that the app can decode.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(foto)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, because the photo is already on disk at the path the screen
        // chose.
        shadowOf(entrega).receiveResult(camara.intent, Activity.RESULT_OK, new Intent());
        Dispositivo.idle();
        return foto;
    }
}
