/*
 * Stand-in for the Android device that runs the app, on Robolectric: location on, the app's
 * permissions granted (as after a first run), the launcher started the way Android starts it, the
 * activities that the app starts followed, and screenshots with the texts shown.
 */
package biz.torvator.delivery.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class Dispositivo {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Location providers on, every permission the app asks for granted, and one shared storage
     * whose Pictures folder is the public one, as on a phone.
     */
    public static void preparar() throws ReflectiveOperationException {
        File imagenes = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(imagenes.getParentFile().toPath());
        // A new process starts without FileProvider's cached roots; here the process is shared.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the manifest's launcher activity (the application is already created). */
    public static Activity lanzar() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return iniciar(launcher);
    }

    /** Starts the activity an intent names, through its whole start-up lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T iniciar(Intent intent) throws Exception {
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("la condición no se cumplió en 20 s");
            Thread.sleep(50);
        }
    }

    /** The next activity the app starts, waiting for it. */
    public static Intent siguienteActividad() throws InterruptedException {
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return siguiente[0];
    }

    /** Writes target/screenshots/NAME.png of the activity's window and NAME.txt with the texts it shows. */
    public static File captura(Activity activity, String nombre) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots", nombre + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder textos = new StringBuilder();
        textos(root, textos);
        Files.write(new File("target/screenshots", nombre + ".txt").toPath(), textos.toString().getBytes(StandardCharsets.UTF_8));
        return png;
    }

    private static void textos(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            sb.append(tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
