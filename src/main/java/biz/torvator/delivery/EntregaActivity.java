/*
 * Records the outcome of one order or a batch of orders: either a delivery, with photos, extra
 * data fields, a check result and a biometric identity step, or an exception with a no-delivery
 * reason. onCreate first copies saved state into the Intent's extras, from the instance bundle or
 * from the "prefs_entrega" preferences, and then picks a setup by the "opcion" extra. Every setup
 * reads its inputs from those extras, so the Intent is the state the screen shares. The action
 * button stamps position, photo paths, extra data, user, door flag and time onto each EntregaBean,
 * stores it through EntregaDataSource and RegistroEventoDataSource, and finishes with RESULT_OK.
 * onSaveInstanceState writes the same keys to the bundle and the preferences, and onDestroy clears
 * the preferences.
 */
package biz.torvator.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import biz.torvator.delivery.dao.Configuracion;
import biz.torvator.delivery.dao.DatoAdicional;
import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.MotivoNoEntregaBean;
import biz.torvator.delivery.dao.MotivoNoEntregaDataSource;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.dao.ResultadoChequeoBean;
import biz.torvator.delivery.dao.ResultadoChequeoDataSource;
import biz.torvator.delivery.dao.VendedorBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves four layouts, chosen by the "opcion" extra. Photo buttons are tracked by
 * identity in rutasFotos. In batch mode the buttons come from pedidoFotoAdapter; otherwise they
 * are created in layFotos.
 */
public class EntregaActivity extends AppCompatActivity {

    /**
     * The request codes are distinct so that onActivityResult can tell the camera, the photo
     * viewer and the external biometric app apart. The biometric code is 0.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_VER_FOTO = 2;
    static final int REQUEST_VERIFICACION_BIOMETRICA = 0;

    /**
     * These are the values of the "opcion" extra. 0 and 1 work on the single "entrega" extra; 2
     * and 3 work on the "entregas" list.
     */
    static final public int PANTALLA_EXCEPCION=0;
    static final public int PANTALLA_ENTREGA=1;

    static final public int PANTALLA_EXCEPCION_MASIVA=2;
    static final public int PANTALLA_ENTREGA_MASIVA=3;

    /**
     * This preferences file holds a record that has not been finished. existeEntregaPendiente
     * treats it as pending while the "opcion" key exists, and onDestroy clears it.
     */
    public static final String PREFS_DATOS_ULT_ENTREGA = "prefs_entrega";



    /**
     * Index of the photo button that was pressed, restored from the bundle. -1 means there is
     * nothing to match. onActivityResult uses it to find the button again after the screen was
     * recreated, and resets it to -1 once it is used.
     */
    int idxFotoTomada = -1;
    /**
     * The last photo button the user tapped. It is the key under which onActivityResult stores or
     * removes the photo path.
     */
    ImageButton imgButtonPressed;
    /**
     * Maps each photo button to its "file:" path. The number of entries is the photo count checked
     * against the configured minimum, and the entries are what getRutasFotosJson saves.
     */
    Hashtable<ImageButton, String> rutasFotos = new Hashtable<ImageButton, String>();
    /**
     * Holds the input views in the same order as datosAdicionales. getArregloDatosAdicionales
     * pairs them by index, so the two lists must be filled together.
     */
    ArrayList<View> datosAdicionalesView=new ArrayList<View>();
    ArrayList<DatoAdicional> datosAdicionales;

    /**
     * Stays null until configurarExcepcion creates it. onSaveInstanceState checks for null before
     * reading the reason from it.
     */
    Spinner spinnerMotivosNoEntrega = null;
    /**
     * The clock loop runs while this field is non-null. onDestroy sets it to null, so the thread
     * ends after its current sleep.
     */
    Thread hiloReloj = null;

    /**
     * createImageFile sets this before the camera starts, and the capture result reads it
     * afterwards. It is also saved as "foto_en_curso" so a photo still in progress survives
     * recreation.
     */
    String mCurrentPhotoPath;
    private Button btnAccion;
    private Button btn_cancelar;
    private Button btn_excepcion_biometrica;


    /**
     * Set only by the biometric-exception button. It makes ejecutarEntrega store a rejection with
     * the configured exception code instead of a delivery.
     */
    private boolean excepcionBiometricaEjecutada = false;
    /**
     * True once any biometric transaction code exists, whether it passed or failed.
     * ejecutarEntrega needs it when the order requires biometrics.
     */
    private boolean validacionBiometricaEjecutada = false;

    /**
     * These stay null until a photo is taken or evaluarUbicacion runs. Every order saved
     * afterwards gets the same cached position.
     */
    private String latitud =null;
    private String longitud =null;


    /**
     * This message is shown in the error label and also stored on the order as
     * biometrico_mensaje_error.
     */
    private final String mensaje_error_reniec ="RENIEC no logró comprobar la identidad del receptor del producto";
    private String fechaUltimaPosicion="";
    private int precision_posicion=0;
    /**
     * Non-null only in batch mode. Its presence changes how photo paths are joined, saved and
     * indexed.
     */
    PedidoFotoAdapter pedidoFotoAdapter = null;
    /**
     * In batch mode only entregas is set. In single mode only entrega is set, and the save loops
     * wrap it into a one-item list.
     */
    ArrayList<EntregaBean> entregas;
    EntregaBean entrega;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A recreation bundle takes precedence over the preferences. Each key is copied into the
        // Intent so that every later setup method reads from the same place.
        if(savedInstanceState != null){
            //recuperar datos de la sesion
            getIntent().putExtra("opcion", savedInstanceState.getInt("opcion", -1));
            getIntent().putExtra("destino_latitud", savedInstanceState.getString("destino_latitud"));
            getIntent().putExtra("destino_longitud", savedInstanceState.getString("destino_longitud"));
            getIntent().putExtra("entregas", (ArrayList)savedInstanceState.getSerializable("entregas"));
            getIntent().putExtra("entrega", (EntregaBean)savedInstanceState.getSerializable("entrega"));
            getIntent().putExtra("nuevo", savedInstanceState.getInt("nuevo",0));
            getIntent().putExtra("rutas_fotos", savedInstanceState.getString("rutas_fotos"));
            getIntent().putExtra("datos_adicionales", savedInstanceState.getString("datos_adicionales"));
            getIntent().putExtra("resultado_chequeo", savedInstanceState.getString("resultado_chequeo"));
            getIntent().putExtra("estoy_puerta", savedInstanceState.getBoolean("estoy_puerta"));
            getIntent().putExtra("motivo_no_entrega", savedInstanceState.getString("motivo_no_entrega"));
            // A photo still being taken when the screen was recreated: its file and its button.
            mCurrentPhotoPath = savedInstanceState.getString("foto_en_curso");
            idxFotoTomada = savedInstanceState.getInt("idx_foto_tomada", -1);
        }
        else if (existeEntregaPendiente(this)){
            //recuperar datos de la sesion desde pantalla anterior.
            SharedPreferences pref = getSharedPreferences(PREFS_DATOS_ULT_ENTREGA, MODE_PRIVATE);
            //datos de la entrega anterior
            String entregas_guardadas = pref.getString("entregas", null);
            String entrega_guardada = pref.getString("entrega", null);
            ArrayList<EntregaBean> entregas_recuperadas=null;
            EntregaBean entrega_recuperada=null;
            if(entregas_guardadas !=null){
                // The TypeToken keeps the generic element type, so Gson builds EntregaBean objects
                // and not maps.
                entregas_recuperadas = new Gson().fromJson(entregas_guardadas, new TypeToken<ArrayList<EntregaBean>>(){}.getType());
            }
            if(entrega_guardada !=null){
                entrega_recuperada = new Gson().fromJson(entrega_guardada, EntregaBean.class);
            }
            // The defaults match the ones used when reading the extras directly: -1 for opcion, 0
            // for nuevo and false for the door flag.
            getIntent().putExtra("opcion", pref.getInt("opcion", -1));
            getIntent().putExtra("destino_latitud", pref.getString("destino_latitud", null));
            getIntent().putExtra("destino_longitud", pref.getString("destino_longitud", null));
            getIntent().putExtra("entregas", entregas_recuperadas);
            getIntent().putExtra("entrega", entrega_recuperada);
            getIntent().putExtra("nuevo", pref.getInt("nuevo",0));
            getIntent().putExtra("rutas_fotos", pref.getString("rutas_fotos", null));
            getIntent().putExtra("datos_adicionales", pref.getString("datos_adicionales", null));
            getIntent().putExtra("resultado_chequeo", pref.getString("resultado_chequeo", null));
            getIntent().putExtra("estoy_puerta", pref.getBoolean("estoy_puerta", false));
            getIntent().putExtra("motivo_no_entrega", pref.getString("motivo_no_entrega", null));
        }
        DeliveryApplication app = (DeliveryApplication)getApplication();
        TextView lbl;

