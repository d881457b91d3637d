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

    private HorzScrollWithListMenu lista;
    private ActivityController<EntregaActivity> pantalla;

    /** Syncs as jperez, gives the list a GPS fix, and opens the row's action. */
    private EntregaActivity abrir(String nro, String accion) throws Exception {
        lista = sincronizada("jperez", "entrega1");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-12.5);
        fix.setLongitude(-77.5);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) lista.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        deslizarYElegir(lista, posicion(lista, nro), accion);
        return iniciar(shadowOf(lista).getNextStartedActivityForResult().intent);
    }

    private EntregaActivity iniciar(Intent intent) {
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
        return ((ViewGroup) ((ViewGroup) e.findViewById(R.id.layDatosAdicionales)).getChildAt(i)).getChildAt(1);
    }

    private static ArrayList<EntregaBean> guardados() {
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
        assertEquals(2, ((LinearLayout) e.findViewById(R.id.layFotos)).getChildCount());
        assertEquals(View.GONE, e.findViewById(R.id.layChequeo).getVisibility());

        EditText obs = (EditText) dato(e, 0);
        obs.setText("ENTREGADO EN LA RECEPCION DEL EDIFICIO");
        assertEquals("ENTREGADO EN LA RECE", obs.getText().toString());
        EditText bultos = (EditText) dato(e, 1);
        assertEquals(InputType.TYPE_CLASS_NUMBER, bultos.getInputType());
        bultos.setText("12345");
        Spinner receptor = (Spinner) dato(e, 2);
        assertEquals("TITULAR", receptor.getItemAtPosition(0).toString());
        receptor.setSelection(1);
        ((CheckBox) e.findViewById(R.id.chk_estoy_puerta)).setChecked(true);

        e.findViewById(R.id.btnAccion).performClick();
        assertEquals("Cantidad de fotos mínima: 1", toast());
        assertFalse(e.isFinishing());
        assertTrue(guardados().isEmpty());

        File f = tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        EntregaBean g = guardados().get(0);
        assertEquals(2, g.estado);
        assertEquals("", g.motivo_no_entrega);
        assertEquals("-12.5", g.latitud);
        assertEquals("-77.5", g.longitud);
        assertEquals("10", g.precision_posicion);
        assertEquals("file:" + f.getAbsolutePath(), g.ruta_fotos);
        assertEquals("[[\"OBS\",\"ENTREGADO EN LA RECE\"],[\"BULTOS\",\"123\"],[\"RECEPTOR\",\"FAMILIAR\"]]", g.datos_adicionales);
        assertEquals("U001", g.cod_usuario);
        assertEquals("1", g.estoy_en_puerta);
        assertTrue(g.fecha_actualizacion.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void excepcionGuardaElMotivoElegido() throws Exception {
        EntregaActivity e = abrir("1002", "Excepción");
        assertEquals("Excepción", texto(e, R.id.btnAccion));
        ViewGroup datos = (ViewGroup) e.findViewById(R.id.layDatosAdicionales);
        Spinner motivos = (Spinner) datos.getChildAt(datos.getChildCount() - 1);
        assertEquals(3, motivos.getCount());
        motivos.setSelection(1);
        e.findViewById(R.id.btnAccion).performClick();
        assertEquals("Cantidad de fotos mínima: 1", toast());
        assertTrue(guardados().isEmpty());

        tomarFoto(e, foto(e, 0));
        e.findViewById(R.id.btnAccion).performClick();
        assertTrue(e.isFinishing());
        EntregaBean g = guardados().get(0);
        assertEquals(1, g.estado);
        assertEquals("M02", g.motivo_no_entrega);
    }

    @Test
    public void fotoPorElProveedorSeVeSeBorraYSeVuelveATomar() throws Exception {
        EntregaActivity e = abrir("1001", "Entrega");
        foto(e, 0).performClick();
        Intent camara = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        String uri = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
        assertTrue(uri, uri.startsWith("content://biz.torvator.delivery.provider/fotos/JPEG_"));

        File primera = tomarFoto(e, foto(e, 0));
        ImageButton boton = (ImageButton) foto(e, 0);
        assertTrue(boton.getDrawable() instanceof BitmapDrawable);
        assertEquals("Pictures", primera.getParentFile().getName());

        boton.performClick();
        ShadowActivity.IntentForResult ver = shadowOf(e).getNextStartedActivityForResult();
        assertEquals("file:" + primera.getAbsolutePath(), ver.intent.getStringExtra("ruta_foto"));
        FotoActivity visor = Dispositivo.iniciar(ver.intent);
        visor.findViewById(R.id.btnTomarOtraFoto).performClick();
        // photo files are named to the second
        Thread.sleep(1100);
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
        assertNull(((BitmapDrawable) boton.getDrawable()).getBitmap());
        assertFalse(segunda.exists());
        assertTrue(e.getRutasFotos().isEmpty());
    }
}
