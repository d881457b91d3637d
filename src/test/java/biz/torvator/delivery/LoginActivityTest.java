package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void dispositivo() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private LoginActivity lanzar() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("biz.torvator.delivery");
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void elLanzadorMuestraElLogin() {
        LoginActivity login = lanzar();
        assertEquals("v1.0", ((TextView) login.findViewById(R.id.lblVersionApp)).getText().toString());
        assertNotNull(login.findViewById(R.id.txfUsuario));
        assertNotNull(login.findViewById(R.id.txfClave));
        assertNotNull(login.findViewById(R.id.txfNroTelefono));
    }

    @Test
    public void usuarioVacioMarcaSuError() {
        LoginActivity login = lanzar();
        login.findViewById(R.id.btnIngresar).performClick();
        assertEquals("Ingrese su usuario", ((EditText) login.findViewById(R.id.txfUsuario)).getError().toString());
    }
}
