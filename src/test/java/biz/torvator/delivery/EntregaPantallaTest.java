/*
 * Drives EntregaActivity the way a user reaches it. Each test syncs scenario data through the
 * EscenarioApp helpers, swipes an order in the list and picks an action, then starts the screen
 * with the intent the list fired. It then checks what the screen shows, the rows it writes to the
 * unsent-events table, and its exchanges with the camera, the photo viewer and the biometric app.
 * The pantalla controller is kept so that tests can recreate the activity or save its state.
 * Biometric tests first register a fake package in the shadow package manager and inject that
 * app's answers with receiveResult.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.stub.Dispositivo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The delivery screen, opened from the order list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class EntregaPantallaTest extends EscenarioApp {

    /**
     * Kept as fields so the test body can use what abrir and iniciar set up; pantalla serves
     * recreate and saveInstanceState.
     */
    private HorzScrollWithListMenu lista;
    private ActivityController<EntregaActivity> pantalla;

    /** Syncs as jperez, gives the list a GPS fix, and opens the row's action. */
    private EntregaActivity abrir(String nro, String accion) throws Exception {
        lista = sincronizada("jperez", "entrega1");
        // A recent network location (current wall time and elapsed time, accuracy 10) is simulated
        // before the screen starts; a saved row must carry it as "-12.5", "-77.5" and "10".
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-12.5);
        fix.setLongitude(-77.5);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) lista.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // posicion finds the row of order nro, and deslizarYElegir opens its slide menu and picks
        // the action labelled accion, "Entrega" or "Excepción".
        deslizarYElegir(lista, posicion(lista, nro), accion);
        // The list starts the screen for a result; that same intent is replayed here in a real
        // activity.
        return iniciar(shadowOf(lista).getNextStartedActivityForResult().intent);
    }

    private EntregaActivity iniciar(Intent intent) {
        // setup runs create, start and resume before any view is read, and the controller is kept
        // for recreation.
        pantalla = Robolectric.buildActivity(EntregaActivity.class, intent).setup();
        Dispositivo.idle();
        return pantalla.get();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View foto(EntregaActivity e, int i) {
        return ((LinearLayout) e.findViewById(R.id.layFotos)).getChildAt(i);
    }

    /** The extra-data view of item i (the label is child 0 of its row). */
    private static View dato(EntregaActivity e, int i) {
        // Items follow configuration order; for order 1001, index 0 is OBS, 1 is BULTOS and 2 is
        // RECEPTOR, as the saved JSON in the first test shows.
        return ((ViewGroup) ((ViewGroup) e.findViewById(R.id.layDatosAdicionales)).getChildAt(i)).getChildAt(1);
    }

    private static ArrayList<EntregaBean> guardados() {
        // These are the rows the screen saved and has not sent; an empty list proves that a
        // rejected save wrote nothing.
        RegistroEventoDataSource reds = new RegistroEventoDataSource(Dispositivo.app());
        reds.open();
        ArrayList<EntregaBean> r = reds.getRegistrosNoEnviados();
        reds.close();
        return r;
    }

    @Test
    public void entregaMuestraConfiguracionYPedidoYGuardaConFotoYDatos() throws Exception {
        EntregaActivity e = abrir("1001", "Entrega");
        assertEquals("N° Pedido", texto(e, R.id.txvLblNroPedido));
        assertEquals("Cliente", texto(e, R.id.txvLblCliente));
        assertEquals("01PD-1001", texto(e, R.id.txvNroPedido));
        assertEquals("ANA TORRES", texto(e, R.id.txvCliente));
        assertEquals("2", texto(e, R.id.txvPaquetes));
        assertEquals("999111222", texto(e, R.id.txvContacto));
        assertEquals("FRAGIL", texto(e, R.id.txvOtros));
        // Two photo buttons are offered, but one photo is enough for a valid save below.
        assertEquals(2, ((LinearLayout) e.findViewById(R.id.layFotos)).getChildCount());
        assertEquals(View.GONE, e.findViewById(R.id.layChequeo).getVisibility());

        EditText obs = (EditText) dato(e, 0);
        obs.setText("ENTREGADO EN LA RECEPCION DEL EDIFICIO");
        // Input stops at 20 characters, so the long text is cut; BULTOS likewise keeps three
        // digits, saving "123" from "12345".
        assertEquals("ENTREGADO EN LA RECE", obs.getText().toString());
        EditText bultos = (EditText) dato(e, 1);
        assertEquals(InputType.TYPE_CLASS_NUMBER, bultos.getInputType());
        bultos.setText("12345");
        Spinner receptor = (Spinner) dato(e, 2);
        assertEquals("TITULAR", receptor.getItemAtPosition(0).toString());
        receptor.setSelection(1);
        ((CheckBox) e.findViewById(R.id.chk_estoy_puerta)).setChecked(true);

        e.findViewById(R.id.btnAccion).performClick();
        // With no photo yet, the minimum-photo rule blocks the save and the screen stays open.
        assertEquals("Cantidad de fotos mínima: 1", toast());
        assertFalse(e.isFinishing());
        assertTrue(guardados().isEmpty());

        // tomarFoto clicks the button, answers the camera and returns the file that was written.
        File f = tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        EntregaBean g = guardados().get(0);
        // estado 2 marks a delivery here and 1 an exception below; on a delivery motivo_no_entrega
        // is an empty string, not null.
        assertEquals(2, g.estado);
        assertEquals("", g.motivo_no_entrega);
        assertEquals("-12.5", g.latitud);
        assertEquals("-77.5", g.longitud);
        assertEquals("10", g.precision_posicion);
        // One photo is stored as a file: URI; several are joined with "|", as
        // estadoSeConservaAlRecrearLaPantalla checks.
        assertEquals("file:" + f.getAbsolutePath(), g.ruta_fotos);
        // datos_adicionales is a JSON array of [code, value] pairs in configuration order; a
        // spinner's value is its selected text, FAMILIAR at position 1.
        assertEquals("[[\"OBS\",\"ENTREGADO EN LA RECE\"],[\"BULTOS\",\"123\"],[\"RECEPTOR\",\"FAMILIAR\"]]", g.datos_adicionales);
        assertEquals("U001", g.cod_usuario);
        // The at-the-door box is saved as the string "1".
        assertEquals("1", g.estoy_en_puerta);
        assertTrue(g.fecha_actualizacion.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void excepcionGuardaElMotivoElegido() throws Exception {
        EntregaActivity e = abrir("1002", "Excepción");
        assertEquals("Excepción", texto(e, R.id.btnAccion));
        ViewGroup datos = (ViewGroup) e.findViewById(R.id.layDatosAdicionales);
        // On an exception the reason spinner is the last child of layDatosAdicionales, after the
        // configured items; it has three entries, and position 1 saves code M02.
        Spinner motivos = (Spinner) datos.getChildAt(datos.getChildCount() - 1);
        assertEquals(3, motivos.getCount());
        motivos.setSelection(1);
        ((EditText) dato(e, 0)).setText("PORTON CERRADO");
        e.findViewById(R.id.btnAccion).performClick();
        assertEquals("Cantidad de fotos mínima: 1", toast());
        assertTrue(guardados().isEmpty());

        tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        assertTrue(e.isFinishing());
        EntregaBean g = guardados().get(0);
        assertEquals(1, g.estado);
        assertEquals("M02", g.motivo_no_entrega);
        // Only the exception's own field, DETALLE, goes into datos_adicionales.
        assertEquals("[[\"DETALLE\",\"PORTON CERRADO\"]]", g.datos_adicionales);
    }

    @Test
    public void fotoSeTomaAunqueLaPantallaSeRecreeConLaCamaraAbierta() throws Exception {
        EntregaActivity e = abrir("1001", "Entrega");
        File f1 = tomarFoto(e, foto(e, 0));
        // Photo file names resolve only to the second, so waiting over a second keeps two photos
        // from sharing a name.
        Thread.sleep(1100);
        foto(e, 1).performClick();
        // The camera is launched, then the activity is recreated before the camera answers; the
        // new instance must still know which button and which file the answer belongs to.
        ShadowActivity.IntentForResult camara = shadowOf(e).getNextStartedActivityForResult();
        e = pantalla.recreate().get();
        Dispositivo.idle();
        File f2 = responderCamara(e, camara);
        // The first photo survives recreation, and the second is mapped to button 1 of the new
        // instance.
        assertTrue(f1.exists());
        assertEquals("file:" + f2.getAbsolutePath(), e.getRutasFotos().get(foto(e, 1)));
        assertEquals(2, e.getRutasFotos().size());
    }

    @Test
    public void fotoPorElProveedorSeVeSeBorraYSeVuelveATomar() throws Exception {
        EntregaActivity e = abrir("1001", "Entrega");
        foto(e, 0).performClick();
        Intent camara = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        String uri = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
        // The camera writes through a content URI of the app's own provider, with names starting
        // JPEG_, while the stored path is a file: URI in Pictures.
        assertTrue(uri, uri.startsWith("content://biz.torvator.delivery.provider/fotos/JPEG_"));

        File primera = tomarFoto(e, foto(e, 0));
        ImageButton boton = (ImageButton) foto(e, 0);
        assertTrue(boton.getDrawable() instanceof BitmapDrawable);
        assertEquals("Pictures", primera.getParentFile().getName());

        boton.performClick();
        // A button that already has a photo opens FotoActivity with that file instead of the
        // camera.
        ShadowActivity.IntentForResult ver = shadowOf(e).getNextStartedActivityForResult();
        assertEquals("file:" + primera.getAbsolutePath(), ver.intent.getStringExtra("ruta_foto"));
        FotoActivity visor = Dispositivo.iniciar(ver.intent);
        visor.findViewById(R.id.btnTomarOtraFoto).performClick();
        // photo files are named to the second
        Thread.sleep(1100);
        // devolver hands the viewer's answer back. Option 1 starts the camera again, and once it
        // answers, the old file is gone and the button maps to the new one.
        devolver(e, ver, visor);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(e).peekNextStartedActivityForResult().intent.getAction());
        File segunda = responderCamara(e);
        assertNotEquals(primera, segunda);
        assertFalse(primera.exists());
        assertEquals("file:" + segunda.getAbsolutePath(), e.getRutasFotos().get(boton));

        boton.performClick();
        ver = shadowOf(e).getNextStartedActivityForResult();
        visor = Dispositivo.iniciar(ver.intent);
        visor.findViewById(R.id.btnBorrarFoto).performClick();
        devolver(e, ver, visor);
        // Option 0 empties the button's bitmap, deletes the file and drops its entry from the
        // photo map.
        assertNull(((BitmapDrawable) boton.getDrawable()).getBitmap());
        assertFalse(segunda.exists());
        assertTrue(e.getRutasFotos().isEmpty());
    }

    @Test
    public void chequeoObligatorioSeEligeYSeGuarda() throws Exception {
        EntregaActivity e = abrir("1003", "Entrega");
        // Order 1003 requires a check, so its block is shown. The first entry is a prompt, and
        // position 2 saves code C02.
        assertEquals(View.VISIBLE, e.findViewById(R.id.layChequeo).getVisibility());
        Spinner chequeo = (Spinner) e.findViewById(R.id.spin_chequeo);
        assertEquals(3, chequeo.getCount());
        assertEquals("--- SELECCIONE CHEQUEO ---", chequeo.getItemAtPosition(0).toString());
        assertEquals("CONFORME", chequeo.getItemAtPosition(1).toString());
        tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        // A photo is present but the prompt is still selected, so the save is refused.
        assertEquals("Seleccione el chequeo", toast());
        assertTrue(guardados().isEmpty());
        chequeo.setSelection(2);
        e.findViewById(R.id.btnAccion).performClick();
        assertEquals("C02", guardados().get(0).resultado_codChequeo);
    }

    private static Intent resultadoBiometrico(String idTrx, int intentos, String result) {
        // Builds the extras the biometric app answers with: transaction id, attempts used, result
        // payload and query time.
        return new Intent().putExtra("idTrx", idTrx).putExtra("cantidadIntentos", intentos)
                .putExtra("result", result).putExtra("fechaHoraConsulta", "2026-12-17 10:00");
    }

    private static void instalarAppBiometrica() {
        PackageInfo biometrica = new PackageInfo();
        // Only the package name is registered, which is enough for the screen to treat the app as
        // installed.
        biometrica.packageName = "pe.biometria.huella";
        shadowOf(Dispositivo.app().getPackageManager()).installPackage(biometrica);
    }

    private static ShadowActivity.IntentForResult lanzarBiometria(EntregaActivity e) {
        e.findViewById(R.id.img_validacion_biometrica).performClick();
        return shadowOf(e).getNextStartedActivityForResult();
    }

    @Test
    public void biometriaSinAppOfreceDescargaYObligatoriaNoSeOmite() throws Exception {
        // Order 2001 requires biometric validation, so even with a photo the save is rejected
        // until it is done.
        EntregaActivity e = abrir("2001", "Entrega");
        assertEquals(View.VISIBLE, e.findViewById(R.id.layValidacionBiometrica).getVisibility());
        tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        assertEquals("Realice la validación biométrica", toast());
        assertTrue(guardados().isEmpty());

        e.findViewById(R.id.img_validacion_biometrica).performClick();
        assertEquals("La aplicación biométrica no está instalada ¿Desea descargarla?", mensaje());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // Accepting the prompt opens the store page for the missing package.
        assertEquals("market://details?id=pe.biometria.huella", shadowOf(e).getNextStartedActivity().getDataString());
    }

    @Test
    public void biometriaCuentaIntentosYSuFallaPermiteLaExcepcion() throws Exception {
        instalarAppBiometrica();
        EntregaActivity e = abrir("2001", "Entrega");
        ShadowActivity.IntentForResult llamada = lanzarBiometria(e);
        assertEquals("pe.biometria.huella.ui.main.MainFragmentActivity", llamada.intent.getComponent().getClassName());
        // The call carries the seller's pin, the remaining attempts and the order number; 3 is the
        // starting budget for this order.
        assertEquals("jperez01", llamada.intent.getStringExtra("m_pin"));
        assertEquals(3, llamada.intent.getIntExtra("m_reintentos", 0));
        assertEquals("2001", llamada.intent.getStringExtra("n_orden"));

        // -1: attempts used without an answer; they add up
        shadowOf(e).receiveResult(llamada.intent, Activity.RESULT_OK, resultadoBiometrico("-1", 1, ""));
        llamada = lanzarBiometria(e);
        // Remaining attempts drop by the count each answer reports: 3, then 2, then 1.
        assertEquals(2, llamada.intent.getIntExtra("m_reintentos", 0));
        shadowOf(e).receiveResult(llamada.intent, Activity.RESULT_OK, resultadoBiometrico("-1", 1, ""));
        assertEquals(1, lanzarBiometria(e).intent.getIntExtra("m_reintentos", 0));

        // a failed check: only the phone check and the biometric exception are left
        shadowOf(e).receiveResult(llamada.intent, Activity.RESULT_OK, resultadoBiometrico("-7", 3, "Huella no coincide"));
        assertEquals("Huella no coincide", toast());
        // After a failure Cancelar is hidden and a biometric-exception button appears. The
        // fingerprint button only shows a toast, while the phone button still opens the dialer.
        assertEquals(View.GONE, e.findViewById(R.id.btn_cancelar).getVisibility());
        Button excepcion = (Button) e.findViewById(R.id.btn_excepcion_biometrica);
        assertEquals(View.VISIBLE, excepcion.getVisibility());
        e.findViewById(R.id.img_validacion_biometrica).performClick();
        assertEquals("Verificación biométrica deshabilitada", toast());
        e.findViewById(R.id.img_validacion_telefonica).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(e).getNextStartedActivity().getAction());

        tomarFoto(e, foto(e, 0));
        excepcion.performClick();
        EntregaBean g = guardados().get(0);
        assertEquals(1, g.estado);
        // The exception saves estado 1 with reason M09 and the attempts used, 3, as a string.
        assertEquals("M09", g.motivo_no_entrega);
        assertEquals("3", g.reniec_intentos);
    }

    @Test
    public void biometriaConIntentosAgotadosSoloOfreceLaLlamada() throws Exception {
        instalarAppBiometrica();
        EntregaActivity e = abrir("2001", "Entrega");
        // One answer reporting all 3 attempts used exhausts the budget. The recreated screen still
        // refuses to launch the app, so the count survives recreation.
        shadowOf(e).receiveResult(lanzarBiometria(e).intent, Activity.RESULT_OK, resultadoBiometrico("-1", 3, ""));
        e = pantalla.recreate().get();
        // Cleared so that the null check below sees only activities started after recreation.
        shadowOf(e).clearNextStartedActivities();
        e.findViewById(R.id.img_validacion_biometrica).performClick();
        assertEquals("Verificación biométrica deshabilitada", toast());
        assertNull(shadowOf(e).getNextStartedActivity());
        e.findViewById(R.id.img_validacion_telefonica).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(e).getNextStartedActivity().getAction());
    }

    @Test
    public void biometriaSinCodigoSeOfreceYCancelarlaSinDatosNoCierraLaPantalla() throws Exception {
        instalarAppBiometrica();
        lista = sincronizada("jperez", "entrega1");
        deslizarYElegir(lista, posicion(lista, "2001"), "Entrega");
        Intent intent = shadowOf(lista).getNextStartedActivityForResult().intent;
        EntregaBean sinCodigo = (EntregaBean) intent.getSerializableExtra("entrega");
        // The order's transaction code is removed before the screen starts, so the launch happens
        // without one.
        sinCodigo.reniec_codigo_transaccion = null;
        EntregaActivity e = iniciar(intent.putExtra("entrega", sinCodigo));
        ShadowActivity.IntentForResult llamada = lanzarBiometria(e);
        // A cancelled answer with no data must leave the screen open and still allow another
        // launch.
        shadowOf(e).receiveResult(llamada.intent, Activity.RESULT_CANCELED, null);
        assertFalse(e.isFinishing());
        assertEquals("pe.biometria.huella", lanzarBiometria(e).intent.getComponent().getPackageName());
    }

    @Test
    public void biometriaCorrectaMuestraYGuardaLaIdentidad() throws Exception {
        instalarAppBiometrica();
        EntregaActivity e = abrir("2001", "Entrega");
        ShadowActivity.IntentForResult llamada = lanzarBiometria(e);
        shadowOf(e).receiveResult(llamada.intent, Activity.RESULT_OK, resultadoBiometrico("4521", 1,
                "{nombres:'ROSA',appaterno:'SALAS',apmaterno:'RIOS',dni:'40111222',codresultado:'0',"
                        + "feccaducidaddni:'2030-01-01',restriccion:'',descerror:''}"));
        assertEquals(View.VISIBLE, e.findViewById(R.id.layDatosReniec).getVisibility());
        assertEquals("ROSA", texto(e, R.id.tv_reniec_nombres));
        assertEquals("40111222", texto(e, R.id.tv_reniec_dni));
        tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        EntregaBean g = guardados().get(0);
        assertEquals(2, g.estado);
        // The transaction id and surname from a successful check are saved with the delivery.
        assertEquals("4521", g.reniec_codigo_transaccion);
        assertEquals("SALAS", g.reniec_apellido1);
    }

    @Test
    public void cambiarAccionBorraLasFotosYPasaAExcepcion() throws Exception {
        EntregaActivity e = abrir("1001", "Entrega");
        File f = tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.lbl_cambiar_accion).performClick();
        // Confirming the switch deletes the photos already taken, swaps the labels and leaves
        // opcion 0 in the screen's intent.
        assertTrue(mensaje().startsWith("¿Seguro desea cambiar a la pantalla de Excepción?"));
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Excepción", texto(e, R.id.btnAccion));
        assertEquals("Ir a Entrega", texto(e, R.id.lbl_cambiar_accion));
        assertFalse(f.exists());
        assertTrue(e.getRutasFotos().isEmpty());
        assertEquals(0, e.getIntent().getIntExtra("opcion", -1));
    }

    @Test
    public void cambiarAExcepcionAEntregaMuestraElChequeoYLoGuarda() throws Exception {
        EntregaActivity e = abrir("1003", "Excepción");
        e.findViewById(R.id.lbl_cambiar_accion).performClick();
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Entrega", texto(e, R.id.btnAccion));
        // Going from exception to delivery shows the check block when the order requires one;
        // position 1 saves C01.
        assertEquals(View.VISIBLE, e.findViewById(R.id.layChequeo).getVisibility());
        tomarFoto(e, foto(e, 0));
        ((Spinner) e.findViewById(R.id.spin_chequeo)).setSelection(1);
        e.findViewById(R.id.btnAccion).performClick();
        assertTrue(e.isFinishing());
        assertEquals("C01", guardados().get(0).resultado_codChequeo);
    }

    @Test
    public void cancelarYAtrasConfirmanYNoGuardan() throws Exception {
        EntregaActivity e = abrir("1001", "Entrega");
        e.onBackPressed();
        assertEquals("¿Seguro desea cancelar el registro?", mensaje());
        // The negative answer keeps the screen open; confirming Cancelar finishes with RESULT_OK
        // but writes no row.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(e.isFinishing());
        e.findViewById(R.id.btn_cancelar).performClick();
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertTrue(guardados().isEmpty());
    }

    @Test
    public void loteTomaUnaFotoPorPedidoYGuardaTodos() throws Exception {
        lista = sincronizada("jperez", "entrega1");
        // Batch mode: the checkbox button turns on selection, two orders are ticked, and Entrega
        // opens one screen for both.
        lista.findViewById(R.id.btn_checkbox).performClick();
        Dispositivo.idle();
        fila(lista, "1001").findViewById(R.id.chb_seleccionado).performClick();
        fila(lista, "1002").findViewById(R.id.chb_seleccionado).performClick();
        lista.findViewById(R.id.btn_entrega).performClick();
        EntregaActivity e = iniciar(shadowOf(lista).getNextStartedActivityForResult().intent);
        // Order numbers are joined with line breaks and package counts are summed, 3 here;
        // switching the action is hidden in batch mode.
        assertEquals("01 PD-1001\n01 PD-1002", texto(e, R.id.txvNroPedido));
        assertEquals("3", texto(e, R.id.txvPaquetes));
        assertEquals(View.GONE, e.findViewById(R.id.lbl_cambiar_accion).getVisibility());
        RecyclerView filas = (RecyclerView) e.findViewById(R.id.rv_fotos_pedidos);
        // The RecyclerView has one row per order, each with its own photo button.
        assertEquals(2, filas.getChildCount());
        assertEquals("01 PD-1002", ((TextView) filas.getChildAt(1).findViewById(R.id.tv_pedido)).getText().toString());
        File f1 = tomarFoto(e, filas.getChildAt(0).findViewById(R.id.imageButton));
        Thread.sleep(1100);
        File f2 = tomarFoto(e, filas.getChildAt(1).findViewById(R.id.imageButton));

        Bundle estado = new Bundle();
        pantalla.saveInstanceState(estado);
        // Saved state holds the photo map as a JSON array whose entries carry nro_pedido, so each
        // photo stays tied to its order.
        JSONArray rutas = new JSONArray(estado.getString("rutas_fotos"));
        assertEquals(2, rutas.length());
        assertTrue(rutas.getJSONObject(0).has("nro_pedido"));

        e.findViewById(R.id.btnAccion).performClick();
        assertTrue(e.isFinishing());
        ArrayList<EntregaBean> g = guardados();
        assertEquals(2, g.size());
        // Each order gets its own row with its own photo and an empty check code.
        for (EntregaBean b : g) {
            assertEquals(2, b.estado);
            assertEquals("", b.resultado_codChequeo);
            assertEquals("file:" + (b.nro_pedido.equals("1001") ? f1 : f2).getAbsolutePath(), b.ruta_fotos);
        }
        // a row recycled for the other order neither shows nor files the first order's photo
        ImageButton boton = (ImageButton) filas.getChildAt(0).findViewById(R.id.imageButton);
        // Rebinding row 0 to position 1 makes the same button belong to order 1002, and the photo
        // map must not carry order 1001's photo over to it.
        e.pedidoFotoAdapter.onBindViewHolder((PedidoFotoAdapter.PedidoFotoViewHolder) filas.getChildViewHolder(filas.getChildAt(0)), 1);
        assertEquals("1002", e.pedidoFotoAdapter.getNroPedido(boton));
        assertNull(e.getRutasFotos().get(boton));
    }

    @Test
    public void estadoSeConservaAlRecrearLaPantalla() throws Exception {
        EntregaActivity e = abrir("1003", "Entrega");
        File f1 = tomarFoto(e, foto(e, 0));
        Thread.sleep(1100);
        File f2 = tomarFoto(e, foto(e, 1));
        ((EditText) dato(e, 0)).setText("PORTERIA");
        ((Spinner) dato(e, 2)).setSelection(1);
        ((Spinner) e.findViewById(R.id.spin_chequeo)).setSelection(1);
        ((CheckBox) e.findViewById(R.id.chk_estoy_puerta)).setChecked(true);

        // Recreation goes through saved state: text, selections, the box, both photos and the
        // drawn thumbnail must all come back.
        e = pantalla.recreate().get();
        Dispositivo.idle();
        assertEquals("PORTERIA", ((EditText) dato(e, 0)).getText().toString());
        assertEquals("FAMILIAR", ((Spinner) dato(e, 2)).getSelectedItem().toString());
        assertEquals("CONFORME", ((Spinner) e.findViewById(R.id.spin_chequeo)).getSelectedItem().toString());
        assertTrue(((CheckBox) e.findViewById(R.id.chk_estoy_puerta)).isChecked());
        assertEquals(2, e.getRutasFotos().size());
        assertTrue(((ImageButton) foto(e, 1)).getDrawable() instanceof BitmapDrawable);

        e.findViewById(R.id.btnAccion).performClick();
        String rutas = guardados().get(0).ruta_fotos;
        // The two paths are joined by "|" in no fixed order, so each one is checked with contains.
        assertEquals(2, rutas.split("\\|").length);
        assertTrue(rutas.contains("file:" + f1.getAbsolutePath()) && rutas.contains("file:" + f2.getAbsolutePath()));
    }

    @Test
    public void motivoSeConservaAlRecrearLaExcepcion() throws Exception {
        EntregaActivity e = abrir("1002", "Excepción");
        ViewGroup datos = (ViewGroup) e.findViewById(R.id.layDatosAdicionales);
        ((Spinner) datos.getChildAt(datos.getChildCount() - 1)).setSelection(2);
        e = pantalla.recreate().get();
        datos = (ViewGroup) e.findViewById(R.id.layDatosAdicionales);
        assertEquals("FALLA BIOMETRICA", ((Spinner) datos.getChildAt(datos.getChildCount() - 1)).getSelectedItem().toString());
    }

    @Test
    public void resizeBitMapImageMuestreaUnaImagenReal() throws Exception {
        File jpeg = new File(Dispositivo.app().getCacheDir(), "grande.jpg");
        Bitmap grande = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        grande.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            grande.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // A 2000×1500 JPEG asked for at 600×800 comes back at 1000×750, half size, so the image is
        // sampled down by a factor rather than scaled to the requested size.
        Bitmap reducida = Util.resizeBitMapImage(jpeg.getAbsolutePath(), 600, 800);
        assertEquals(1000, reducida.getWidth());
        assertEquals(750, reducida.getHeight());
    }
}
