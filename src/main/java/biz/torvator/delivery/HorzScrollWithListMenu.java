/*
 * Main list screen of the delivery app: it loads entregas from the local database into a swipeable
 * list, opens EntregaActivity for one entrega or for several marked ones, filters the list by
 * carga or zonas, registers arrival at the work zone, downloads fresh data and uploads unsent
 * records. EntregaActivity and FiltrosActivity return through onActivityResult, which reloads the
 * list with cargarMenu and, in immediate send mode, starts envioManual. A thread started in
 * onCreate loops until the activity is destroyed, uploading queued arribos and unsent records.
 * That thread and envioManual each check the other's in-progress flag before sending. Location
 * callbacks write the static latitud and longitud strings, which getLatitud and getLongitud reset
 * to "0" once the last fix is older than the vendedor's expiry time. The "prefs" SharedPreferences
 * file holds the phone number, the arribo_registrado flag and the order last sent to navigation.
 */
package biz.torvator.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.baoyz.swipemenulistview.SwipeMenu;
import biz.baoyz.swipemenulistview.SwipeMenuCreator;
import biz.baoyz.swipemenulistview.SwipeMenuItem;
import biz.baoyz.swipemenulistview.SwipeMenuListView;
import biz.torvator.delivery.dao.ArriboBean;
import biz.torvator.delivery.dao.ArriboDataSource;
import biz.torvator.delivery.dao.CompaniaBean;
import biz.torvator.delivery.dao.Configuracion;
import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.MotivoNoEntregaBean;
import biz.torvator.delivery.dao.MotivoNoEntregaDataSource;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.dao.ResultadoChequeoBean;
import biz.torvator.delivery.dao.ResultadoChequeoDataSource;
import biz.torvator.delivery.dao.VendedorBean;
import biz.torvator.delivery.dao.VendedorDataSource;
import biz.torvator.delivery.ws.WebService;
import biz.torvator.delivery.ws.WebServiceException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.SoapFault;

/**
 * Acts as its own LocationListener and as the handler for the navigation drawer items. The
 * location updates actually requested go to the two inner listener fields further down, and both
 * paths end in setLocation.
 */