        lbl = (TextView)findViewById(R.id.txvLblNroPedido);
        TextView txv_lbl_cliente=(TextView)findViewById(R.id.txvLblCliente);
        TextView txv_lbl_direccion=(TextView)findViewById(R.id.txvLblDireccion);
        TextView txv_lbl_paquetes=(TextView)findViewById(R.id.txvLblPaquetes);

        btnAccion = (Button)findViewById(R.id.btnAccion);
        btn_cancelar = (Button)findViewById(R.id.btn_cancelar);
        btn_excepcion_biometrica = (Button)findViewById(R.id.btn_excepcion_biometrica);

        // Row captions come from the configuration rather than from the layout.
        lbl.setText(app.getConfiguracion().labelEntregaNroPedido);
        txv_lbl_cliente.setText(app.getConfiguracion().labelEntregaNombreCliente);
        txv_lbl_direccion.setText(app.getConfiguracion().labelEntregaDireccion);
        txv_lbl_paquetes.setText(app.getConfiguracion().labelEntregaNroPaquetes);

        //configurar pantalla segun la opcion
        int opcion = getIntent().getIntExtra("opcion",-1);
        // Batch modes skip the check and biometric setup, because those read the single entrega
        // field. A missing opcion (-1) matches no case and leaves the screen unconfigured.
        switch(opcion){
            case PANTALLA_EXCEPCION:
                cargarDatosEntrega(app);
                configurarExcepcion(app);
                break;
            case PANTALLA_ENTREGA:
                cargarDatosEntrega(app);
                configurarEntrega(app);
                configurarChequeo(app);
                configurarValidacionBiometrica(app);
                break;
            case PANTALLA_EXCEPCION_MASIVA:
                cargarDatosEntregas();
                configurarExcepcion(app);
                break;
            case PANTALLA_ENTREGA_MASIVA:
                cargarDatosEntregas();
                configurarEntrega(app);
                break;
        }

