/*
 * Drives LoginActivity through its launch checks and buttons. Each test starts from the device
 * state that the @Before method sets: GPS on and three permissions granted. A test may take one
 * piece of that state away, then launches with lanzar and reads the result off the views or the
 * latest AlertDialog. Both lanzar and pulsar idle the main looper after acting, so any work posted
 * to the main thread has run before the test asserts.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void dispositivo() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This is the baseline under which launch ends on the plain login form. @Before runs ahead
        // of each test, so a test that needs a dialog overrides it afterwards.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setup() takes the activity from create to resume, using the same intent the package manager
     * gives a launcher.
     */
    private LoginActivity lanzar() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("biz.torvator.delivery");
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idling after the click lets whatever the button's listener posts run before the test checks,
     * such as finishing or showing another dialog.
     */
    private static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void elLanzadorMuestraElLogin() {
        LoginActivity login = lanzar();
        // The label shows the app version with a v in front; UtilTest expects "1.0" as the
        // app_version pair from Util.informacionTelefono.
        assertEquals("v1.0", ((TextView) login.findViewById(R.id.lblVersionApp)).getText().toString());
        assertNotNull(login.findViewById(R.id.txfUsuario));
        assertNotNull(login.findViewById(R.id.txfClave));
        assertNotNull(login.findViewById(R.id.txfNroTelefono));
    }

    @Test
    public void sinUbicacionMuestraElDialogoDelGps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both location providers go off before launch, overriding @Before; the dialog's message
        // is matched by its start only.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LoginActivity login = lanzar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialogo).getMessage()).startsWith("El GPS ha sido deshabilitado"));
        pulsar(dialogo, AlertDialog.BUTTON_NEGATIVE);
        // The negative button finishes the activity rather than only closing the dialog.
        assertTrue(login.isFinishing());
    }

    @Test
    public void permisoFaltanteSePideYUnaNegativaLoVuelveAPedir() {
        // Only fine location is taken back; the other two grants from @Before still hold.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = lanzar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.mensaje_solicitar_permisos), String.valueOf(shadowOf(dialogo).getMessage()));
        assertEquals("Salir", dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
        // The positive button leads to a runtime permission request, which the shadow records
        // instead of showing a system prompt.
        ShadowActivity.PermissionsRequest pedido = shadowOf(login).getLastRequestedPermission();
        assertEquals(LoginActivity.REQUEST_PERMISOS, pedido.requestCode);
        // The test answers the request by hand with a single denial and expects the activity to
        // ask again with a fresh dialog: a different instance, already showing.
        login.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotSame(dialogo, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void conRazonDelPermisoSoloSePuedeSalir() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the rationale flag set, launch shows the other message. Its one usable button is
        // the positive one labelled Salir, and the negative button is present but GONE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LoginActivity login = lanzar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.mensaje_error_sin_permisos), String.valueOf(shadowOf(dialogo).getMessage()));
        assertEquals("Salir", dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void salirPideConfirmacionYNoSeQueda() {
        LoginActivity login = lanzar();
        login.findViewById(R.id.btnSalir).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esta seguro de salir?", String.valueOf(shadowOf(dialogo).getMessage()));
        // Declining the confirmation closes the dialog and leaves the activity running.
        pulsar(dialogo, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialogo.isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void usuarioVacioMarcaSuError() {
        LoginActivity login = lanzar();
        // With every field empty, the first error lands on the user field; ServicioTest walks the
        // other two fields in turn.
        login.findViewById(R.id.btnIngresar).performClick();
        assertEquals("Ingrese su usuario", ((EditText) login.findViewById(R.id.txfUsuario)).getError().toString());
    }
}