public class HorzScrollWithListMenu extends AppCompatActivity
        implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that onActivityResult uses to tell which screen returned. Every
     * EntregaActivity launch in this class uses REQUEST_PANTALLA_ENTREGA, whether it is for one
     * entrega, a bulk action, a new order or a pending one.
     */
    private final static int REQUEST_PANTALLA_FILTROS      = 0;
	private final static int REQUEST_PANTALLA_ENTREGA      = 1;

    /**
     * scrollView hosts the app and menu views set up by initViews in onCreate, with app scrolled
     * into view at start.
     */
    MyHorizontalScrollView scrollView;
    View menu;
    View app;
    ImageView btnSlide;
    int btnWidth;
    boolean menuOut = false;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it from
     * worker threads, such as mMostrarError, run on the UI thread.
     */
    Handler mHandler = new Handler();
    private AppAdapter mAdapter;
    private SwipeMenuCreator swipeMenuCreator;
    private SwipeMenuListView mListView;
    /**
     * True while the list is in multi-select mode. getView reads it to show the checkboxes, and
     * the checkbox button flips it.
     */
    private boolean mostrarChecks = false;
    /**
     * Number of rows the user has ticked. Only the checkbox click listener changes it, and
     * entering select mode resets it to 0. The bulk buttons refuse to act while it is 0.
     */
    private int contPedidosMarcados=0;
    /**
     * One flag per row of mAppList, indexed by list position. getView reads it to restore the tick
     * on recycled rows, and getEntregasMarcadas reads it to build the bulk selection, so its
     * length must match mAppList.size().
     */
    private boolean[] estadoCheckbox;
    /**
     * Filter values returned by FiltrosActivity. onActivityResult nulls both before setting one,
     * so at most one is non-null, and cargarMenu checks cargaSeleccionada first.
     */
    private String cargaSeleccionada = null;
    private ArrayList<String> zonasSeleccionadas = null;
    /**
     * Entregas currently shown. cargarMenu replaces the whole list, and the adapter, the swipe
     * handler and getEntregasMarcadas index into it by position.
     */
    private ArrayList<EntregaBean> mAppList;

    LocationManager locationManager;
    /**
     * Last accepted position as decimal strings. "0" means there is no usable fix: no location,
     * accuracy not good enough, or a fix older than the expiry time. They are static, so other
     * screens can read them through getLatitud and getLongitud.
     */
    public static String latitud = "0";
    public static String longitud = "0";
    /**
     * Accuracy of the last fix in whole meters, truncated from Location.getAccuracy.
     */
    public static int precision_posicion;
    /**
     * Wall-clock milliseconds of the last setLocation call. It stays 0 until the first callback,
     * which makes getFechaUltimaPosicion return "" and makes evaluarExpiracionGPS treat the
     * position as expired.
     */
    private static long fechaUltimaPosicion;
    /**
     * Set while a manual send runs. The background loop skips its send step while this is true,
     * and envioManual only shows a toast while envioAutomaticoEnProgreso is true.
     */
    private boolean envioManualEnProgreso = false;
    private boolean envioAutomaticoEnProgreso = false;
    /**
     * nro_pedido of the entrega last opened in navigation, kept in memory and under the
     * "ultimoNroPedidoWaze" preference key. getView compares each row against it to pick the
     * navigation variant of the status icon.
     */
    String ultimoNroPedidoWaze = null;

    /**
     * Single progress dialog shared by envioManual, sincronizar and registrarArribo. Each of them
     * creates a new one and dismisses it on both success and error paths.
     */
    ProgressDialog waitDialog;

    /**************** para registrar excepcion ******************/
    public Exception excepcion;

    /**
     * Metodo que se llama cuando se lanza la actividad
      */
    @Override
    public void onCreate(Bundle icicle) {
        // All views below belong to this layout, so it must be set before any findViewById call.
        super.onCreate(icicle);

        // The application object supplies the logged-in vendedor and the send configuration used
        // throughout this screen.
        final DeliveryApplication application = (DeliveryApplication) getApplication();
        LayoutInflater inflater = LayoutInflater.from(this);

        setContentView(R.layout.horz_scroll_with_list_menu);
        this.scrollView = (MyHorizontalScrollView) findViewById(R.id.my_horizontal_scrollview);

        // drawer del menu hamburgesa
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item taps go to onNavigationItemSelected, which handles sync and logout.
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer header repeats the user name and code shown in the side menu view, so both
        // are filled from the same vendedor data below.
        View header=navigationView.getHeaderView(0);
        TextView tvHeaderNombre = (TextView)header.findViewById(R.id.tv_header_nombre_usuario);
        TextView tvHeaderCodigo = (TextView)header.findViewById(R.id.tv_header_codigo_usuario);

        // A non-null saved state means the system is recreating the activity; it finishes
        // immediately instead of rebuilding the list, the location setup and the sender thread.
        if (icicle != null) {
            finish();
        } else {
            // Read before the list adapter exists, so the first getView calls can already mark the
            // row last sent to navigation.
            cargarUltimoNroPedidoWaze();
            // Both views are inflated without a parent; they become the two children of the
            // horizontal scroll view in initViews further down.
            menu = inflater.inflate(R.layout.horz_scroll_menu2, null);
            app = inflater.inflate(R.layout.horz_scroll_app, null);
            ViewGroup tabBar = (ViewGroup) app.findViewById(R.id.tabBar);

            /*** botón del menú lateral ***/
            btnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);
            // The slide button opens the navigation drawer from the right edge, not the horizontal
            // scroll menu.
            btnSlide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
					drawer.openDrawer(Gravity.RIGHT);
                }
            });

            /*** seccion en entrega excepcion aceptar ***/
            ImageView btn_excepcion = (ImageView) tabBar.findViewById(R.id.btn_excepcion);
            ImageView btn_entrega   = (ImageView) tabBar.findViewById(R.id.btn_entrega);
            ImageView btn_checkbox  = (ImageView) tabBar.findViewById(R.id.btn_checkbox);

            /*** sección de botón sincronizar ***/
            ImageView btn_sync = (ImageView) tabBar.findViewById(R.id.btn_sync);
            View btn_delivery = tabBar.findViewById(R.id.btn_delivery);
            final ImageView btn_filter = (ImageView) tabBar.findViewById(R.id.btn_filter);
            final ImageView BtnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);


            // Returning false reports the long press as not handled, so it has no effect of its
            // own.
            btn_sync.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    return false;
                }
            });


            /************************************ Boton Filtros lateral derecho **************************************/
            btn_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current filters are passed in so the filter screen can start from the
                    // active selection; the result comes back under REQUEST_PANTALLA_FILTROS.
                    Intent i = new Intent(getApplicationContext(), FiltrosActivity.class);
                    i.putExtra("cargaSeleccionada", cargaSeleccionada);
                    i.putExtra("zonasSeleccionadas", zonasSeleccionadas);
                    startActivityForResult(i, REQUEST_PANTALLA_FILTROS);
                }
         });

            /************************************ Boton Excepcion en vista de Checks **************************************/
            btn_excepcion.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Both bulk buttons are visible only in select mode, and they need at least
                    // one ticked row before opening EntregaActivity.
                    if (contPedidosMarcados == 0)
                        Util.mostrarToast(getApplicationContext(),"Debe seleccionar por lo menos 1 pedido",Toast.LENGTH_SHORT);
                    else {
						Intent i = new Intent(getApplicationContext(), EntregaActivity.class);
						i.putExtra("opcion", EntregaActivity.PANTALLA_EXCEPCION_MASIVA);
						// getEntregasMarcadas runs before the toggle below, while estadoCheckbox
						// still holds the ticks.
						i.putExtra("entregas", getEntregasMarcadas());
						i.putExtra("latitud", getLatitud((DeliveryApplication) getApplication()));
						i.putExtra("longitud", getLongitud((DeliveryApplication) getApplication()));
						startActivityForResult(i, REQUEST_PANTALLA_ENTREGA);
                        // The checkbox button click flips mostrarChecks back to false, which hides
                        // the bulk buttons, shows the normal toolbar and turns swipe back on.
                        btn_checkbox.callOnClick();
                    }
                }
            });

            /************************************ Boton Entrega en vista de Checks **************************************/
            btn_entrega.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (contPedidosMarcados == 0)
                        Util.mostrarToast(getApplicationContext(), "Debe seleccionar por lo menos 1 pedido", Toast.LENGTH_SHORT);
                    else {
						Intent i = new Intent(getApplicationContext(), EntregaActivity.class);
						i.putExtra("opcion", EntregaActivity.PANTALLA_ENTREGA_MASIVA);
						i.putExtra("entregas", getEntregasMarcadas());
						i.putExtra("latitud", getLatitud((DeliveryApplication) getApplication()));
						i.putExtra("longitud", getLongitud((DeliveryApplication) getApplication()));
						startActivityForResult(i, REQUEST_PANTALLA_ENTREGA);
                        btn_checkbox.callOnClick();
                    }
                }
            });

             /************************************ Datos del usuario ***********************************************/
            TextView txvNombreUsuario           = (TextView) menu.findViewById(R.id.txvNombreUsuario);
            TextView txvCodigoUsuario           = (TextView) menu.findViewById(R.id.txvCodigoUsuario);

            // The phone number defaults to "" when never saved, which then shows as "codigo - ".
            SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String telefono = settings.getString("nro_telefono", "");
            VendedorBean vendedor = application.getVendedor();

            txvNombreUsuario.setText(vendedor.nombre);
            txvCodigoUsuario.setText(vendedor.codigo + " - " + telefono);

            tvHeaderNombre.setText(vendedor.nombre);
            tvHeaderCodigo.setText(vendedor.codigo + " - " + telefono);

            /*************************************  Botón Checks ****************************************************************/

            btn_checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // notifyDataSetChanged makes getView show or hide the checkbox column on every
                    // visible row.
                    mostrarChecks = !mostrarChecks;
                    mAdapter.notifyDataSetChanged();

                    if (mostrarChecks)
                    {
                        // In select mode only the two bulk buttons stay in the toolbar, and swipe
                        // actions are turned off so a swipe cannot start a single-entrega action.
                        btn_excepcion.setVisibility(View    .VISIBLE);
                        btn_entrega.setVisibility(View      .VISIBLE);

                        btn_sync.setVisibility(View         .GONE);
                        btn_delivery.setVisibility(View     .GONE);
                        btn_filter.setVisibility(View       .GONE);
                        BtnSlide.setVisibility(View         .GONE);

                        // deshabilito el swipe
                        mListView.deshabilitarSwipe();

                        // Entering select mode always starts with nothing ticked and the counter
                        // at 0, so ticks from an earlier round cannot carry over.
                        estadoCheckbox = new boolean[mAppList.size()]; // todos en false
                        contPedidosMarcados=0;
                    }
                    else {
                        // Leaving select mode restores the toolbar and swipe without clearing
                        // estadoCheckbox; the next entry into select mode resets it.
                        btn_excepcion.setVisibility(View    .GONE);
                        btn_entrega.setVisibility(View      .GONE);
                        btn_sync.setVisibility(View         .VISIBLE);
                        btn_delivery.setVisibility(View     .VISIBLE);
                        btn_filter.setVisibility(View       .VISIBLE);
                        BtnSlide.setVisibility(View         .VISIBLE);
                        // habilito el swipe de nuevo
                        mListView.habilitarSwipe();
                    }
                }
            });

            // Child order matters: index 0 is the main app view, scrolled to once layout is done,
            // and index 1 is the menu, which SizeCallbackForMenu narrows by btnWidth.
            View[] children = new View[] { app, menu };

            // Scroll to app (view[0]) when layout finished.
            int scrollToViewIdx     = 0;
            scrollView.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(btnSlide));

            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // The list is loaded either way. When neither the network nor the GPS provider is
            // enabled, the dialog pointing to location settings is shown over it.
            if ( ((lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) || (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)))) {
                // The argument only controls the toast with the number of loaded pedidos.
                this.cargarMenu(true);
            } else {
                this.cargarMenu(false);
                buildAlertMessageNoGps();
            }

            //evento de envio automatico de entregas
            final DeliveryApplication app = (DeliveryApplication) getApplication();
            // Background sender that runs until this activity is destroyed. Each pass sleeps 1 s,
            // plus 20 s after an error.
            new Thread() {
                public void run() {
                    // Time of the last WiFi warning, starting at thread start, so the first
                    // warning can only appear after 60 s.
                    long timeout = System.currentTimeMillis();
                    String telefono;
                    // cont counts loop passes toward reintentoEnvio and contAct toward the
                    // indicator refresh. With reintentoEnvio at 30, a send is tried about every 30
                    // passes, roughly 30 s plus the time the sends take.
                    int cont = 0, contAct = 0;

                    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    telefono = settings.getString("nro_telefono", "");

                    // isDestroyed turns true once onDestroy has run, so the loop ends within about
                    // one pass after the activity is destroyed.
                    while (!isDestroyed()) {
                        try {
                            cont++;
                            contAct++;

                            // para actualizar el icono de la nube cada 3 ciclos
                            if (contAct >= 3) {
                                contAct = 0;
                                actualizarIndicadorEntregas();
                            }

                            // para enviar las entregas
                            if (cont >= app.getConfiguracion().reintentoEnvio) {
                                // cont is reset even when the manual send blocks this round, so
                                // the next try waits another reintentoEnvio passes.
                                cont = 0;

                                if (!envioManualEnProgreso) {
                                    envioAutomaticoEnProgreso = true;

                                    // Queued arribos, saved by registrarArribo after a failed
                                    // send, go out before the entregas.
                                    ArriboDataSource arriboDataSource = new ArriboDataSource(HorzScrollWithListMenu.this);
                                    arriboDataSource.open();

                                    try {
                                        // borrarArribos runs only after every arribo in the list
                                        // was sent; an exception skips it, so the whole list is
                                        // tried again on a later pass.
                                        ArrayList<ArriboBean> arribos = arriboDataSource.getArribos();
                                        if (arribos.size() > 0) {
                                            for (int ind_arribo = 0; ind_arribo < arribos.size(); ind_arribo++) {
                                                ArriboBean arribo = arribos.get(ind_arribo);
                                                WebService.registrarArribo(arribo.codUsuario, arribo.carga, arribo.fecha, arribo.latitud, arribo.longitud, telefono);
                                            }
                                            arriboDataSource.borrarArribos(arribos);
                                        }
                                    } catch(Exception e3) {
                                        Log.println(Log.ERROR, "app-yobel", "**** error-envio-arribos: " + e3.getMessage());
                                    } finally {
                                        arriboDataSource.close();
                                    }

                                    EntregaDataSource entregaDataSource  = new EntregaDataSource(HorzScrollWithListMenu.this);
                                    RegistroEventoDataSource eventoDataSource = new RegistroEventoDataSource(HorzScrollWithListMenu.this);
                                    entregaDataSource.open();
                                    eventoDataSource.open();

                                    ArrayList<EntregaBean> entregas = null;

                                    try {
                                        // Despite the variable name, these are the records still
                                        // marked unsent in the event table, each as an
                                        // EntregaBean.
                                        ArrayList<EntregaBean> entregasEnviadas = eventoDataSource.getRegistrosNoEnviados();
                                        entregas = new ArrayList<EntregaBean>();

                                        for (int ind_entrega = 0; ind_entrega < entregasEnviadas.size(); ind_entrega++) {
                                            EntregaBean entrega = entregasEnviadas.get(ind_entrega);

                                            // primero envio los datos de la entrega o excepción (estado 2: entregado)
                                            if (entrega.estado == EntregaBean.ESTADO_ENTREGADO)
                                                WebService.enviarEntrega(entrega, telefono, Util.informacionTelefono(app));
                                            else
                                                WebService.enviarExcepcion (entrega, telefono, Util.informacionTelefono(app));

                                            // Per record the order is data, then photos, then
                                            // marking it sent in both tables. An exception at any
                                            // step leaves that record and the rest unsent for the
                                            // next pass.
                                            WebService.enviarFotos(entrega);
                                            eventoDataSource.setEstadoEnviadoRegistroEvento(entrega.compania, entrega.nro_pedido);
                                            entregaDataSource. setEstadoEnviadoEntrega(entrega.compania, entrega.nro_pedido);
                                            // The indicator is refreshed after each record so the
                                            // pending count drops as records go out.
                                            actualizarIndicadorEntregas();
                                            // Only records that finished every step reach this
                                            // list, and only their photos are deleted in the
                                            // finally block.
                                            entregas.add(entrega);
                                        }
                                    } catch(Exception e) {
                                        Log.println(Log.ERROR, "app-yobel", "**** error-envio-entrega: "+e);
                                        // The outer handler backs off and warns about WiFi.
                                        throw e;
                                    } finally {
                                         // Runs whether the pass succeeded or threw, so the
                                         // databases are closed and the manual sender is unblocked
                                         // in both cases.
                                         entregaDataSource.close();
                                         eventoDataSource.close();

                                         envioAutomaticoEnProgreso = false;

                                         // entregas is null only if getRegistrosNoEnviados itself
                                         // threw; otherwise it holds the records fully sent in
                                         // this pass, even if a later one failed.
                                         if (entregas != null)
                                             for (EntregaBean e: entregas)
                                                 e.borrarFotos();
                                     }
                                }
                            }
                        } catch (Exception e) {
                            Log.println(Log.ERROR, "yobel", "Error en el proceso de envio: "+e);

                            // The finally block above has already cleared the flag when the error
                            // came from the entrega upload; this covers errors thrown before that
                            // block was entered.
                            if (envioAutomaticoEnProgreso) {
                                envioAutomaticoEnProgreso = false;
                            }

                            // Only I/O errors can lead to the WiFi warning. Example: an
                            // IOException 45 s after the last warning gives no toast, while one at
                            // 70 s shows the toast if the device is on WiFi and restarts the 60 s
                            // count.
                            if (e instanceof IOException) {
                                boolean intentarEnvioWiFi = (System.currentTimeMillis()-timeout) >= 60000;

                                if (intentarEnvioWiFi) {
                                    // When not on WiFi, timeout is left as is, so the next
                                    // qualifying IOException checks again without waiting a
                                    // further 60 s.
                                    if(Util.isConnectedWifi(app)) {
                                        timeout = System.currentTimeMillis();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Util.mostrarToast(app,
                                                        "Hay problemas para conectarnos al servidor y actualmente estas usando WiFi, por favor desconéctate del WiFi y vuelve a intentar.",
                                                        Toast.LENGTH_LONG);
                                            }
                                        });
                                    }
                                }
                            }

                            try {
                                // After an error the loop waits 20 s, then the normal 1 s below,
                                // before the next pass.
                                sleep(20000); // 20 segundos
                            } catch (Exception e2) {
                                Log.println(Log.ERROR, "yobel", "Error en el proceso de error-sleep-envio: "+e2);
                            }
                        }
                        
                        try {
                            sleep(1000); // espera 1 segundo entre ciclos
                        } catch (Exception e) {
                            Log.println(Log.ERROR, "yobel", "Error en el proceso de envio-sleep: "+e);
                        }
                    }
                }
            }.start();

            // Runs last, after the list and the sender are set up, so an unfinished entrega
            // reopens on top of a ready screen.
            mostrarEntregaPendiente();
        }
    }

    /**
     * Builds an EntregaBean for an order that is not in the list, marked delivered and unsent,
     * with "PEDIDO NUEVO" and "NUEVO" placeholders, and opens the delivery screen with "nuevo" set
     * to 1. Company, type and order number come from the dialog fields.
     */
    public void nuevaEntrega(View view) {
        DialogoNuevaEntrega dialogoNuevaEntrega = new DialogoNuevaEntrega(this) {
            public void registrarNuevaEntrega() {
                // The dialog is dismissed before the next screen opens, since it is not cancelable
                // and has no other way to close on this path.
                this.dismiss();
                EntregaBean entrega = new EntregaBean();
                // The spinner item is cast to CompaniaBean and only its codigo is stored on the
                // entrega.
                entrega.compania = ((CompaniaBean)spinnerCompanias.getSelectedItem()).codigo;
                entrega.tipo = txf_tipo_pedido.getText().toString();
                entrega.orden = "0";
                entrega.recojo = "";
                entrega.otros = "";
                entrega.nro_pedido = txf_nro_pedido.getText().toString();
                entrega.cliente   = "PEDIDO NUEVO";
                entrega.direccion = "PEDIDO NUEVO";
                entrega.paquetes = "1";
                entrega.carga = "NUEVO";
                entrega.zona = "NUEVO";
                entrega.estado = EntregaBean.ESTADO_ENTREGADO;
                entrega.estado_envio = EntregaBean.ESTADO_NO_ENVIADO;
                entrega.latitud = "";
                entrega.longitud = "";
                entrega.fecha_actualizacion = "";
                entrega.ruta_fotos = "";
                entrega.datos_adicionales = "";
                entrega.motivo_no_entrega = "";

                Intent i = new Intent(getContext(), EntregaActivity.class);
                i.putExtra("opcion", EntregaActivity.PANTALLA_ENTREGA);
                i.putExtra("entrega", entrega);
                // The position goes through getLatitud and getLongitud, so an expired fix is
                // passed on as "0".
                i.putExtra("latitud", getLatitud((DeliveryApplication) getApplication()));
                i.putExtra("longitud", getLongitud((DeliveryApplication) getApplication()));
                i.putExtra("nuevo", 1);
				startActivityForResult(i, REQUEST_PANTALLA_ENTREGA);
            }
        };
        dialogoNuevaEntrega.setTitle("Nueva entrega");
        dialogoNuevaEntrega.setCancelable(false);
        dialogoNuevaEntrega.show();
    }

    /**
     * Same flow as nuevaEntrega, but the entrega starts as rejected and EntregaActivity opens on
     * the exception screen.
     */
    public void nuevaExcepcion(View view) {
        DialogoNuevaEntrega dialogoNuevaEntrega = new DialogoNuevaEntrega(this) {
            public void registrarNuevaEntrega() {
                this.dismiss();
                EntregaBean entrega = new EntregaBean();
                entrega.compania = ((CompaniaBean)spinnerCompanias.getSelectedItem()).codigo;
                entrega.tipo = txf_tipo_pedido.getText().toString();
                entrega.orden = "0";
                entrega.recojo = "";
                entrega.otros = "";
                entrega.nro_pedido = txf_nro_pedido.getText().toString();
                entrega.cliente   = "PEDIDO NUEVO";
                entrega.direccion = "PEDIDO NUEVO";
                entrega.paquetes = "1";
                entrega.carga = "NUEVO";
                entrega.zona = "NUEVO";
                entrega.estado = EntregaBean.ESTADO_RECHAZADO;
                entrega.estado_envio = EntregaBean.ESTADO_NO_ENVIADO;
                entrega.latitud = "";
                entrega.longitud = "";
                entrega.fecha_actualizacion = "";
                entrega.ruta_fotos = "";
                entrega.datos_adicionales = "";
                entrega.motivo_no_entrega = "";

                Intent i = new Intent(getContext(), EntregaActivity.class);
                i.putExtra("opcion", EntregaActivity.PANTALLA_EXCEPCION);
                i.putExtra("entrega", entrega);
                i.putExtra("latitud", getLatitud((DeliveryApplication)getApplication()));
                i.putExtra("longitud", getLongitud((DeliveryApplication)getApplication()));
                i.putExtra("nuevo", 1);
                startActivityForResult(i, REQUEST_PANTALLA_ENTREGA);
            }
        };
        dialogoNuevaEntrega.setTitle("Nueva excepción");
        dialogoNuevaEntrega.setCancelable(false);
        dialogoNuevaEntrega.show();
    }

    /************************************ Envío manual *****************************************/
    private void envioManual() {
        if (envioAutomaticoEnProgreso) {
            Util.mostrarToast(this,
                    "Sincronizando entregas en este momento. Su solicitud será enviada en breve.",
                    Toast.LENGTH_LONG);

            actualizarIndicadorEntregas();
        } else {
            // Without an active connection nothing is started and envioManualEnProgreso stays
            // false.
            if (!isNetworkAvailable()) {
                Util.mostrarToast(this,
                        "No hay conexión de datos, verifique que pueda navegar correctamente",
                        Toast.LENGTH_LONG);

                return;
            }

            // The flag is set on the UI thread before the worker starts, so the background loop
            // skips its send step from its next pass.
            envioManualEnProgreso = true;
            waitDialog = ProgressDialog.show(this, "Yobel", "Enviando entregas...", true);
            waitDialog.setCancelable(false);

            // Start time for the elapsed seconds shown in the summary dialog.
            final long tiempoInicio = System.currentTimeMillis();
            final DeliveryApplication application = (DeliveryApplication) getApplication();

            new Thread() {
                public void run() {
                    // The verification server check only picks which error text to show: if it
                    // answers, the generic connection message; if not, the message for no
                    // verification server. The no-argument isServerReachable call decides whether
                    // to send at all.
                    final boolean servidorVerificacionOK = Util.isServerReachable(getResources().getString(R.string.servidor_verificacion_url));
                    if (!Util.isServerReachable()) {
                        // When the server cannot be reached, nothing is read from the databases
                        // and control falls through to clearing envioManualEnProgreso.
                        if (waitDialog != null) waitDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.mostrarToast(application,
                                        getResources().getString(servidorVerificacionOK ?
                                                R.string.mensaje_conexion_error_generico :
                                                R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                        Toast.LENGTH_LONG);
                            }
                        });
                    } else {
                        try {
                            EntregaDataSource entregaDataSource  = new EntregaDataSource(HorzScrollWithListMenu.this);
                            RegistroEventoDataSource eventoDataSource = new RegistroEventoDataSource(HorzScrollWithListMenu.this);
                            entregaDataSource. open();
                            eventoDataSource.open();
                            String telefono = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nro_telefono", "");

                            ArrayList<EntregaBean> enviadas = null;

                            try {
                                // Records are read once at the start; any saved while the loop
                                // runs wait for a later send.
                                final ArrayList<EntregaBean> entregas = eventoDataSource.getRegistrosNoEnviados();
                                enviadas = new ArrayList<EntregaBean>();

                                for (int ind_entrega = 0; ind_entrega < entregas.size(); ind_entrega++) {
                                    final EntregaBean entrega = entregas.get(ind_entrega);
                                    // One-based number for the progress text, for example the
                                    // third of five records shows "Enviando entrega # 3 de 5...".
                                    final int nroEntrega = ind_entrega+1;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitDialog.setMessage("Enviando entrega # "+(nroEntrega)+" de "+entregas.size()+"...");
                                        }
                                    });

                                    // Reset at the start of each record, so an error reports only
                                    // the seconds spent on the failing record. Example: a failure
                                    // 4500 ms in gives tiempoExcepcion 4.5.
                                    tiempoProceso = System.currentTimeMillis();

                                    // primero envio los datos de la entrega o excepción (estado 2: entregado)
                                    if (entrega.estado == EntregaBean.ESTADO_ENTREGADO)
                                        WebService.enviarEntrega(entrega, telefono, Util.informacionTelefono(application));
                                    else
                                        WebService.enviarExcepcion (entrega, telefono, Util.informacionTelefono(application));

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitDialog.setMessage("Enviando entrega "+(nroEntrega)+" de "+entregas.size()+" (fotos)...");
                                        }
                                    });

                                    // después envio las fotos
                                    WebService.enviarFotos(entrega);

                                    // A record is marked sent in both tables only after its data
                                    // and photos have both gone out.
                                    entregaDataSource.setEstadoEnviadoEntrega(entrega.compania, entrega.nro_pedido);
                                    eventoDataSource.setEstadoEnviadoRegistroEvento(entrega.compania, entrega.nro_pedido);
                                    actualizarIndicadorEntregas();
                                    // Only fully sent records are added, so the finally block
                                    // deletes photos just for those.
                                    enviadas.add(entrega);
                                }

                                waitDialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HorzScrollWithListMenu.this);
                                        // Elapsed seconds use integer division, so 12800 ms shows
                                        // as 12.
                                        alertDialog.setMessage("Se enviaron "+entregas.size()+" entrega(s), tiempo transcurrido: " + ((System.currentTimeMillis()-tiempoInicio)/1000) +" segundos")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                });
                                        alertDialog.create().show();
                                        // The list is reloaded without the count toast so row
                                        // states match what was sent.
                                        cargarMenu(false);
                                    }
                                });
                            } finally {
                                // Runs on success and on any exception below, before the catch
                                // blocks, so the databases are closed before an error is shown.
                                eventoDataSource.  close();
                                entregaDataSource. close();

                                // las fotos de las entregas ya enviadas se borran
                                if (enviadas != null)
                                    for (EntregaBean enviada : enviadas)
                                        enviada.borrarFotos();
                            }
                        }catch (WebServiceException w) {
                            if (waitDialog != null) waitDialog.dismiss();
                            excepcion = w;
                            tiempoExcepcion = (System.currentTimeMillis()-tiempoProceso)/1000.0;
                            mHandler.post(mMostrarError);
                        } catch (SocketTimeoutException e) {
                            if (waitDialog != null) waitDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Util.mostrarToast(application,
                                            getResources().getString(servidorVerificacionOK ?
                                                    R.string.mensaje_conexion_error_generico :
                                                    R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                            Toast.LENGTH_LONG);
                                }
                            });
                        } catch (UnknownHostException e) {
                            if (waitDialog != null) waitDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Util.mostrarToast(application,
                                            getResources().getString(servidorVerificacionOK ?
                                                    R.string.mensaje_conexion_error_generico :
                                                    R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                            Toast.LENGTH_LONG);
                                }
                            });
                        } catch (ConnectException e) {
                            if (waitDialog != null) waitDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Util.mostrarToast(application,
                                            getResources().getString(servidorVerificacionOK ?
                                                    R.string.mensaje_conexion_error_generico :
                                                    R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                            Toast.LENGTH_LONG);
                                }
                            });
                        } catch (SocketException e) {
                            if (waitDialog != null) waitDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Util.mostrarToast(application,
                                            getResources().getString(servidorVerificacionOK ?
                                                    R.string.mensaje_conexion_error_generico :
                                                    R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                            Toast.LENGTH_LONG);
                                }
                            });
                        } catch (Exception e) {
                            // Any other failure is shown in the error dialog with its timing, like
                            // a web service error.
                            if (waitDialog != null) waitDialog.dismiss();
                            excepcion = e;
                            tiempoExcepcion = (System.currentTimeMillis()-tiempoProceso)/1000.0;
                            mHandler.post(mMostrarError);
                        }
                    }

                    // Reached after success and after every catch above, so the background loop
                    // can send again.
                    envioManualEnProgreso = false;
                }
            }.start();
        }
    }

    /**
     * Counts unsent records on the calling thread, which can be a worker or the UI thread, then
     * updates the cloud icon and count label on the UI thread.
     */
    private void actualizarIndicadorEntregas() {
        final RegistroEventoDataSource eventoDataSource = new RegistroEventoDataSource(HorzScrollWithListMenu.this);
        eventoDataSource.open();
        final int registroEventoCount = eventoDataSource.getRegistrosNoEnviadosCount();
        eventoDataSource.close();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txv_sync = (TextView) findViewById(R.id.txv_sync);
                ImageView imgSync = (ImageView)findViewById(R.id.btn_sync);

                // With pending records the count is shown next to the cloud-with-arrows icon; with
                // none the label is hidden and the plain cloud shows.
                if (registroEventoCount>0) {
                    txv_sync.setVisibility(View.VISIBLE);
                    imgSync.setImageDrawable(getResources().getDrawable(R.drawable.ic_nube_flechas));
                } else {
                    txv_sync.setVisibility(View.INVISIBLE);
                    imgSync.setImageDrawable(getResources().getDrawable(R.drawable.ic_nube_sola));
                }

                // The count is written even when the label is hidden, so it is current when it
                // next shows.
                txv_sync.setText("" + registroEventoCount);
            }
        });
    }

    /**
     * Reloads mAppList from the database using the active filter, resets the tick array and
     * installs a new adapter, swipe menu and click handlers on the list. The carga filter wins
     * over the zonas filter; with neither set, every entrega is listed.
     */
    private void cargarMenu(boolean mostrarMsgAlCargar){
        EntregaDataSource entregaDataSource = new EntregaDataSource(HorzScrollWithListMenu.this);
        entregaDataSource.open();
        if (cargaSeleccionada!=null)
            mAppList = entregaDataSource.getEntregas(cargaSeleccionada);
        else
        if (zonasSeleccionadas!=null)
            mAppList = entregaDataSource.getEntregas(zonasSeleccionadas);
        else
            mAppList = entregaDataSource.getEntregas();
        entregaDataSource.close();

        // si no hago esto no se regeneran los elementos del array
        estadoCheckbox = new boolean[mAppList.size()]; // todos en false

        // The list lives inside the app view inflated in onCreate, so this runs only after that
        // inflation.
        mListView = (SwipeMenuListView) app.findViewById(R.id.list);
        mAdapter = new AppAdapter();
        mListView.setAdapter(mAdapter);

        // Create Menu creator
        swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());

                // dp2px keeps each button 90 dp wide on any screen density.
                openItem.setWidth(dp2px(90));
                openItem.setTitle("Navegar");
                openItem.setTitleSize(18);
                openItem.setTitleColor(getResources().getColor(R.color.boton_navegar_texto));
                openItem.setBackground(new ColorDrawable(getResources().getColor(R.color.boton_navegar_fondo)));

                SwipeMenuItem exceptionItem = new SwipeMenuItem(getApplicationContext());
                exceptionItem.setBackground(new ColorDrawable(getResources().getColor(R.color.boton_excepcion_fondo)));
                exceptionItem.setWidth(dp2px(90));
                exceptionItem.setTitle("Excepción");
                exceptionItem.setTitleSize(18);
                exceptionItem.setTitleColor(getResources().getColor(R.color.boton_excepcion_texto));

                SwipeMenuItem deliveryItem = new SwipeMenuItem(getApplicationContext());
                deliveryItem.setBackground(new ColorDrawable(getResources().getColor(R.color.boton_entrega_fondo)));
                deliveryItem.setWidth(dp2px(90));
                deliveryItem.setTitle("Entrega");
                deliveryItem.setTitleSize(18);
                deliveryItem.setTitleColor(getResources().getColor(R.color.boton_entrega_texto));

                // add to menu
                menu.addMenuItem(openItem);
                menu.addMenuItem(exceptionItem);
                menu.addMenuItem(deliveryItem);
            }
        };
        // set creator
        mListView.setMenuCreator(swipeMenuCreator);

        final Activity actividadPadre = this;
        // step 2. listener item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes mAppList, which is why the adapter and this list must come from
                // the same cargarMenu call.
                EntregaBean entrega = mAppList.get(position);

                // A delivered entrega accepts no swipe action; returning false closes the swipe
                // menu.
                if(entrega.estado == EntregaBean.ESTADO_ENTREGADO){
                    Util.mostrarToast(getApplicationContext(),"Este pedido ya fue entregado",Toast.LENGTH_LONG);
                } else {
                    // When the configuration requires an arribo and none is registered since the
                    // last sync, no action runs and the menu closes.
                    if(!validarStatusArribo())
                        return false;
                    Intent i = new Intent(actividadPadre, EntregaActivity.class);

                    switch (index) {
                        // The navigate button never opens EntregaActivity: it either starts
                        // navigation to the destination and remembers the order for its row icon,
                        // or shows a toast when the destination has no valid position.
                        case 0:   // open
                            i.putExtra("opcion", EntregaActivity.PANTALLA_ENTREGA);
                            if (entrega.isDestinoPosicionValida()) {
                                setUltimoNroPedidoWaze(entrega.nro_pedido);

                                Util.abrirWaze(entrega.destino_latitud, entrega.destino_longitud, HorzScrollWithListMenu.this);
                                // Redraws the rows so the navigation icon moves to this entrega.
                                mAdapter.notifyDataSetChanged(); // para actualizar el icono
                                return true; // para que no se colapse el item
                            } else {
                                Util.mostrarToast(HorzScrollWithListMenu.this, "Esta entrega no tiene posicion especificada", Toast.LENGTH_LONG);
                                return false; // para que se colapse el item
                            }
                        case 1:
                            i.putExtra("opcion", EntregaActivity.PANTALLA_EXCEPCION);
                            break;
                        case 2:
                            i.putExtra("opcion", EntregaActivity.PANTALLA_ENTREGA);
                            break;
                    }

                    // Exception and delivery share these extras and differ only in the "opcion"
                    // set above.
                    i.putExtra("entrega", entrega);
                    i.putExtra("latitud", getLatitud((DeliveryApplication) getApplication()));
                    i.putExtra("longitud", getLongitud((DeliveryApplication) getApplication()));
                    startActivityForResult(i, REQUEST_PANTALLA_ENTREGA);
                }
                // Returning false closes the swipe menu after any action that reached this point.
                return false;
            }
        });

        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });


        // The count reflects the filtered list, not every stored entrega.
        if(mostrarMsgAlCargar)
            Util.mostrarToast(getApplicationContext(),"Se cargaron "+mAppList.size()+" pedido(s)",Toast.LENGTH_LONG);

    }

	// viewHolder para optimizar el tema los views de la lista
	class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public EntregaBean getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row creates a ViewHolder, which stores itself as the view
			// tag, and a recycled row gets it back from the tag.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_yobel, null);
				holder = new ViewHolder(convertView, position);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			EntregaBean item = getItem(position);

            // chb_seleccionado
            if (mostrarChecks)
                holder.chb_seleccionado.setVisibility(View.VISIBLE);
            else
                holder.chb_seleccionado.setVisibility(View.GONE);

            // iv_icon (estado 2: entregado, estado 1: excepción)
             if(item.estado==EntregaBean.ESTADO_ENTREGADO) {
                holder.iv_icon.setVisibility(View.VISIBLE);
                holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_entrega));
            } else if(item.estado==EntregaBean.ESTADO_RECHAZADO) {
                 holder.iv_icon.setVisibility(View.VISIBLE);
                 if(ultimoNroPedidoWaze!=null && ultimoNroPedidoWaze.compareTo(item.nro_pedido)==0)
                     holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_excepcion_waze));
                 else
                     holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_excepcion));
             } else if(ultimoNroPedidoWaze!=null && ultimoNroPedidoWaze.compareTo(item.nro_pedido)==0) {
                holder.iv_icon.setVisibility(View.VISIBLE);
                holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_none_waze));
            } else {
                holder.iv_icon.setVisibility(View.GONE);
                holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_none));
            }

            // chb_seleccionado
            if (item.seleccion_grupal.compareTo("N")==0) {
                holder.chb_seleccionado.setEnabled(false);
                holder.chb_seleccionado.setButtonDrawable(null);
            } else if ( (item.chequeo_habilitar.compareTo("S")==0 && item.chequeo_obligatorio.compareTo("S")==0) || (item.biometrica_habilitar.compareTo("S")==0 && item.biometrica_obligatorio.compareTo("S")==0) ) {
                holder.chb_seleccionado.setEnabled(false);
                holder.chb_seleccionado.setButtonDrawable(null);
            } else {
                holder.chb_seleccionado.setEnabled(true);
                // The drawable is set again because a recycled row may have had it removed by a
                // blocked entrega.
                holder.chb_seleccionado.setButtonDrawable(R.drawable.custom_checkbox); // seteo nuevamente el dibujo
				// The tick comes from estadoCheckbox, not from the recycled view, so scrolling
				// does not move ticks between rows.
				holder.chb_seleccionado.setChecked(estadoCheckbox[position]);

                // The counter is kept by a click listener instead of a checked-change listener, so
                // setChecked above, run on every rebind, does not change it.
                holder.chb_seleccionado.setOnCheckedChangeListener(null);
                holder.chb_seleccionado.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						estadoCheckbox[position] = holder.chb_seleccionado.isChecked();

                        if (holder.chb_seleccionado.isChecked())
							contPedidosMarcados++;
                        else
							contPedidosMarcados--;

                        String mensaje = "No se ha marcado ningún registro";

                        // The toast reflects the new count: 0 gives "No se ha marcado ningún
                        // registro", 1 the singular text, 4 gives "Se ha marcado 4 registros".
                        if (contPedidosMarcados==1)
                            mensaje = "Se ha marcado 1 registro";
                        else if (contPedidosMarcados!=0)
                            mensaje = "Se ha marcado "+contPedidosMarcados+" registros";

                        Util.mostrarToast(getApplicationContext(),mensaje,Toast.LENGTH_SHORT);
                    }
                });
            }

			// tv_name
			holder.tv_name.setText(item.cliente);

			// Second line format: orden 3, compania "A", tipo "F", nro_pedido "100" gives "(3) A
			// F-100".
			holder.tv_direccion.setText("("+item.orden+") "+item.compania+" "+item.tipo+"-"+item.nro_pedido);

			return convertView;
		}

		/**
		 * Holds the row's child views so getView avoids repeated findViewById on recycled rows.
		 */
		class ViewHolder {
            CheckBox chb_seleccionado;
			ImageView iv_icon;
			TextView tv_name;
			TextView tv_direccion;

			public ViewHolder(View view, final int posicion) {
                chb_seleccionado = (CheckBox) view.findViewById(R.id.chb_seleccionado);
                iv_icon = (ImageView) view.findViewById(R.id.icono_estado);
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				tv_direccion = (TextView) view.findViewById(R.id.tv_direccion);
				view.setTag(this);
			}
		}
	}

    /**
     * Starts the system uninstall screen for the given package; any exception from starting it is
     * ignored.
     */
    private void delete(ApplicationInfo item) {
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.fromParts("package", item.packageName, null));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Converts density-independent pixels to pixels with the screen's metrics and truncates; at
     * density 2.0, 90 dp gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Returns a copy of the array with one index left out, for example [true, false, true] without
     * index 1 gives [true, true]. posicion must be inside the array; an empty array or an
     * out-of-range index throws.
     */
    private boolean[] borrarElemento(boolean[] arreglo, int posicion) {
        boolean[] tmp = new boolean[arreglo.length-1];
        int l = 0;
        for(int i=0; i < arreglo.length; i++)
            if (i != posicion)
                tmp[l++] = arreglo[i];

        return tmp;
    }

    /**
     * Asks before quitting and warns how many unsent records exist. Yes closes every activity in
     * the task and ends the process, which also stops the background sender.
     */
    public void salir(View view) {
        @SuppressWarnings("deprecation")
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button){
                    case DialogInterface.BUTTON_POSITIVE:
                        finishAffinity();
                        System.exit(0);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        String mensaje, mensajeSinUnidad="¿Seguro desea salir de Yobel Delivery?";
        int cantRegistros;

        RegistroEventoDataSource eventoDataSource = new RegistroEventoDataSource(HorzScrollWithListMenu.this);
        eventoDataSource.open();
        cantRegistros = eventoDataSource.getRegistrosNoEnviadosCount();
        eventoDataSource.close();

        if (cantRegistros > 0)
            mensaje = mensajeSinUnidad+" PERDERÁ las ("+cantRegistros+") entregas confirmadas pendientes por envío" ;
        else
            mensaje = mensajeSinUnidad;

        @SuppressWarnings("deprecation")
        AlertDialog.Builder builder = new AlertDialog.Builder(HorzScrollWithListMenu.this);
        builder.setMessage(mensaje)
                .setPositiveButton("Si", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Back never just finishes this screen; it goes through the same exit confirmation.
     */
    @Override
    public void onBackPressed(){
        salir(null);
    }

    /**
     * Asks before logging out, with the same unsent-record warning. Yes empties the vendedor
     * table, returns RESULT_OK with the launch intent and finishes this screen; the unsent records
     * themselves are not touched here.
     */
    public void cerrarSesion(View view) {
        @SuppressWarnings("deprecation")
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Call DB method
                        VendedorDataSource vendedorDataSource = new VendedorDataSource(HorzScrollWithListMenu.this.getApplicationContext());
                        vendedorDataSource.open();
                        vendedorDataSource.borrarTabla();
                        vendedorDataSource.close();
                        dialog.dismiss();
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        String mensaje, mensajeSinUnidad="¿Seguro desea cerrar su sesión?";
        int cantRegistros;

        RegistroEventoDataSource eventoDataSource = new RegistroEventoDataSource(HorzScrollWithListMenu.this);
        eventoDataSource.open();
        cantRegistros = eventoDataSource.getRegistrosNoEnviadosCount();
        eventoDataSource.close();

        if (cantRegistros > 0)
            mensaje = mensajeSinUnidad+" PERDERÁ las ("+cantRegistros+") entregas confirmadas pendientes de envío" ;
        else
            mensaje = mensajeSinUnidad;

        @SuppressWarnings("deprecation")
        AlertDialog.Builder builder = new AlertDialog.Builder(HorzScrollWithListMenu.this);
        builder.setMessage(mensaje)
                .setPositiveButton("Si", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Returns true without inflating a menu, so the action bar shows no options menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drawer taps for sync and logout go to the same methods as their buttons; any tap then closes
     * the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_sincronizar) {
            sincronizar(null);
        }  else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion(null);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.END);
        return true;
    }

    /**
     * Collects the entregas whose tick is set, in list order. It depends on estadoCheckbox having
     * been sized for the current mAppList.
     */
    private ArrayList<EntregaBean> getEntregasMarcadas() {

        ArrayList<EntregaBean> tmp = new ArrayList<EntregaBean>();
        for(int i=0; i < estadoCheckbox.length; i++)
            if (estadoCheckbox[i])
                tmp.add(mAppList.get(i));

        return tmp;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both filters are cleared first so only one is ever active. A tab other than "cargas" or
		// "zonas" leaves both null, puts back the list's title and lists every entrega.
		if(requestCode==REQUEST_PANTALLA_FILTROS && resultCode==RESULT_OK){
			cargaSeleccionada = null;
			zonasSeleccionadas = null;

            // The filter screen must return "tabSeleccionado"; "carga" is read only for the cargas
            // tab and "zonas" only for the zonas tab.
            Bundle bundle = data.getExtras();
            String tabSeleccionado = bundle.getString("tabSeleccionado");

            if (tabSeleccionado.compareTo("cargas")==0) {
                cargaSeleccionada = bundle.getString("carga");
                setTitle("* Filtrado por Carga");
            } else
                if (tabSeleccionado.compareTo("zonas")==0) {
                    zonasSeleccionadas = (ArrayList<String>) bundle.get("zonas");
                    setTitle("* Filtrado por Zonas");
                } else setTitle(R.string.app_name);

			// Reloads with the count toast so the user sees how many pedidos the new filter
			// matched.
			this.cargarMenu(true);
                    }
        else if(requestCode== REQUEST_PANTALLA_ENTREGA && resultCode==RESULT_OK){
            // After an entrega is saved the navigation marker is cleared, the list is reloaded,
            // and in immediate send mode envioManual uploads right away; otherwise the background
            // loop sends it later.
            setUltimoNroPedidoWaze(null);
		    this.cargarMenu(false);
            if ( ((DeliveryApplication)getApplication()).getConfiguracion().modoEnvio==Configuracion.MODO_ENVIO_INMEDIATO )
			    envioManual();
        }
    }

    /**
     * Registers arrival for the filtered carga, which must be set and have at least one entrega
     * listed. After confirmation a worker sends it to the server; on any failure the arribo is
     * saved locally and the background loop sends it on a later pass.
     */
    public void registrarArribo(View view)
    {
        @SuppressWarnings("deprecation")
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button){
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        waitDialog = ProgressDialog.show(HorzScrollWithListMenu.this, "Yobel", "Registrando arribo...", true);
                        waitDialog.setCancelable(false);

                        new Thread() {
                            public void run() {
                                final ArriboBean arribo = new ArriboBean();
                                // All fields are captured on the worker before the send, so the
                                // same values are saved if the send fails.
                                arribo.codUsuario = ((DeliveryApplication)getApplication()).getVendedor().codigo;
                                arribo.carga = cargaSeleccionada;
                                arribo.fecha = Util.getFechaHoy()+" "+Util.getHoraHHMMSS();
                                // An expired or inaccurate position is sent as "0".
                                arribo.latitud = getLatitud((DeliveryApplication)getApplication());
                                arribo.longitud = getLongitud((DeliveryApplication)getApplication());

                                try {
                                    String telefono = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nro_telefono", "");
                                    WebService.registrarArribo(arribo.codUsuario, arribo.carga, arribo.fecha, arribo.latitud, arribo.longitud, telefono);

                                    waitDialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Util.mostrarToast(HorzScrollWithListMenu.this, "Se registró el arribo correctamente", Toast.LENGTH_LONG);
                                        }
                                    });
                                } catch (SoapFault e) {
                                    // The local save runs on the UI thread inside the posted
                                    // Runnable, after the toast.
                                    if (waitDialog != null) waitDialog.dismiss();
                                    // se guarda para intentar enviar el arribo mas adelante
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Util.mostrarToast(HorzScrollWithListMenu.this, "Sucedió un error en el servidor, se enviarán los datos en unos momentos", Toast.LENGTH_LONG);

                                            ArriboDataSource arriboDataSource = new ArriboDataSource(HorzScrollWithListMenu.this);
                                            arriboDataSource.open();
                                            arriboDataSource.guardarArribo(arribo);
                                            arriboDataSource.close();
                                        }
                                    });
                                } catch (WebServiceException e) {
                                    if (waitDialog != null) waitDialog.dismiss();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Util.mostrarToast(HorzScrollWithListMenu.this, "Sucedió un error de datos, se enviarán los datos en unos momentos", Toast.LENGTH_LONG);

                                            ArriboDataSource arriboDataSource = new ArriboDataSource(HorzScrollWithListMenu.this);
                                            arriboDataSource.open();
                                            arriboDataSource.guardarArribo(arribo);
                                            arriboDataSource.close();
                                        }
                                    });
                                } catch (Exception e) {
                                    if (waitDialog != null) waitDialog.dismiss();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Util.mostrarToast(HorzScrollWithListMenu.this, "Sucedió un error, se enviarán los datos en unos momentos", Toast.LENGTH_LONG);

                                            ArriboDataSource arriboDataSource = new ArriboDataSource(HorzScrollWithListMenu.this);
                                            arriboDataSource.open();
                                            arriboDataSource.guardarArribo(arribo);
                                            arriboDataSource.close();
                                        }
                                    });
                                }

                                // Reached after success and after every catch above, so
                                // arribo_registrado becomes true even when the arribo is only
                                // queued locally; validarStatusArribo then lets swipe actions
                                // through.
                                SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("arribo_registrado", true);
                                editor.commit();
                            }
                        }.start();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        String mensaje = "¿Desea registrar su arribo a la zona de trabajo?";

        if (cargaSeleccionada != null){
            //si la carga no tiene item, no se debe permitir realizar el arribo
            if(mAppList.size() == 0)
                Util.mostrarToast(getApplicationContext(),"No puede registrar el arribo a la zona debido a que no tiene entregas pendientes",Toast.LENGTH_LONG);
            else{
                @SuppressWarnings("deprecation")
                AlertDialog.Builder builder = new AlertDialog.Builder(HorzScrollWithListMenu.this);
                builder.setMessage(mensaje)
                        .setPositiveButton("Si", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        } else
            Util.mostrarToast(getApplicationContext(),"Primero debe filtrar la carga en la que esta trabajando", Toast.LENGTH_LONG);
    }

    /**
     * Non-cancelable alert whose single button opens the system location settings.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("El GPS ha sido deshabilitado, para el correcto funcionamiento de la aplicacion debe de habilitar esta caracteristica")
                .setCancelable(false)
                .setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gets the location service and starts updates; onResume does the same when locationManager is
     * still null.
     */
    public void iniciarServicioUbicacion() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        crearLocationUpdates();
    }

    /**
     * Requests updates from one provider only and returns quietly when neither location permission
     * is granted. With the network provider enabled and a connection up, updates come every 5 s;
     * otherwise the GPS provider is used every 30 s. Minimum distance is 0, so time alone limits
     * updates.
     */
    private void crearLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also accepts a connection still being set up, unlike
        // isNetworkAvailable.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        boolean pasarASiguiente;

        pasarASiguiente = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (pasarASiguiente && isConnected) {
            Log.i("info", "apptomapedido-pos: LocationManager.NETWORK_PROVIDER");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkLocationListener);
            return;
        }

        Log.i("info", "apptomapedido-pos: LocationManager.GPS_PROVIDER");
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, gpsLocationListener);
    }

    /**
     * Both listeners are removed before crearLocationUpdates so repeated resumes do not stack
     * registrations, and the provider choice is redone with the current connection state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (locationManager != null) {
            locationManager.removeUpdates(networkLocationListener);
            locationManager.removeUpdates(gpsLocationListener);
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        crearLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Forwards to setLocation like the two inner listeners.
     */
    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
    }

    /**
     * A null location still updates the timestamp but stores "0". A fix whose accuracy in meters
     * is equal to or worse than the vendedor's precision_gps is discarded: with precision_gps 50,
     * accuracy 30 is kept and accuracy 50 stores "0".
     */
    private void setLocation(Location location) {
        fechaUltimaPosicion = System.currentTimeMillis();

        if (location == null) {
            latitud  = "0";
            longitud = "0";
        } else {
            latitud  = String.valueOf(location.getLatitude());
            longitud = String.valueOf(location.getLongitude());
            precision_posicion = (int) location.getAccuracy();
            Log.i("info", "apptomapedido-pos: precision("+precision_posicion+")");

            DeliveryApplication app = (DeliveryApplication) getApplication();
            VendedorBean vendedor = app.getVendedor();
            // precision_posicion is set before this check, so it reports the accuracy even of a
            // discarded fix.
            if (precision_posicion>=vendedor.precision_gps) {
                latitud  = "0";
                longitud = "0";
            }
        }
    }

    /**
     * Returns "" before the first fix, otherwise the time of the last location callback as
     * dd/MM/yyyy HH:mm:ss.
     */
    public static String getFechaUltimaPosicion() {
        if (fechaUltimaPosicion==0)
            return "";

        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(fechaUltimaPosicion));
    }

    /**
     * tiempo_expiracion_gps is in minutes; 5 gives 300000 ms, and a fix older than that is reset
     * to "0". The product is int arithmetic, so values above 35791 minutes overflow. With no fix
     * yet, fechaUltimaPosicion is 0 and the position is always treated as expired.
     */
    private static void evaluarExpiracionGPS(DeliveryApplication app) {
        int tiempoExpiracionGPS = app.getVendedor().tiempo_expiracion_gps*60*1000;

        if (System.currentTimeMillis()-fechaUltimaPosicion>tiempoExpiracionGPS) {
            latitud  = "0";
            longitud = "0";
        }
    }

    /**
     * Expiry is checked on every read, so callers get "0" for a stale fix even if no new callback
     * has come.
     */
    public static String getLatitud(DeliveryApplication app) {
        evaluarExpiracionGPS(app);

        return latitud;
    }
    public static String getLongitud(DeliveryApplication app) {
        evaluarExpiracionGPS(app);

        return longitud;
    }

    /**
     * Registered for the GPS provider by crearLocationUpdates; only position changes are handled.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        public void onProviderDisabled(String provider){};
        public void onProviderEnabled(String provider){};
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Registered for the network provider when it is enabled and a connection is up.
     */
    private final LocationListener networkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            setLocation(location);
        }
        public void onProviderDisabled(String provider){};
        public void onProviderEnabled(String provider){};
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Removes this activity and both inner listeners so the location service stops calling a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkLocationListener);
            locationManager.removeUpdates(gpsLocationListener);
        }

        Log.i("info", "apptomapedido-pos: se destruyo");
    }

    /**
     * Provider callbacks for this activity as listener only log; they do not change the stored
     * position.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.i("info", "apptomapedido-pos: onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("info", "apptomapedido-pos: onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status values are only logged; the stored position stays as it is.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE: Log.i("info", "apptomapedido-pos: GPS out of service"); break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE: Log.i("info", "apptomapedido-pos: GPS temporarily unavailable"); break;
            case LocationProvider.AVAILABLE: Log.i("info", "apptomapedido-pos: GPS available again"); break;
        }
    }

    /**
     * Supplies child sizes for the horizontal scroll view: onGlobalLayout sets btnWidth to one
     * fifth of the display width, and getViewSize gives the app view the full size and the menu
     * that width minus btnWidth. Example: a 1080 px display gives btnWidth 216 and a menu 864 px
     * wide.
     */
    class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {
        View btnSlide;
        int btnWidth;

        public SizeCallbackForMenu(View btnSlide) {
            super();
            this.btnSlide = btnSlide;
        }

        @Override
        public void onGlobalLayout() {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width  = size.x;
            this.btnWidth = width/5;
            System.out.println("btnWidth="+this.btnWidth);
        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            // dims is filled in place, [0] width and [1] height, for the child at idx.
            dims[0] = w;
            dims[1] = h;
            if (idx==1) {
                dims[0] = w-btnWidth;
            }
        }
    }

    /**
     * Toggles a horizontal scroll view between its start and the menu's measured width on each
     * click. menuOut here is this listener's own state, separate from the activity field.
     */
    static class ClickListenerForScrolling implements View.OnClickListener {
        HorizontalScrollView scrollView;
        View menu;
        boolean menuOut = false;

        public ClickListenerForScrolling(HorizontalScrollView scrollView,
                                         View menu)
        {
            super();
            this.scrollView = scrollView;
            this.menu = menu;
        }

        @Override
        public void onClick(View arg0)
        {
            // The width is read before the menu is made visible, so it is the size from the last
            // measure pass.
            int menuWidth = menu.getMeasuredWidth();
            menu.setVisibility(View.VISIBLE);
            if (menuOut==false) {
                scrollView.smoothScrollTo(menuWidth, 0);
            } else {
                scrollView.smoothScrollTo(0, 0);
            }

            menuOut = !menuOut;
        }
    }

    /**
     * Sync deletes and reloads the local tables, so it is refused while unsent records exist;
     * otherwise the user must confirm before the download starts.
     */
    public void sincronizar(View view) {
        if (isNetworkAvailable()) {
            RegistroEventoDataSource eventoDataSource = new RegistroEventoDataSource(HorzScrollWithListMenu.this);
            eventoDataSource.open();
            int registroEventoCount = eventoDataSource.getRegistrosNoEnviadosCount();
            eventoDataSource.close();

            if (registroEventoCount>0) {
                Util.mostrarToast(HorzScrollWithListMenu.this, "No es posible sincronizar porque hay "+registroEventoCount+" envio(s) pendiente(s), espere hasta que se termine el envío.", Toast.LENGTH_LONG);
            } else {
                @SuppressWarnings("deprecation")
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button){
                            case DialogInterface.BUTTON_POSITIVE:
                                sincronizar();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                @SuppressWarnings("deprecation")
                AlertDialog.Builder builder = new AlertDialog.Builder(HorzScrollWithListMenu.this);
                builder
                        .setMessage("¿Seguro desea sincronizar la información, esta descarga puede tomar varios minutos?")
                        .setPositiveButton("Si", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener)
                        .show();
            }
        } else {
            Util.mostrarToast(HorzScrollWithListMenu.this, "No hay conexión de datos, verifique que pueda navegar correctamente", Toast.LENGTH_LONG);
        }
    }

    /**
     * Downloads in three stages with the progress text updated before each: entregas, motivos of
     * no delivery, then check results. On success it shows the counts, reloads the list and clears
     * arribo_registrado.
     */
    private void sincronizar() {
        waitDialog = ProgressDialog.show(HorzScrollWithListMenu.this, "Yobel", "Sincronizando...", true);
        waitDialog.setCancelable(false);

        final DeliveryApplication application = (DeliveryApplication) getApplication();

        new Thread() {
            public void run() {
                // As in envioManual, this check only chooses the error text; the no-argument check
                // below decides whether to sync.
                final boolean servidorVerificacionOK = Util.isServerReachable(getResources().getString(R.string.servidor_verificacion_url));

                if (Util.isServerReachable()) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog.setMessage("Descargando lista de entregas");
                            }
                        });

                        // Borro la tabla y la lleno con nuevos datos
                        EntregaDataSource      entregaDataSource      = new EntregaDataSource(application);
                        RegistroEventoDataSource registroEventoDataSource = new RegistroEventoDataSource(application);

                        // The entrega and event tables are emptied before the download starts. The
                        // error handlers call cargarMenu so the list shows whatever the tables
                        // hold after a failure.
                        entregaDataSource.open();
                        entregaDataSource.borrarTabla();

                        registroEventoDataSource.open();
                        registroEventoDataSource.borrarTabla();

                        final int cantidadEntregas;
                        try {
                            // sincronizarEntregas writes into the open data source and returns how
                            // many entregas it stored; the finally closes both data sources even
                            // when it throws.
                            cantidadEntregas = WebService.sincronizarEntregas(entregaDataSource, application.getVendedor().codigo);
                        } finally {
                            entregaDataSource.close();
                            registroEventoDataSource.close();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog.setMessage("Descargando motivos");
                            }
                        });

                        // Motivos are downloaded before their table is cleared, so a failed
                        // download leaves the old motivos in place.
                        ArrayList<MotivoNoEntregaBean> lista = WebService.sincronizarMotivosNoEntrega(application.getVendedor().codigo);
                        final int cantidadMotivos = lista.size();

                        MotivoNoEntregaDataSource motivosNoEntregaDataSource = new MotivoNoEntregaDataSource(application);
                        motivosNoEntregaDataSource.open();
                        motivosNoEntregaDataSource.borrarTabla();

                        for (MotivoNoEntregaBean motivo : lista)
                            motivosNoEntregaDataSource.guardarMotivo(motivo);

                        motivosNoEntregaDataSource.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog.setMessage("Descargando resultados de chequeo");
                            }
                        });

                        // Same order for check results: download first, then clear and store, so a
                        // failure here keeps the old table.
                        ArrayList<ResultadoChequeoBean> listaResultadosPosiblesChequeo = WebService.sincronizarResultadosChequeo(application.getVendedor().codigo);

                        ResultadoChequeoDataSource resultadosChequeoDataSource = new ResultadoChequeoDataSource(application);
                        resultadosChequeoDataSource.open();
                        resultadosChequeoDataSource.borrarTabla();

                        for (ResultadoChequeoBean resultado : listaResultadosPosiblesChequeo)
                            resultadosChequeoDataSource.guardarResultadoChequeo(resultado);

                        resultadosChequeoDataSource.close();

                        /* destruyo la pantalla que se bloqueo */
                        waitDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(HorzScrollWithListMenu.this);
                                alertDialog.setMessage("Se descargaron "+cantidadEntregas+" entrega(s) y "+cantidadMotivos+" motivo(s)").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                alertDialog.create().show();
                                cargarMenu(false);
                            }
                        });

                        SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // After a successful sync the arribo must be registered again. With
                        // statusArribo on, validarStatusArribo blocks swipe actions until then.
                        editor.putBoolean("arribo_registrado", false);
                        editor.commit();
                    } catch (WebServiceException w) {
                        // The web service's message is shown as is, after the list is reloaded
                        // from whatever the tables now hold.
                        if (waitDialog != null) waitDialog.dismiss();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cargarMenu(false);
                                Util.mostrarToast(application, w.getMessage(), Toast.LENGTH_LONG);
                            }
                        });
                    } catch (SocketTimeoutException e) {
                        if (waitDialog != null) waitDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                cargarMenu(false);

                                Util.mostrarToast(application,
                                        getResources().getString(servidorVerificacionOK ?
                                                R.string.mensaje_conexion_error_generico :
                                                R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                        Toast.LENGTH_LONG);
                            }
                        });
                    } catch (UnknownHostException e) {
                        if (waitDialog != null) waitDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                cargarMenu(false);

                                Util.mostrarToast(application,
                                        getResources().getString(servidorVerificacionOK ?
                                                R.string.mensaje_conexion_error_generico :
                                                R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                        Toast.LENGTH_LONG);
                            }
                        });
                    } catch (ConnectException e) {
                        if (waitDialog != null) waitDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Util.mostrarToast(application,
                                        getResources().getString(servidorVerificacionOK ?
                                                R.string.mensaje_conexion_error_generico :
                                                R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                        Toast.LENGTH_LONG);
                            }
                        });
                    } catch (SocketException e) {
                        if (waitDialog != null) waitDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Util.mostrarToast(application,
                                        getResources().getString(servidorVerificacionOK ?
                                                R.string.mensaje_conexion_error_generico :
                                                R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                        Toast.LENGTH_LONG);
                            }
                        });
                    } catch (Exception e) {
                        // Unexpected errors go to the error dialog without a timing, since
                        // tiempoProceso is not set in this method, and the list is reloaded.
                        if (waitDialog != null) waitDialog.dismiss();
                        excepcion = e;
                        mHandler.post(mMostrarError);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                cargarMenu(false);
                            }
                        });
                    }
                } else {
                    // Server not reachable: nothing is deleted or downloaded, only the chosen
                    // error text is shown.
                    if (waitDialog != null) waitDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Util.mostrarToast(application,
                                    getResources().getString(servidorVerificacionOK ?
                                            R.string.mensaje_conexion_error_generico :
                                            R.string.mensaje_conexion_error_sin_servidor_verificacion),
                                    Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }.start();
    }

    /**************************** para generar excepcion legible ********************************/
    public double tiempoExcepcion = 0;
    /**
     * Start time of the record being sent by envioManual, used only to compute tiempoExcepcion.
     */
    long tiempoProceso = 0;

    /**
     * Shows excepcion in a dialog, with the seconds when tiempoExcepcion is above 0, for example
     * "Sucedio un error (4.5 segundos): ...", then resets the timing so a later error without one
     * does not reuse it.
     */
    final Runnable mMostrarError = new Runnable()
    {
        public void run()
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(HorzScrollWithListMenu.this);
            dialog.setMessage("Sucedio un error"+((tiempoExcepcion>0)?" ("+tiempoExcepcion+" segundos)":"")+": "+excepcion);
            dialog.create().show();
            tiempoExcepcion = 0;
        }
    };


    /**
     * Blocks swipe actions only when the configuration has statusArribo on and arribo_registrado
     * is not true; the flag defaults to false until registrarArribo sets it, and sincronizar
     * clears it.
     */
    private boolean validarStatusArribo() {
        DeliveryApplication application = (DeliveryApplication) getApplication();

        if(application.getConfiguracion().statusArribo && !getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("arribo_registrado", false)){
            Util.mostrarToast(application,"Se tiene que Registrar el Arribo a Zona de Reparto",Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * True only for a network that is connected now; a connection still being set up counts as
     * unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return (info != null) && (info.isConnected());
    }

    /**
     * null when the key is absent, which setUltimoNroPedidoWaze produces by removing it.
     */
    private void cargarUltimoNroPedidoWaze() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        ultimoNroPedidoWaze = preferences.getString("ultimoNroPedidoWaze", null);
    }

    /**
     * Keeps the preference and the field in step: a number is stored, null removes the key, and
     * the field is set after the commit.
     */
    private void setUltimoNroPedidoWaze(String nro) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (nro!=null)
            editor.putString("ultimoNroPedidoWaze", nro);
        else
            editor.remove("ultimoNroPedidoWaze");

        editor.commit();
        ultimoNroPedidoWaze = nro;
    }

    /**
     * If EntregaActivity reports an unfinished entrega, it is reopened with no extras; its result
     * goes through the REQUEST_PANTALLA_ENTREGA path of onActivityResult like any other entrega.
     */
    private void mostrarEntregaPendiente() {
        if (EntregaActivity.existeEntregaPendiente(getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), EntregaActivity.class);
            startActivityForResult(i, REQUEST_PANTALLA_ENTREGA);
        }
    }
}
