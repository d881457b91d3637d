/*
 * Calls Util's static helpers one group per test: dates, BigDecimal discounts, connectivity, phone
 * data, intents and sizes. It also draws MyView into a bitmap and samples its pixels. Network
 * state comes from the ConnectivityManager shadow. Dates are checked by format or against
 * Calendar, since the clock is not fixed.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Util's public calls and MyView's drawing. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void fechasYDiaDeLaSemana() {
        assertTrue(Util.getFechaHoy().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(Util.getHoraHHMMSS().matches("\\d{2}:\\d{2}:\\d{2}"));
        assertTrue(Util.getFechaReloj().matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}"));
        int dia = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // getDiaSemana counts Monday as 1 through Sunday as 7, while Calendar has SUNDAY = 1 and
        // MONDAY = 2. Monday gives 2 - 1 = 1, and Sunday maps to 7.
        assertEquals(dia == Calendar.SUNDAY ? 7 : dia - 1, Util.getDiaSemana());
    }

    @Test
    public void aritmeticaDeDescuentos() {
        // compareTo ignores scale, so 170 and 170.00 both pass. aplicarDescuento(200, 15) removes
        // 15%: 200 - 30 = 170, and valorDescuento returns the 30. f_valor takes the percentage
        // first: 50 minus 10% gives 45.
        assertEquals(0, new BigDecimal("170").compareTo(Util.aplicarDescuento(new BigDecimal("200"), new BigDecimal("15"))));
        assertEquals(0, new BigDecimal("30").compareTo(Util.valorDescuento(new BigDecimal("200"), new BigDecimal("15"))));
        assertEquals(0, new BigDecimal("45").compareTo(Util.f_valor(new BigDecimal("10"), new BigDecimal("50"))));
        // This assertEquals uses BigDecimal.equals, so the result must also have scale 5. 1.234565
        // gives 1.23457: the final 5 rounds up although the digit before it, 6, is even, so the
        // rounding is not half-even.
        assertEquals(new BigDecimal("1.23457"), Util.redondearMonto(new BigDecimal("1.234565")));
    }

    @Test
    public void conectividad() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is connected Wi-Fi, so Util reports connected, Wi-Fi, not mobile, and
        // fast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Util.isConnected(app));
        assertTrue(Util.isConnectedWifi(app));
        assertFalse(Util.isConnectedMobile(app));
        assertTrue(Util.isConnectedFast(app));
        // isConnectionFast decides from type and subtype alone: on mobile, EDGE is slow and LTE is
        // fast.
        assertFalse(Util.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertTrue(Util.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // With no active network isConnected is false, and an address without a scheme is reported
        // unreachable.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Util.isConnected(app));
        assertFalse(Util.isServerReachable("sin esquema"));
    }

    @Test
    public void informacionDelTelefono() {
        ArrayList<String[]> datos = Util.informacionTelefono(app);
        // The phone data is eight name/value pairs in a fixed order. imei comes second and is
        // empty here; app_version comes last as 1.0.
        assertEquals(8, datos.size());
        assertEquals("imei", datos.get(1)[0]);
        assertEquals("", datos.get(1)[1]);
        assertEquals("app_version", datos.get(7)[0]);
        assertEquals("1.0", datos.get(7)[1]);
    }

    @Test
    public void wazeAppInstaladaYPixeles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.abrirWaze("-12.1", "-77.2", activity);
        // abrirWaze starts a VIEW intent with data ?ll=<lat>,<lon> under the waze scheme, using
        // both strings unchanged.
        Intent waze = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, waze.getAction());
        assertEquals("waze://?ll=-12.1,-77.2", waze.getDataString());
        // The app's own package counts as installed; an unknown package name does not.
        assertTrue(Util.verificarAppInstalada(app, app.getPackageName()));
        assertFalse(Util.verificarAppInstalada(app, "no.instalada"));
        float densidad = activity.getResources().getDisplayMetrics().density;
        // The result is 10 dp times the density, cut to an int; at density 1.5 it would be 15.
        assertEquals((int) (10 * densidad), Util.getPixelsFromDPs(activity, 10));
    }

    @Test
    public void myViewDibujaFondoNegroYCirculoRojo() {
        // Laid out at 100 by 100 and drawn into a bitmap, the view is red at (25, 25) and black at
        // (80, 80) and at the corner (2, 2).
        MyView vista = new MyView(app, null);
        vista.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(25, 25));
        assertEquals(Color.BLACK, bitmap.getPixel(80, 80));
        assertEquals(Color.BLACK, bitmap.getPixel(2, 2));
    }
}
