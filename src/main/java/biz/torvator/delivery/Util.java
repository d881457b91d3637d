/*
 * Static helpers shared across the app: weekday and date strings, percentage discounts on
 * BigDecimal, a styled toast, memory-bounded bitmap decoding, server and network checks, device
 * details, launching Waze, a package check and dp-to-pixel conversion. The methods share no state
 * beyond the two scale constants, and each call stands alone.
 */
package biz.torvator.delivery;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Util {

    public static final int MONTOS_DECIMALES = 5;
    public static final int DOCUMENTOS_DECIMALES = 2;

    /**
     * Renumbers Calendar's Sunday-first week (Sunday 1 to Saturday 7) to Monday 1 through Sunday
     * 7; for example Sunday, DAY_OF_WEEK 1, gives 7. The final 0 is reached only if DAY_OF_WEEK is
     * outside those seven values.
     */
    public static int getDiaSemana() {

        int dia = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        switch (dia) {
            case Calendar.SUNDAY:
                return 7;

            case Calendar.MONDAY:
                return 1;

            case Calendar.TUESDAY:
                return 2;

            case Calendar.WEDNESDAY:
                return 3;

            case Calendar.THURSDAY:
                return 4;

            case Calendar.FRIDAY:
                return 5;

            case Calendar.SATURDAY:
                return 6;

        }

        return 0;
    }


    /**
     * Each call builds its own formatter, using the default locale and time zone, so no
     * SimpleDateFormat is shared between threads.
     */
    public static String getFechaHoy(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getHoraHHMMSS(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getFechaReloj(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * descuento is a percentage. Example: monto 200, descuento 15 gives 0.15, then 200 - 30.00 =
     * 170.00. Dividing by 100 always terminates, so divide without a rounding mode does not throw
     * here.
     */
    public static BigDecimal aplicarDescuento(BigDecimal monto, BigDecimal descuento){
        BigDecimal decimal = descuento.divide(new BigDecimal("100"));
        return monto.subtract(monto.multiply(decimal));
    }

    /**
     * Gives the amount removed, 30.00 for the same inputs; aplicarDescuento equals monto minus
     * this.
     */
    public static BigDecimal valorDescuento(BigDecimal monto, BigDecimal descuento){
        BigDecimal decimal = descuento.divide(new BigDecimal("100"));
        return monto.multiply(decimal);
    }

    /**
     * Computes (100 - descuento) * neto / 100, the same net as aplicarDescuento with the arguments
     * reversed: descuento 15, neto 200 gives 85 * 200 / 100 = 170.
     */
    public static BigDecimal f_valor(BigDecimal descuento, BigDecimal neto){
        return new BigDecimal("100").subtract(descuento).multiply(neto).divide(new BigDecimal("100"));
    }

    /**
     * Rounds half up to five decimals: 1.234565 becomes 1.23457, 1.234564 becomes 1.23456.
     */
    public static BigDecimal redondearMonto(BigDecimal bigDecimal){
        return bigDecimal.setScale(MONTOS_DECIMALES, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * Only below Android O is the toast's view recolored; from O on the default look is kept.
     */
    public static void mostrarToast(Context context, String mensaje, int duracion){
        Toast toast = Toast.makeText(context, mensaje, duracion);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            toast.getView().setBackgroundColor(0xEE0071BC);
        }
        toast.show();
    }


    public static Bitmap resizeBitMapImage(String filePath, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitMapImage = null;

        // The bounds used below come from options.outWidth and outHeight, which this bounds-only
        // decode fills in without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        double sampleSize = 0;

        // Scales on the side farther from its target. Example: a 4000x3000 image with target
        // 400x300 gives a height gap of 2700 and a width gap of 3600, so it scales by width.
        Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);
        // Small images fail this check, leave sampleSize at 0 and are decoded at full size.
        if(options.outHeight * options.outWidth * 2 >= 1638)
        {
            // Integer division happens before the double is stored, and both targets must be
            // nonzero here. In the example 4000 / 400 = 10.
            sampleSize = (scaleByHeight) ? options.outHeight / targetHeight : options.outWidth / targetWidth;
            // Rounds down to a power of two: 10 becomes 8, giving a 500x375 bitmap. A target
            // larger than the image gives a ratio of 0, and log(0) leads to 2^-infinity, which is
            // 0, meaning full size.
            sampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize)/Math.log(2d)));
        }

        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte [128];
        // Se reintenta con un muestreo mayor mientras la decodificación falle; 0 decodes at full
        // size, so the next try is 2.
        while (true) {
            try {
                options.inSampleSize = (int) sampleSize;
                bitMapImage = BitmapFactory.decodeFile(filePath, options);
                break;
            } catch (Exception | OutOfMemoryError ex) {
                // Retries go 2, 4, 8 and so on with no cap. The loop ends only when decodeFile
                // returns, even if it returns null, so the method can return null.
                sampleSize = Math.max(sampleSize, 1) * 2;
            }
        }
        return bitMapImage;
    }



    /**
     * The no-argument form does no check and always reports reachable.
     */
    public static boolean isServerReachable(){
        return true;
    }

    /**
     * Only a 200 response counts as reachable. Timeouts and other IOExceptions give false. On
     * Android this must run off the main thread, since the exception thrown there is not an
     * IOException and escapes this catch.
     */
    public static boolean isServerReachable(String urlServidor){
        try {
            URL url = new URL(urlServidor);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(3000);
            urlc.setReadTimeout(4000);
            urlc.connect();
            int codigo = urlc.getResponseCode();
            urlc.disconnect();
            return (codigo == 200);
        } catch (IOException e) {
            return (false);
        }
    }

    /**
     * Null when no network is active; each caller below checks for that before using it.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isConnectedFast(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected()
                && isConnectionFast(networkInfo.getType(), networkInfo.getSubtype()));
    }


    /**
     * Wi-Fi is always fast and mobile depends on the subtype table; every other connection type
     * gives false.
     */
    public static boolean isConnectionFast(int type, int subType){
        if(type==ConnectivityManager.TYPE_WIFI){
            return true;
        }else if(type==ConnectivityManager.TYPE_MOBILE){
            switch(subType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        }else{
            return false;
        }
    }


    /**
     * Returns fixed-order key/value pairs. The IMEI is read only below Android O and stays empty
     * otherwise.
     */
    public static ArrayList<String[]> informacionTelefono(Context context){
        TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephoneManager.getNetworkOperatorName();

        String imei = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            imei = telephoneManager.getDeviceId();
            telephoneManager.getLine1Number();
            telephoneManager.getDeviceSoftwareVersion();
        }


        String phoneModel = Build.MODEL;
        String fabricante = Build.MANUFACTURER;
        String serie = Build.SERIAL;
        String androidVersion = Build.VERSION.RELEASE;

        String nombreEquipo = null;
        // getDefaultAdapter can return null on devices without Bluetooth; the catch then leaves
        // nombreEquipo null, which is sent as an empty string.
        try {
            nombreEquipo = BluetoothAdapter.getDefaultAdapter().getName();
        }catch (Exception e){

        }

        String deliveryAppVersion = "";
        try {
            deliveryAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }catch (Exception e){

        }

        ArrayList<String[]> parametros = new ArrayList<String[]>();
        // Both a null carrier and the literal text "null" become an empty value.
        parametros.add(new String[]{"carrier", carrierName == null || carrierName.compareTo("null")== 0?"":carrierName});
        parametros.add(new String[]{"imei", imei});
        parametros.add(new String[]{"modelo", phoneModel});
        parametros.add(new String[]{"fabricante", fabricante});
        parametros.add(new String[]{"serie", serie});
        parametros.add(new String[]{"android_version", androidVersion});
        parametros.add(new String[]{"nombre_equipo", nombreEquipo == null || nombreEquipo.compareTo("null")== 0?"":nombreEquipo});
        parametros.add(new String[]{"app_version", deliveryAppVersion});

        return parametros;
    }


    /**
     * Opens Waze at the given coordinates. If no app handles the waze scheme, it falls back to the
     * store page for com.waze.
     */
    public static void abrirWaze(String latitud, String longitud, Context context){
        try
        {
            String url = "waze://?ll="+latitud+","+longitud;
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            context.startActivity( intent );
        }
        catch ( ActivityNotFoundException ex  )
        {
            Intent intent =
                    new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
            context.startActivity(intent);
        }
    }


    /**
     * paquete is a package name; a package that is not installed gives false.
     */
    public static boolean verificarAppInstalada(Context context, String paquete){
        PackageManager pm = context.getPackageManager();
        boolean app_instalada;
        try {
            // The returned info is discarded; only whether the lookup throws matters.
            pm.getPackageInfo(paquete, PackageManager.GET_ACTIVITIES);
            app_instalada = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_instalada = false;
        }
        return app_instalada;
    }


    /**
     * Scales by display density and truncates: 16 dp at density 2.0 gives 32 px, and 10 dp at 1.5
     * gives 15 px.
     */
    public static int getPixelsFromDPs(Activity activity, int dps){
        Resources r = activity.getResources();
        int  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
        return  px;
    }

}