        //mantener oculto el teclado de android al inicio de la aplicacion
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //scroll al inicio del layout
        final ScrollView scrollPrincipal = (ScrollView) findViewById(R.id.scrollPrincipal);
        // The 100 ms delay lets the layout be measured first, so scrolling to the top takes
        // effect.
        scrollPrincipal.postDelayed(new Runnable() {
            public void run() {
                scrollPrincipal.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 100L);

        //iniciar hilo que cada minuto refresca la hora actual del sistema
        hiloReloj = new Thread(){
            public void run(){
                // The loop checks the field rather than a local copy, so clearing the field in
                // onDestroy stops it.
                while(hiloReloj != null){
                    // The TextView may only be changed on the UI thread, so each tick posts the
                    // update there.
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            TextView txvReloj = (TextView)findViewById(R.id.txvReloj);
                            txvReloj.setText("("+Util.getFechaReloj()+")");
                        }
                    });
                    try{
                        // 60000 ms is one minute between refreshes. An interruption is only
                        // logged, and the loop continues while the field is non-null.
                        sleep(60000);
                    }
                    catch(Exception e){
                        Log.println(Log.ERROR,"reloj", "error: "+e);
                    }
                }
                // Reached only after onDestroy has cleared hiloReloj.
                Log.println(Log.ERROR, "reloj-entrega", "** reloj muerto ***");
            }
        };
        hiloReloj.start();

        //obtener el destino
        String destino_latitud = getIntent().getStringExtra("destino_latitud");
        String destino_longitud = getIntent().getStringExtra("destino_longitud");
        // Navigation to the destination is opened only when both coordinates were passed.
        if (destino_latitud!=null && destino_longitud!=null) Util.abrirWaze(destino_latitud,destino_longitud, this);

        //recuperar datos del checkbox "estoy en puerta" si existe
        boolean estoy_puerta=getIntent().getBooleanExtra("estoy_puerta", false);
        CheckBox chk_estoy_puerta=(CheckBox) findViewById(R.id.chk_estoy_puerta);
        chk_estoy_puerta.setChecked(estoy_puerta);
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Builds the batch header from every order in the "entregas" extra. It then sets up one photo
     * row per order through PedidoFotoAdapter.
     */
    private void cargarDatosEntregas() {
        //recuperar datos de la entrega.
        String nro_pedidos="";
        entregas = (ArrayList<EntregaBean>) getIntent().getSerializableExtra("entregas");
        int paquetes_acumulados=0;
        // Order labels are joined with newlines, with no trailing newline. Package counts are
        // added up: orders with paquetes "2" and "3" show "5". A non-numeric paquetes value makes
        // parseInt throw NumberFormatException.
        for (int i=0; i<entregas.size(); i++){
            nro_pedidos+=entregas.get(i).compania+" "+entregas.get(i).tipo+"-"+entregas.get(i).nro_pedido;
            paquetes_acumulados+=Integer.parseInt(entregas.get(i).paquetes);
            if (i< entregas.size()-1){
                nro_pedidos+="\n";
            }
        }
        //set los valores en la tabla
        TextView txvNroPedido = (TextView)findViewById(R.id.txvNroPedido);
        TextView txvCliente = (TextView)findViewById(R.id.txvCliente);
        TextView txvDireccion = (TextView)findViewById(R.id.txvDireccion);
        TextView txvPaquetes = (TextView)findViewById(R.id.txvPaquetes);
        final TextView txv_lbl_cliente=(TextView)findViewById(R.id.txvLblCliente);
        final TextView txv_lbl_direccion=(TextView)findViewById(R.id.txvLblDireccion);
        final TableRow tableRow0= findViewById(R.id.tableRow0);
        final TableRow tableRowOtros= findViewById(R.id.tableRowOtros);

        // The client, address and extra rows are hidden because a batch has no single value for
        // them.
        txv_lbl_cliente.setVisibility(View.GONE);
        txvCliente.setVisibility(View.GONE);
        txv_lbl_direccion.setVisibility(View.GONE);
        txvDireccion.setVisibility(View.GONE);
        tableRow0.setVisibility(View.GONE);
        tableRowOtros.setVisibility(View.GONE);


        txvNroPedido.setText(nro_pedidos);
        txvPaquetes.setText(""+paquetes_acumulados);

        RecyclerView mRecyclerView = (RecyclerView)findViewById(R.id.rv_fotos_pedidos);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());



        //mostrar layout donde se capturan las fotos de cada pedido.
        findViewById(R.id.layCapturaDatosEntregas).setVisibility(View.VISIBLE);
        // Switching between delivery and exception is not offered in batch mode.
        findViewById(R.id.lbl_cambiar_accion).setVisibility(View.GONE);

        // The adapter owns the batch photo buttons. implodeRutasFotos and getRutasFotosJson ask it
        // which order a button belongs to.
        pedidoFotoAdapter = new PedidoFotoAdapter(this, entregas);
        mRecyclerView.setAdapter(pedidoFotoAdapter);

        // The list is sized to 90 dp per order, so three orders give 270 dp converted to pixels,
        // and every row fits without its own scrolling.
        mRecyclerView.getLayoutParams().height = Util.getPixelsFromDPs(this, 90*entregas.size());
    }

    /**
     * Fills the header from the single "entrega" extra. It then rebuilds the photo buttons.
     */
    private void cargarDatosEntrega(DeliveryApplication app) {
        //recuperar datos de la entrega.
        entrega = (EntregaBean)getIntent().getSerializableExtra("entrega");
        TextView txvContacto = (TextView)findViewById(R.id.txvContacto);
        TextView txvNroPedido = (TextView)findViewById(R.id.txvNroPedido);
        TextView txvCliente = (TextView)findViewById(R.id.txvCliente);
        TextView txvDireccion = (TextView)findViewById(R.id.txvDireccion);
        TextView txvPaquetes = (TextView)findViewById(R.id.txvPaquetes);
        TextView txvOtros = (TextView)findViewById(R.id.txvOtros);
        TextView lbl_cambiar_accion=(TextView)findViewById(R.id.lbl_cambiar_accion);



        txvContacto.setText(entrega.contacto);
        // The order label joins compania and tipo with no space between them, unlike the batch
        // label.
        txvNroPedido.setText(entrega.compania+ entrega.tipo+"-"+entrega.nro_pedido);
        txvCliente.setText(entrega.cliente);
        txvDireccion.setText(entrega.direccion);
        txvPaquetes.setText(entrega.paquetes);
        txvOtros.setText(entrega.otros);


        LinearLayout layFotos = (LinearLayout)findViewById(R.id.layFotos);
        LinearLayout layDatos = (LinearLayout)findViewById(R.id.layDatosAdicionales);
        // Clearing both containers lets cambiarAccion call this again without duplicating photo
        // buttons, extra fields or the reason spinner.
        layFotos.removeAllViews();
        layDatos.removeAllViews();
        configurarFotos(app);


    }

    /**
     * Shows the extra fields configured for deliveries and turns the action button into the
     * delivery button.
     */
    private void configurarEntrega(final DeliveryApplication app){
        datosAdicionales = app.getConfiguracion().datosAdicionalesEntrega;
        this.configurarDatosAdicionales();
        btnAccion.setText("Entrega");
        btnAccion.setBackgroundColor(getResources().getColor(R.color.boton_entrega_fondo));
        btnAccion.setTextColor(getResources().getColor(R.color.boton_entrega_texto));
        btnAccion.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Resetting the flag means a normal tap stores a delivery. Only the
                // biometric-exception button sets it to true.
                excepcionBiometricaEjecutada=false;
                ejecutarEntrega();
            }
        });
        //agregar link para cambiar a Excepción
        TextView lbl_cambiar_accion=(TextView)findViewById(R.id.lbl_cambiar_accion);
        // The underlined link points to the exception screen. The switch itself is done by
        // cambiarAccion.
        lbl_cambiar_accion.setText(Html.fromHtml("<u>Ir a Excepción</u>"));

    }

    private void ejecutarEntrega() {
        DeliveryApplication app = (DeliveryApplication) getApplication();
        String cod_usuario = app.getVendedor().codigo;
        String codigo_excepcion_biometrica =app.getConfiguracion().codigoExcepcionBiometrica;
        EntregaDataSource entregaDataSource = new EntregaDataSource(getApplicationContext());
        RegistroEventoDataSource registroEventoDataSource = new RegistroEventoDataSource(getApplicationContext());

        entregaDataSource.open();
        registroEventoDataSource.open();
        int nuevo = getIntent().getIntExtra("nuevo",0);
        boolean todoOK=true;
        // nuevo==1 marks an order that is not stored yet. It is inserted with guardarEntregasNueva
        // and skips every check. Any other value updates existing rows after validation.
        if(nuevo!=1) {
            Spinner spin_chequeo = (Spinner)findViewById(R.id.spin_chequeo);
            ArrayList<EntregaBean> lista;
            // A single order is wrapped in a one-item list, so the same loop serves both modes.
            if(entrega!=null) {
                lista = new ArrayList<>();
                lista.add(entrega);
            }else{
                lista = entregas;
            }
            //validar los datos de cada entrega antes de guardar
            for (EntregaBean item : lista) {
                // evaluarUbicacion fetches a position only when none is cached yet, so every order
                // in the loop gets the same position.
                evaluarUbicacion();
                item.latitud = latitud;
                item.longitud = longitud;
                item.fecha_posicion = fechaUltimaPosicion;
                item.precision_posicion = "" + precision_posicion;
                // In single mode every order gets all photo paths joined with '|'. In batch mode
                // each order gets only the path from its own row.
                item.ruta_fotos = implodeRutasFotos(item);
                item.datos_adicionales = getArregloDatosAdicionales();
                item.cod_usuario = cod_usuario;
                item.estoy_en_puerta = getEstoyEnPuerta();
                item.fecha_actualizacion = Util.getFechaHoy() + " " + Util.getHoraHHMMSS();

                //validar cantidad minima de fotos
                if (app.getConfiguracion().fotosEntregaObligatorio > 0) {
                    if (rutasFotos.size() >= app.getConfiguracion().fotosEntregaObligatorio) {
                        todoOK = true;
                    } else {
                        Util.mostrarToast(this, "Cantidad de fotos mínima: " + app.getConfiguracion().fotosEntregaObligatorio, Toast.LENGTH_LONG);
                        todoOK = false;
                    }
                }

                //validar el chequeo
                if (todoOK && item.chequeo_habilitar.compareTo("S")==0) {
                    ResultadoChequeoBean chequeo = (ResultadoChequeoBean) spin_chequeo.getSelectedItem();
                    if (item.chequeo_obligatorio.compareTo("S")==0 && (chequeo==null || chequeo.codigo.length()==0)) {
                        Util.mostrarToast(this, "Seleccione el chequeo", Toast.LENGTH_LONG);
                        todoOK = false;
                        break;
                    }
                    // An optional check that was left on the placeholder is stored as an empty
                    // code.
                    item.resultado_codChequeo = chequeo==null ? "" : chequeo.codigo;
                }

                //validar la verificacion biometrica
                if (todoOK && item.biometrica_obligatorio.compareTo("S")==0 && !validacionBiometricaEjecutada) {
                    Util.mostrarToast(this, "Realice la validación biométrica", Toast.LENGTH_LONG);
                    todoOK = false;
                    break;
                }
            }

            // Orders are written only after every one has passed. The values stamped in the first
            // loop stay on the beans in memory even when validation fails.
            if (todoOK) {
                for (EntregaBean item : lista) {
                    // After a failed identity check, the biometric-exception button stores the
                    // order as rejected with the configured exception code.
                    if (excepcionBiometricaEjecutada) {
                        item.estado = EntregaBean.ESTADO_RECHAZADO;
                        item.motivo_no_entrega = codigo_excepcion_biometrica;
                    } else {
                        item.estado = EntregaBean.ESTADO_ENTREGADO;
                        item.motivo_no_entrega = "";
                    }
                    // ESTADO_NO_ENVIADO leaves the row pending for sending, both when it is
                    // updated and when it is newly inserted.
                    item.estado_envio = EntregaBean.ESTADO_NO_ENVIADO;//pendiente de envio
                    entregaDataSource.updateEntrega(item);
                    registroEventoDataSource.guardarRegistroEvento(item);
                }
            }
        }else{
            // A new order gets the same stamped fields but is inserted without the photo, check or
            // biometric validation.
            if (excepcionBiometricaEjecutada) {
                entrega.estado = EntregaBean.ESTADO_RECHAZADO;
                entrega.motivo_no_entrega = codigo_excepcion_biometrica;
            } else {
                entrega.estado = EntregaBean.ESTADO_ENTREGADO;
                entrega.motivo_no_entrega = "";
            }
            entrega.estado_envio = EntregaBean.ESTADO_NO_ENVIADO;//pendiente de envio
            evaluarUbicacion();
            entrega.latitud = latitud;
            entrega.longitud = longitud;
            entrega.fecha_posicion = fechaUltimaPosicion;
            entrega.precision_posicion = "" + precision_posicion;
            entrega.ruta_fotos = implodeRutasFotos(entrega);
            entrega.datos_adicionales = getArregloDatosAdicionales();
            entrega.cod_usuario = cod_usuario;
            entrega.estoy_en_puerta = getEstoyEnPuerta();
            entrega.fecha_actualizacion = Util.getFechaHoy() + " " + Util.getHoraHHMMSS();
            entregaDataSource.guardarEntregasNueva(entrega);
            registroEventoDataSource.guardarRegistroEvento(entrega);
        }

        entregaDataSource.close();
        registroEventoDataSource.close();

        // When validation fails, a toast has been shown and the screen stays open so the user can
        // correct it and tap again.
        if(todoOK) {
            // send result to main activity
            Intent dataBack = getIntent();
            setResult(Activity.RESULT_OK, dataBack);
            finish();
        }
    }

    /**
     * Runs only for a single order whose chequeo_habilitar is "S". Otherwise the check section
     * stays in its layout default.
     */
    private void configurarChequeo(final DeliveryApplication app) {
        if (entrega.chequeo_habilitar.compareTo("S")==0) {

            LinearLayout layChequeo = (LinearLayout) findViewById(R.id.layChequeo);
            layChequeo.setVisibility(View.VISIBLE);

            final ResultadoChequeoDataSource dataSource = new ResultadoChequeoDataSource(app);
            dataSource.open();
            ArrayList<ResultadoChequeoBean> resultados = dataSource.getResultadosChequeo();
            //agregar una opcion vacia.
            resultados.add(0, new ResultadoChequeoBean("", "--- SELECCIONE CHEQUEO ---"));
            Spinner spinner =(Spinner)findViewById(R.id.spin_chequeo);
            ArrayAdapter adapter = new ArrayAdapter (this, android.R.layout.simple_spinner_item, resultados);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(adapter);

            //recuperar codigo de los resultados de Chequeo, desde la pantalla anterior.
            String resultado_chequeo = getIntent().getStringExtra("resultado_chequeo");
            if (resultado_chequeo != null) {
                for (int i = 0; i < resultados.size(); i++) {
                    if (resultados.get(i).codigo.compareTo(resultado_chequeo) == 0) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decides which identity options to offer from the order's stored transaction code and attempt
     * count. If a code exists, the check already ran: a negative code offers phone and exception,
     * and any other code shows the identity data. Attempts left enable the biometric app.
     * Otherwise only phone validation remains.
     */
    private void configurarValidacionBiometrica(final DeliveryApplication app) {
        if (entrega.biometrica_habilitar.compareTo("S")==0) {
            findViewById(R.id.layValidacionBiometrica).setVisibility(View.VISIBLE);

            VendedorBean vendedor = ((DeliveryApplication)getApplication()).getVendedor();
            // Prefixing "0" turns an empty attempt count into 0, and "2" into "02", which parses
            // to 2.
            int reniec_intentos = Integer.parseInt("0"+ entrega.reniec_intentos);

            // Any stored transaction code, passed or failed, marks the validation as done for
            // ejecutarEntrega.
            if (entrega.reniec_codigo_transaccion!=null && entrega.reniec_codigo_transaccion.length()>0) {
                validacionBiometricaEjecutada=true;
                int codTrx=Integer.parseInt(entrega.reniec_codigo_transaccion);
                if(codTrx<0) {
                    habilitarValidacionBiometrica(false);
                    habilitarValidacionTelefonica(true);
                    mostrarOpcionesExcepcionReniec();
                }else{
                    habilitarValidacionBiometrica(false);
                    habilitarValidacionTelefonica(false);
                    mostrarDatosReniec();
                }
            }else if(reniec_intentos < vendedor.reniec_intentos_maximos && (entrega.reniec_codigo_transaccion==null || entrega.reniec_codigo_transaccion.length()==0)){
                habilitarValidacionBiometrica(true);
                habilitarValidacionTelefonica(false);
            }else{
                habilitarValidacionBiometrica(false);
                habilitarValidacionTelefonica(true);
            }
        }
    }

    /**
     * Tints the icon in the accent colour or in grey. It also replaces the click listener, so a
     * disabled icon only shows a toast.
     */
    private void habilitarValidacionBiometrica(boolean estado) {
        int color_habilitado=getResources().getColor(R.color.color_accent);
        int color_deshabilitado=Color.parseColor("#dddddd");
        ImageView img_validacion_biometrica=(ImageView)findViewById(R.id.img_validacion_biometrica);
        if(estado==true){

            img_validacion_biometrica.getDrawable().setTint(color_habilitado);
            img_validacion_biometrica.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {

                    DeliveryApplication aplicacion = ((DeliveryApplication)getApplication());
                    Configuracion configuracion = aplicacion.getConfiguracion();
                    // Checks that the configured package is installed before trying to start it.
                    // If it is not, the user is offered the store page.
                    if (Util.verificarAppInstalada(EntregaActivity.this, configuracion.paqueteAppBiometrica)){
                        //ejecutar aplicación de validacion biometrica
                        Intent i = new Intent(Intent.ACTION_MAIN, null);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.setComponent(new ComponentName(
                                configuracion.paqueteAppBiometrica,
                                configuracion.paqueteAppBiometrica+".ui.main.MainFragmentActivity"));
                        int reniec_intentos = Integer.parseInt("0"+ entrega.reniec_intentos);
                        VendedorBean vendedor = ((DeliveryApplication)getApplication()).getVendedor();
                        // Passes the seller login, the remaining attempts (maximum minus used, for
                        // example 3 − 1 = 2) and the order number. The reply arrives in
                        // onActivityResult under REQUEST_VERIFICACION_BIOMETRICA.
                        i.putExtra("m_pin", vendedor.login);
                        i.putExtra("m_reintentos", vendedor.reniec_intentos_maximos-reniec_intentos);
                        i.putExtra("n_orden", entrega.nro_pedido);
                        startActivityForResult(i, REQUEST_VERIFICACION_BIOMETRICA);
                    } else {
                        //mostrar advertencia de que debe instalar la app biometrica.
                        mostrarMensajeNoAppBiometrica();
                    }
                }
            });
        }else{
            img_validacion_biometrica.getDrawable().setTint(color_deshabilitado);
            img_validacion_biometrica.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Util.mostrarToast(EntregaActivity.this, "Verificación biométrica deshabilitada", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Asks whether to download the biometric app. Only the positive button acts; "No" just lets
     * the dialog close.
     */
    private void mostrarMensajeNoAppBiometrica() {
        DeliveryApplication aplicacion = ((DeliveryApplication)getApplication());
        final Configuracion configuracion = aplicacion.getConfiguracion();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //descargar app biométrica
                        String appPackageName=configuracion.paqueteAppBiometrica;
                        try {
                            // The market: scheme opens the store app. If no activity handles it,
                            // ActivityNotFoundException falls back to the web page for the same
                            // package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(configuracion.mensajeNoAppBiometrica);
        builder.setPositiveButton("Si", dialogClickListener);
        builder.setNegativeButton("No", dialogClickListener);
        builder.show();
    }

    /**
     * Mirrors habilitarValidacionBiometrica for the phone icon. When enabled, a tap opens the
     * dialer with no number filled in.
     */
    private void habilitarValidacionTelefonica(boolean estado) {
        int color_habilitado=getResources().getColor(R.color.color_accent);
        int color_deshabilitado=Color.parseColor("#dddddd");
        ImageView img_validacion_telefonica=(ImageView)findViewById(R.id.img_validacion_telefonica);
        if(estado==true){
            img_validacion_telefonica.getDrawable().setTint(color_habilitado);
            img_validacion_telefonica.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    startActivity(intent);
                }
            });
        }else{
            img_validacion_telefonica.getDrawable().setTint(color_deshabilitado);
            img_validacion_telefonica.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Util.mostrarToast(EntregaActivity.this, "Verificación telefónica deshabilitada", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Shows the extra fields configured for exceptions, turns the action button into the exception
     * button, and adds the reason spinner below the extra fields.
     */
    private void configurarExcepcion(final DeliveryApplication app){
        datosAdicionales = app.getConfiguracion().datosAdicionalesExcepcion;
        this.configurarDatosAdicionales();
        btnAccion.setText("Excepción");
        btnAccion.setBackgroundColor(getResources().getColor(R.color.boton_excepcion_fondo));
        btnAccion.setTextColor(getResources().getColor(R.color.boton_excepcion_texto));

        final DeliveryApplication aplicacion = ((DeliveryApplication)getApplication());
        btnAccion.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DeliveryApplication app = ((DeliveryApplication) getApplication());
                String cod_usuario = app.getVendedor().codigo;
                // The reason is read from the spinner added at the end of this method, so the
                // spinner exists by the time the button can be tapped.
                MotivoNoEntregaBean motivo_no_entrega = (MotivoNoEntregaBean) spinnerMotivosNoEntrega.getSelectedItem();
                EntregaDataSource entregaDataSource = new EntregaDataSource(getApplicationContext());
                RegistroEventoDataSource registroEventoDataSource = new RegistroEventoDataSource(getApplicationContext());
                entregaDataSource.open();
                registroEventoDataSource.open();
                boolean todoOK = true;
                int nuevo = getIntent().getIntExtra("nuevo",0);

                // A new order is stored as rejected with the chosen reason and inserted without
                // the photo check.
                if(nuevo==1) {
                    entrega.estado = EntregaBean.ESTADO_RECHAZADO;//no entregado
                    entrega.estado_envio = EntregaBean.ESTADO_NO_ENVIADO;//pendiente de envio
                    entrega.motivo_no_entrega = motivo_no_entrega.codigo;

                    evaluarUbicacion();
                    entrega.latitud = latitud;
                    entrega.longitud = longitud;
                    entrega.fecha_posicion = fechaUltimaPosicion;
                    entrega.precision_posicion = "" + precision_posicion;
                    entrega.ruta_fotos = implodeRutasFotos(entrega);
                    entrega.datos_adicionales = getArregloDatosAdicionales();
                    entrega.cod_usuario = cod_usuario;
                    entrega.estoy_en_puerta = getEstoyEnPuerta();
                    entrega.fecha_actualizacion = Util.getFechaHoy() + " " + Util.getHoraHHMMSS();


                    entregaDataSource.guardarEntregasNueva(entrega);
                    registroEventoDataSource.guardarRegistroEvento(entrega);
                    todoOK=true;
                }
                else {
                    ArrayList<EntregaBean> lista;
                    if(entrega!=null) {
                        lista = new ArrayList<>();
                        lista.add(entrega);
                    }else{
                        lista = entregas;
                    }
                    // Unlike the delivery path, each order that passes the photo check is updated
                    // right away. The check uses the same screen-wide photo count for every order,
                    // so either all of them pass or none do.
                    for (EntregaBean item : lista) {

                        evaluarUbicacion();
                        item.latitud = latitud;
                        item.longitud = longitud;
                        item.fecha_posicion = fechaUltimaPosicion;
                        item.precision_posicion = "" + precision_posicion;
                        item.ruta_fotos = implodeRutasFotos(item);
                        item.datos_adicionales = getArregloDatosAdicionales();
                        item.cod_usuario = cod_usuario;
                        item.estoy_en_puerta = getEstoyEnPuerta();
                        item.fecha_actualizacion = Util.getFechaHoy() + " " + Util.getHoraHHMMSS();

                        //validar cantidad minima de fotos
                        if (aplicacion.getConfiguracion().fotosExcepcionObligatorio > 0) {
                            if (rutasFotos.size() >= aplicacion.getConfiguracion().fotosExcepcionObligatorio) {
                                todoOK = true;
                            } else {
                                Util.mostrarToast(EntregaActivity.this, "Cantidad de fotos mínima: " + aplicacion.getConfiguracion().fotosExcepcionObligatorio, Toast.LENGTH_LONG);
                                todoOK = false;
                            }
                        }

                        if (todoOK) {
                            item.estado = EntregaBean.ESTADO_RECHAZADO;//no entregado
                            item.estado_envio = EntregaBean.ESTADO_NO_ENVIADO;//pendiente de envio
                            item.motivo_no_entrega = motivo_no_entrega.codigo;
                            entregaDataSource.updateEntrega(item);
                            registroEventoDataSource.guardarRegistroEvento(item);
                        }
                    }
                }
                entregaDataSource.close();
                registroEventoDataSource.close();

                // On a photo failure the toast has been shown and the screen stays open.
                if(todoOK) {
                    // send result to main activity
                    Intent dataBack = getIntent();
                    setResult(Activity.RESULT_OK, dataBack);
                    finish();
                }
            }

        });


        //ver combo Motivo de No Entrega
        MotivoNoEntregaDataSource dataSource = new MotivoNoEntregaDataSource(this);
        dataSource.open();
        ArrayList<MotivoNoEntregaBean> motivos = dataSource.getMotivos();
        dataSource.close();

        LinearLayout layDatos = (LinearLayout)findViewById(R.id.layDatosAdicionales);
        spinnerMotivosNoEntrega = new Spinner(this);
        ArrayAdapter adapter = new ArrayAdapter (this, android.R.layout.simple_spinner_item, motivos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerMotivosNoEntrega.setAdapter(adapter);
        layDatos.addView(spinnerMotivosNoEntrega);

        //agregar link para cambiar a Entrega
        TextView lbl_cambiar_accion=(TextView)findViewById(R.id.lbl_cambiar_accion);
        lbl_cambiar_accion.setText(Html.fromHtml("<u>Ir a Entrega</u>"));

        //recuperar codigo del Motivo de No Entrega, desde la pantalla anterior.
        String motivo_no_entrega = getIntent().getStringExtra("motivo_no_entrega");
        if (motivo_no_entrega != null) {
            for (int i = 0; i < motivos.size(); i++) {
                if (motivos.get(i).codigo.compareTo(motivo_no_entrega) == 0) {
                    spinnerMotivosNoEntrega.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Fetches a position only when none is cached, or when both coordinates are "0". Otherwise it
     * keeps the position taken with the last photo.
     */
    private void evaluarUbicacion() {
        //obtener latitud longitud
        if ((latitud == null && longitud == null) || (latitud.compareTo("0")==0 && longitud.compareTo("0")==0)){
            latitud=HorzScrollWithListMenu.getLatitud(((DeliveryApplication)getApplication()));
            longitud=HorzScrollWithListMenu.getLongitud(((DeliveryApplication)getApplication()));
            fechaUltimaPosicion = HorzScrollWithListMenu.getFechaUltimaPosicion();
            precision_posicion = HorzScrollWithListMenu.precision_posicion;

        }
    }

    /**
     * Creates nroFotosEntrega camera buttons, each 90 dp square with a 10 dp right margin. Saved
     * photos from the "rutas_fotos" extra are given back to the first buttons in array order. With
     * 3 buttons and 2 saved entries, the third button stays empty.
     */
    private void configurarFotos(DeliveryApplication app) {
        int nroFotos = app.getConfiguracion().nroFotosEntrega;
        findViewById(R.id.layCapturaDatosEntrega).setVisibility(View.VISIBLE);
        LinearLayout layFotos = (LinearLayout)findViewById(R.id.layFotos);
        layFotos.setPadding(0,0,0,0);
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(Util.getPixelsFromDPs(this, 90), Util.getPixelsFromDPs(this, 90));
        layParams.gravity = Gravity.LEFT;
        layParams.setMargins(0,0, Util.getPixelsFromDPs(this, 10),0);
        JSONArray jRutasFotos = null;
        try{
            String str_rutas_fotos = getIntent().getStringExtra("rutas_fotos");
            if (str_rutas_fotos!=null){
                jRutasFotos = new JSONArray(str_rutas_fotos);
            }
        }
        catch(JSONException ex){}
        for(int i = 0; i < nroFotos; i++){
            final ImageButton imageButton = new ImageButton(this);

            imageButton.setBackgroundResource(R.drawable.ic_camera_alt_black_24dp);
            imageButton.setLayoutParams(layParams);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remembers which button was tapped. A button that already has a photo opens
                    // the viewer; an empty one starts the camera.
                    imgButtonPressed = imageButton;
                    Log.i("yobel-delivery","*** imgButtonPressed: "+imgButtonPressed);
                    if(rutasFotos.get(imgButtonPressed)!=null) {
                        Intent intent = new Intent(EntregaActivity.this, FotoActivity.class);
                        intent.putExtra("ruta_foto", rutasFotos.get(imgButtonPressed));
                        startActivityForResult(intent, REQUEST_VER_FOTO);
                    }else {
                        dispatchTakePictureIntent();
                    }
                }
            });

            layFotos.addView(imageButton);
            layFotos.refreshDrawableState();
            // Each saved entry holds the path and the bitmap width and height, and the thumbnail
            // is rescaled to that size. An entry missing a key is skipped, leaving its button
            // empty.
            if (jRutasFotos != null && i < jRutasFotos.length()){
                try{
                    JSONObject jDatoFoto = jRutasFotos.getJSONObject(i);
                    String mCurrentPhotoPath = jDatoFoto.getString("ruta");
                    rutasFotos.put(imageButton, mCurrentPhotoPath);
                    Bitmap bitmap = Util.resizeBitMapImage(Uri.parse(mCurrentPhotoPath).getPath(), jDatoFoto.getInt("ancho"), jDatoFoto.getInt("alto"));
                    imageButton.setImageBitmap(bitmap);
                }
                catch (JSONException ex){}
            }
        }
    }

    /**
     * Builds one label plus one input for each configured extra field and restores values saved
     * before recreation. The views are appended to datosAdicionalesView in field order.
     */
    private void configurarDatosAdicionales() {
        LinearLayout layDatos = (LinearLayout)findViewById(R.id.layDatosAdicionales);
        //descartar las vistas de una configuracion anterior
        datosAdicionalesView.clear();

        int paddingPixel = 20;
        float density = getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels with rounding. At density 1.5 this gives (int)(30 + 0.5) = 30.
        int paddingDp = (int)(paddingPixel * density + 0.5f);
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        //leer los datos guardados de la pantalla anterior.
        JSONArray jDatosGuardados = null;
        try{
            String str_datos = getIntent().getStringExtra("datos_adicionales");
            if (str_datos!=null){
                jDatosGuardados = new JSONArray(str_datos);
            }
        }
        catch(JSONException ex){}

        for (int i=0; i< datosAdicionales.size(); i++){
            LinearLayout layItem = new LinearLayout(this);
            layItem.setOrientation(LinearLayout.VERTICAL);
            layItem.setLayoutParams(layParams);
            layItem.setPadding(layItem.getPaddingLeft(), layItem.getPaddingTop(), layItem.getPaddingRight(), paddingDp);
            DatoAdicional datoItem = datosAdicionales.get(i);

            TextView txv = new TextView(this);
            txv.setText(datoItem.label);
            layItem.addView(txv);
            //recuperar dato guardado de la pantalla anterior
            JSONArray jDato;
            String claveGuardado=null;
            String valorGuardado=null;
            // A saved pair is used only when it sits at the same index and its code equals this
            // field's code. Otherwise the input starts empty.
            if (jDatosGuardados != null && i < jDatosGuardados.length()){
                try{
                    jDato = jDatosGuardados.getJSONArray(i);
                    claveGuardado = jDato.getString(0);
                    valorGuardado = jDato.getString(1);
                }
                catch(JSONException ex){}
            }

            //crear los datos adicionales
            if(datoItem.tipoDato.compareTo("texto")==0){
                EditText edit = new EditText(this);
                edit.setHint(datoItem.label);
                // The field's longitud string is parsed as the maximum number of characters.
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(datoItem.longitud))});
                layItem.addView(edit);
                datosAdicionalesView.add(edit);
                if(claveGuardado!=null && claveGuardado.compareTo(datoItem.codigo)==0){
                    edit.setText(valorGuardado);
                }
            }else if(datoItem.tipoDato.compareTo("numerico")==0){
                EditText edit = new EditText(this);
                edit.setHint(datoItem.label);
                // Numeric fields get the number keyboard and the same length limit as text fields.
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(datoItem.longitud))});
                layItem.addView(edit);
                datosAdicionalesView.add(edit);
                if(claveGuardado!=null && claveGuardado.compareTo(datoItem.codigo)==0){
                    edit.setText(valorGuardado);
                }
            }else if(datoItem.tipoDato.compareTo("lista")==0){
                Spinner spinner=new Spinner(this);
                ArrayAdapter adapter = new ArrayAdapter (this, android.R.layout.simple_spinner_item, datoItem.valores);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinner.setAdapter(adapter);
                layItem.addView(spinner);
                datosAdicionalesView.add(spinner);
                Log.i("yobel-delivery", "++++ claveGuardado: "+claveGuardado);
                Log.i("yobel-delivery", "++++ datoItem.codigo: "+datoItem.codigo);
                Log.i("yobel-delivery", "++++ valorGuardado: "+valorGuardado);
                // A list selection is restored by comparing each option's valor with the saved
                // value.
                if(claveGuardado!=null && claveGuardado.compareTo(datoItem.codigo)==0){
                    for(int idxDato=0; idxDato < datoItem.valores.size(); idxDato++){
                        Log.i("yobel-delivery", "++++ datoItem.valores["+idxDato+"].valor: "+datoItem.valores.get(idxDato).valor);
                        if(datoItem.valores.get(idxDato).valor.compareTo(valorGuardado)==0){
                            spinner.setSelection(idxDato);
                            break;
                        }
                    }
                }


            }
            layDatos.addView(layItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.entrega, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Toma una foto con la camara nativa del dispositivo
    protected void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File imagePhotoFile = null;
        try {
            // createImageFile also sets mCurrentPhotoPath, which the capture result later reads.
            // If the file cannot be created, the IOException is swallowed and the camera is not
            // started.
            imagePhotoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }
        // Continue only if the File was successfully created
        if (imagePhotoFile != null) {
            // The content URI from the provider authority lets the camera app write the full-size
            // image into the file. The data Intent returned by the camera is not used.
            Uri fotoUri = FileProvider.getUriForFile(
                    this,
                    "biz.torvator.delivery.provider", imagePhotoFile);
            Log.i("(yobel)###############",fotoUri.toString());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_VER_FOTO) && resultCode == RESULT_OK
                && imgButtonPressed == null && idxFotoTomada >= 0) {
            // Recreated while the camera or the viewer was open: once the buttons are laid out,
            // the saved index finds the pressed one again and the result is handled then.
            final Intent datos = data;
            findViewById(R.id.scrollPrincipal).post(new Runnable() {
                public void run() {
                    // In batch mode the index is looked up in the adapter's button list. In single
                    // mode it is the child at that index in layFotos.
                    imgButtonPressed = (pedidoFotoAdapter != null) ? pedidoFotoAdapter.botones.get(idxFotoTomada) : (ImageButton) ((LinearLayout) findViewById(R.id.layFotos)).getChildAt(idxFotoTomada);
                    // The index is cleared before the handler runs again, so the second call goes
                    // through the normal branches and does not post again.
                    idxFotoTomada = -1;
                    onActivityResult(requestCode, resultCode, datos);
                }
            });
            return;
        }
        // A new photo replaces the button's previous one, and that file is deleted from storage
        // first.
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {//Toma una foto
            //borrar la foto anterior
            if (imgButtonPressed!=null && rutasFotos.get(imgButtonPressed)!=null){
                final String mCurrentPhotoPath_old = rutasFotos.get(imgButtonPressed);
                File fdelete = new File(Uri.parse(mCurrentPhotoPath_old).getPath());
                if (fdelete.exists()){
                    fdelete.delete();
                }
            }
            Log.i("yobel-delivery","*imgButtonPressed: "+imgButtonPressed);
            Log.i("yobel-delivery","*mCurrentPhotoPath: "+mCurrentPhotoPath);
            //configurar la imagen
            rutasFotos.put(imgButtonPressed, mCurrentPhotoPath);

            // The thumbnail is scaled to the button's current size. The same size is saved later
            // through the bitmap's width and height.
            Bitmap bitmap = Util.resizeBitMapImage(Uri.parse(mCurrentPhotoPath).getPath(), imgButtonPressed.getWidth(), imgButtonPressed.getHeight());
            imgButtonPressed.setImageBitmap(bitmap);
            // The position is refreshed on each photo, so evaluarUbicacion keeps the position
            // taken at the moment of the last capture.
            latitud=HorzScrollWithListMenu.getLatitud(((DeliveryApplication)getApplication()));
            longitud=HorzScrollWithListMenu.getLongitud(((DeliveryApplication)getApplication()));
            fechaUltimaPosicion = HorzScrollWithListMenu.getFechaUltimaPosicion();
            precision_posicion = HorzScrollWithListMenu.precision_posicion;
        }
        else if(requestCode == REQUEST_VER_FOTO && resultCode == RESULT_OK) {//ventana de foto: borrar o volver a tomar foto
            // The viewer returns "opcion": 0 deletes the photo and empties the button, and 1
            // starts the camera again for the same button.
            Bundle extras = data.getExtras();
            int status = extras.getInt("opcion");
            if(status==0) {//borrar foto
                final String mCurrentPhotoPath_old = rutasFotos.get(imgButtonPressed);
                File fdelete = new File(Uri.parse(mCurrentPhotoPath_old).getPath());
                if (fdelete.exists()){
                    fdelete.delete();
                }
                imgButtonPressed.setImageBitmap(null);
                rutasFotos.remove(imgButtonPressed);
            }
            else if(status==1) {//volver a tomar foto
                // The retake keeps imgButtonPressed, so the capture branch later deletes the old
                // file and stores the new path under the same button.
                dispatchTakePictureIntent();
            }
        }

        else if (requestCode == REQUEST_VERIFICACION_BIOMETRICA){
            if(resultCode == RESULT_OK) {
                Log.d("intent URI", data.toUri(0));
                String result = data.getStringExtra("result");
                String idTrx = data.getStringExtra("idTrx");
                int idTrxInt = Integer.parseInt(idTrx);
                String fechaHoraConsulta=data.getStringExtra("fechaHoraConsulta");
                int cantidadIntentos = data.getIntExtra("cantidadIntentos", 0);

                if (idTrxInt == -1){
                    // The attempts are added to the stored count: 1 stored plus 2 reported gives
                    // "3". Validation is not marked as done.
                    int reniec_intentos = cantidadIntentos + Integer.parseInt("0"+ entrega.reniec_intentos);
                    entrega.reniec_intentos = String.valueOf(reniec_intentos);
                    EntregaDataSource entregaDataSource = new EntregaDataSource(this);
                    entregaDataSource.open();
                    entregaDataSource.updateDatosReniecEntrega(entrega);
                    entregaDataSource.close();
                }else if (idTrxInt < 0) {
                    validacionBiometricaEjecutada = true;
                    entrega.reniec_codigo_transaccion = idTrx;
                    // After a failure the stored attempt count is replaced by the reported one,
                    // not added to it.
                    entrega.reniec_intentos = String.valueOf(cantidadIntentos);
                    entrega.biometrico_mensaje_error = mensaje_error_reniec;
                    habilitarValidacionBiometrica(false);
                    habilitarValidacionTelefonica(true);
                    EntregaDataSource entregaDataSource = new EntregaDataSource(this);
                    entregaDataSource.open();
                    entregaDataSource.updateDatosReniecEntrega(entrega);
                    entregaDataSource.close();
                    mostrarOpcionesExcepcionReniec();
                    Util.mostrarToast(this, result, Toast.LENGTH_LONG);
                }else{
                    validacionBiometricaEjecutada=true;
                    habilitarValidacionBiometrica(false);
                    habilitarValidacionTelefonica(false);
                    findViewById(R.id.layDatosReniec).setVisibility(View.VISIBLE);
                    try {
                        // The identity fields are parsed from the result JSON, stored on the order
                        // and persisted, then shown by mostrarDatosReniec. A JSON error skips the
                        // storing.
                        JSONObject json = new JSONObject(result);
                        String nombres = json.getString("nombres");
                        String appaterno = json.getString("appaterno");
                        String apmaterno = json.getString("apmaterno");
                        String dni = json.getString("dni");
                        String codresultado = json.getString("codresultado");
                        String feccaducidaddni = json.getString("feccaducidaddni");
                        String restriccion = json.getString("restriccion");
                        String descerror = json.getString("descerror");
                        entrega.reniec_codigo_transaccion = idTrx;
                        entrega.reniec_dni = dni;
                        entrega.reniec_nombres = nombres;
                        entrega.reniec_apellido1 = appaterno;
                        entrega.reniec_apellido2 = apmaterno;
                        entrega.reniec_dniFechaCaducidad = feccaducidaddni;
                        entrega.reniec_restriccion = restriccion;
                        entrega.reniec_fechaHora = fechaHoraConsulta;
                        entrega.reniec_intentos = String.valueOf(cantidadIntentos);
                        EntregaDataSource entregaDataSource = new EntregaDataSource(this);
                        entregaDataSource.open();
                        entregaDataSource.updateDatosReniecEntrega(entrega);
                        entregaDataSource.close();
                        mostrarDatosReniec();
                    } catch (JSONException e) {
                    }
                }
            }else if (resultCode == RESULT_CANCELED && data != null){
                String idTrx = data.getStringExtra("idTrx");
                Log.i("yobel", "" + idTrx);
            }
        }
    }

    /**
     * After a failed identity check, the cancel button is replaced by the exception button. Its
     * tap runs ejecutarEntrega with the exception flag set, which stores a rejection with the
     * configured code.
     */
    private void mostrarOpcionesExcepcionReniec() {
        TextView tv_validacion_biometrica_error=(TextView)findViewById(R.id.tv_validacion_biometrica_error);
        tv_validacion_biometrica_error.setText(mensaje_error_reniec);
        btn_cancelar.setVisibility(View.GONE);
        btn_excepcion_biometrica.setVisibility(View.VISIBLE);
        btn_excepcion_biometrica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                excepcionBiometricaEjecutada=true;
                ejecutarEntrega();
            }
        });
    }

    /**
     * The identity block is shown only when a DNI has been stored, and the error label is cleared
     * then. Otherwise the block is hidden.
     */
    private void mostrarDatosReniec() {
        if(entrega.reniec_dni!=null && entrega.reniec_dni.length()>0) {
            findViewById(R.id.layDatosReniec).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_reniec_nombres)).setText(entrega.reniec_nombres);
            ((TextView) findViewById(R.id.tv_reniec_primer_apellido)).setText(entrega.reniec_apellido1);
            ((TextView) findViewById(R.id.tv_reniec_segundo_apellido)).setText(entrega.reniec_apellido2);
            ((TextView) findViewById(R.id.tv_reniec_dni)).setText(entrega.reniec_dni);
            TextView tv_validacion_biometrica_error=(TextView)findViewById(R.id.tv_validacion_biometrica_error);
            tv_validacion_biometrica_error.setText("");
        }else{
            findViewById(R.id.layDatosReniec).setVisibility(View.GONE);
        }
    }


    /**
     * The file goes in the public pictures directory, with a name built from the yyyyMMdd_HHmmss
     * timestamp.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName + ".jpg");

        Log.i("(yobel)*************",image.getAbsolutePath());
        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath="file:"+image.getAbsolutePath();
        return image;
    }

    /**
     * Asks for confirmation before leaving. "Si" finishes with RESULT_OK and the original Intent,
     * the same result code as a successful save. The View parameter is unused, and onBackPressed
     * passes null.
     */
    public void cerrarPantalla(View v){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = getIntent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Seguro desea cancelar el registro?");
        builder.setPositiveButton("Si", dialogClickListener);
        builder.setNegativeButton("No", dialogClickListener);
        builder.show();
    }
    @Override
    public void onBackPressed() {
        cerrarPantalla(null);
    }

    /**
     * Single mode joins every stored path with '|', for example "file:/a.jpg|file:/b.jpg", in the
     * Hashtable's value order; with no photos it returns "". Batch mode returns only the path of
     * the button that belongs to the given order, or "".
     */
    private String implodeRutasFotos(EntregaBean entrega){
        if (pedidoFotoAdapter==null) {
            StringBuffer sb = new StringBuffer();
            String[] str = new String[rutasFotos.size()];
            rutasFotos.values().toArray(str);
            for (int i = 0; i < str.length; i++) {
                sb.append(str[i]);
                if (i + 1 < str.length) {
                    sb.append('|');
                }
            }
            return sb.toString();
        }

        ImageButton imageButton=pedidoFotoAdapter.getImageButton(entrega);
        String ruta = null;
        if(imageButton!=null) {
            ruta=rutasFotos.get(imageButton);
        }
        return ruta==null?"":ruta;
    }

    /**
     * Produces a JSON array of [code, value] pairs in field order, for example
     * [["C1","abc"],["C2","x"]]. configurarDatosAdicionales reads this same shape back by index.
     */
    private String getArregloDatosAdicionales(){
        ArrayList<String[]> arregloDatosAdicionales=new ArrayList<String[]>();
        String valorDato;
        for (int i=0; i<datosAdicionales.size(); i++) {
            View view=datosAdicionalesView.get(i);
            // EditText is a subclass of TextView, so text and numeric fields take this branch.
            // List fields are Spinners, whose selected ListaClaveValor gives the valor.
            if(view instanceof TextView){
                valorDato = ((TextView)view).getText().toString();
            }else{
                valorDato = ((DatoAdicional.ListaClaveValor)((Spinner)view).getSelectedItem()).valor;
            }


            arregloDatosAdicionales.add(new String[]{datosAdicionales.get(i).codigo, valorDato});
        }
        return new Gson().toJson(arregloDatosAdicionales);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field ends the clock loop after its current sleep.
        hiloReloj = null; //muere el hilo del reloj
        SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFS_DATOS_ULT_ENTREGA, MODE_PRIVATE);
        // Clearing the preferences makes existeEntregaPendiente false. commit writes them
        // synchronously.
        pref.edit().clear().commit();
        Log.i("yobel-delivery", "#######################################################");
    }

    /**
     * Confirms the switch between delivery and exception, naming the target screen in the message.
     * Any other opcion keeps the default label "Excepción".
     */
    public void cambiarAccion(View v){
        int opcion=getIntent().getIntExtra("opcion", -1);
        String label_cambio_accion="Excepción";
        switch(opcion) {
            case PANTALLA_EXCEPCION:
                label_cambio_accion="Entrega";
                break;
            case PANTALLA_ENTREGA:
                label_cambio_accion="Excepción";
                break;

        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        cambiarAccion();
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Seguro desea cambiar a la pantalla de "+label_cambio_accion+"? perderá todos los datos que se han ingresado en esta pantalla");
        builder.setPositiveButton("Si", dialogClickListener);
        builder.setNegativeButton("No", dialogClickListener);
        builder.show();
    }

    private String getEstoyEnPuerta(){
        String estoy_en_puerta;
        CheckBox chk_estoy_puerta = (CheckBox)findViewById(R.id.chk_estoy_puerta);
        // The door checkbox is stored as the string "1" or "0".
        int numero = (chk_estoy_puerta.isChecked()==true)?1:0;
        estoy_en_puerta = numero + "";
        return estoy_en_puerta;
    }

    /**
     * Deletes every photo file and empties the map, then rebuilds the header and the other mode's
     * controls. Updating "opcion" in the Intent makes saves, restores and a later switch use the
     * new mode. Batch opcion values only discard the photos.
     */
    private void cambiarAccion() {
        DeliveryApplication app = (DeliveryApplication)getApplication();
        int opcion=getIntent().getIntExtra("opcion", -1);

        for (String ruta_foto : rutasFotos.values()) {
            File fdelete = new File(Uri.parse(ruta_foto).getPath());
            if (fdelete.exists()) {
                fdelete.delete();
            }
        }
        rutasFotos.clear();


        switch (opcion) {
            case PANTALLA_ENTREGA:
                cargarDatosEntrega(app);
                // cargarDatosEntrega has just cleared the extra-field container, so the exception
                // spinner is added only once.
                configurarExcepcion(app);
                getIntent().putExtra("opcion",PANTALLA_EXCEPCION);
                break;
            case PANTALLA_EXCEPCION:
                cargarDatosEntrega(app);
                configurarEntrega(app);
                configurarChequeo(app);
                configurarValidacionBiometrica(app);
                getIntent().putExtra("opcion",PANTALLA_ENTREGA);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The check spinner is read even when its section is hidden. With no adapter set,
        // getSelectedItem returns null and no code is saved.
        ResultadoChequeoBean resultado_chequeo_item=(ResultadoChequeoBean)((Spinner) findViewById(R.id.spin_chequeo)).getSelectedItem();
        String resultado_chequeo=null;
        if(resultado_chequeo_item!=null) {
            resultado_chequeo=resultado_chequeo_item.codigo;
        }

        CheckBox chk_estoy_puerta = (CheckBox)findViewById(R.id.chk_estoy_puerta);
        boolean estoy_en_puerta = chk_estoy_puerta.isChecked();

        String motivo_no_entrega=null;
        if(spinnerMotivosNoEntrega!=null) motivo_no_entrega=((MotivoNoEntregaBean)spinnerMotivosNoEntrega.getSelectedItem()).codigo;


        // These keys mirror the ones onCreate copies back into the Intent, so a change to one side
        // must be matched on the other.
        savedInstanceState.putInt("opcion", getIntent().getIntExtra("opcion", -1));
        savedInstanceState.putString("destino_latitud", getIntent().getStringExtra("destino_latitud"));
        savedInstanceState.putString("destino_longitud", getIntent().getStringExtra("destino_longitud"));
        savedInstanceState.putSerializable("entregas", (ArrayList<EntregaBean>)getIntent().getSerializableExtra("entregas"));
        savedInstanceState.putSerializable("entrega", (EntregaBean)getIntent().getSerializableExtra("entrega"));
        savedInstanceState.putInt("nuevo", getIntent().getIntExtra("nuevo", 0));
        savedInstanceState.putString("rutas_fotos", getRutasFotosJson());
        savedInstanceState.putString("datos_adicionales", getArregloDatosAdicionales());
        savedInstanceState.putString("resultado_chequeo", resultado_chequeo);
        savedInstanceState.putBoolean("estoy_puerta", estoy_en_puerta);
        savedInstanceState.putString("motivo_no_entrega", motivo_no_entrega);
        savedInstanceState.putString("foto_en_curso", mCurrentPhotoPath);
        // The single screen gives saved photos back to its first buttons in the order of
        // getRutasFotosJson, and its empty buttons follow, so the pressed one is counted that way.
        savedInstanceState.putInt("idx_foto_tomada", (imgButtonPressed == null) ? -1 : (pedidoFotoAdapter != null) ? pedidoFotoAdapter.botones.indexOf(imgButtonPressed)
                : rutasFotos.containsKey(imgButtonPressed) ? Collections.list(rutasFotos.keys()).indexOf(imgButtonPressed) : rutasFotos.size());

        // The same state goes to the preferences so onCreate can restore it when no bundle
        // arrives. The orders are stored as Gson JSON, and commit writes before this method
        // returns.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFS_DATOS_ULT_ENTREGA, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        ArrayList<EntregaBean> entregas=(ArrayList<EntregaBean>)getIntent().getSerializableExtra("entregas");
        EntregaBean entrega=(EntregaBean)getIntent().getSerializableExtra("entrega");
        String json_entregas=null; String json_entrega=null;
        if(entregas!=null) json_entregas=new Gson().toJson(entregas);
        if(entrega!=null) json_entrega=new Gson().toJson(entrega);
        editor.putInt("opcion", getIntent().getIntExtra("opcion", -1));
        editor.putString("destino_latitud", getIntent().getStringExtra("destino_latitud"));
        editor.putString("destino_longitud", getIntent().getStringExtra("destino_longitud"));
        editor.putString("entregas", json_entregas);
        editor.putString("entrega", json_entrega);
        editor.putInt("nuevo", getIntent().getIntExtra("nuevo", 0));
        editor.putString("rutas_fotos", getRutasFotosJson());
        editor.putString("datos_adicionales", getArregloDatosAdicionales());
        editor.putString("resultado_chequeo", resultado_chequeo);
        editor.putBoolean("estoy_puerta", estoy_en_puerta);
        editor.putString("motivo_no_entrega", motivo_no_entrega);
        editor.commit();


        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Writes one entry per button that has a photo: its path and the current bitmap size, plus the
     * order number in batch mode. For example: [{"ruta":"file:/p.jpg","ancho":180,"alto":180}].
     * The order follows the Hashtable's key order.
     */
    private String getRutasFotosJson(){
        JSONArray jArrRutasFotosJson = new JSONArray();
        JSONObject jDatoFoto;
        Enumeration<ImageButton> e = rutasFotos.keys();
        while(e.hasMoreElements()) {
            ImageButton imageButton=e.nextElement();
            // Every button in rutasFotos holds a BitmapDrawable set in the capture or restore
            // branches. Its size becomes "ancho" and "alto" for the rescale on restore.
            Bitmap bitmap=((BitmapDrawable)imageButton.getDrawable()).getBitmap();
            try {
                jDatoFoto = new JSONObject();
                jDatoFoto.put("ruta", rutasFotos.get(imageButton));
                jDatoFoto.put("ancho", bitmap.getWidth());
                jDatoFoto.put("alto", bitmap.getHeight());
                if(pedidoFotoAdapter!=null) jDatoFoto.put("nro_pedido", pedidoFotoAdapter.getNroPedido(imageButton));
                jArrRutasFotosJson.put(jDatoFoto);
            }catch (JSONException ex) {
            }
        }
        return jArrRutasFotosJson.toString();
    }

    /**
     * Static so the check can be made without an instance. It returns true until onDestroy clears
     * the preferences.
     */
    public static boolean existeEntregaPendiente(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFS_DATOS_ULT_ENTREGA, MODE_PRIVATE);
        return pref.contains("opcion");
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect what gets saved.
     */
    protected Hashtable<ImageButton, String> getRutasFotos(){
        return rutasFotos;
    }

}
