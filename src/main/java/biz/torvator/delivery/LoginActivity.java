/*
 * Runs the login screen, checking in order that a location provider is on, that the runtime
 * permissions are granted, and whether a seller and phone number are already stored. When all
 * three hold, it opens the menu screen without asking for credentials. Otherwise the form stays
 * up, and validarUsuario, on a background thread, first uploads pending deliveries and exceptions
 * with their photos, then validates the credentials through the web service. On success it stores
 * the seller in the local database, the "prefs" preferences and the shared DeliveryApplication
 * before opening the menu. When the menu returns RESULT_OK, the activity restarts itself and runs
 * the whole check sequence again.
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
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import biz.torvator.delivery.dao.EntregaBean;
import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.RegistroEventoDataSource;
import biz.torvator.delivery.dao.VendedorBean;
import biz.torvator.delivery.dao.VendedorDataSource;
import biz.torvator.delivery.ws.WebService;
import biz.torvator.delivery.ws.WebServiceException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.ksoap2.SoapFault;

public class LoginActivity extends Activity {

	/**
	 * Request code for the menu screen, matched in onActivityResult, where a RESULT_OK restarts
	 * this activity.
	 */
	public static final int REQUEST_PANTALLA_MENU = 0;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISOS = 1;
	/**
	 * Progress dialog shown while validation runs; the worker thread dismisses it on success and
	 * in each catch.
	 */
	ProgressDialog dialog;
	/**
	 * Exception whose text mMostrarError puts in its alert.
	 */
	public Exception ex;
	/**
	 * Handler bound to the thread that builds the activity, which is the main thread, for posting
	 * Runnables to it.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Reference to the activity for use inside anonymous classes, where this would name the inner
	 * object.
	 */
	final LoginActivity actividadPadre = this;
	/**
	 * Permissions checked and requested at start, chosen in onCreate by API level.
	 */
	private String[] permisosAplicacion;
	// Create runnable for posting
	final Runnable mMostrarError = new Runnable() {
		// Builds and shows an alert with the current ex, so it has to run on the main thread.
		public void run() {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(actividadPadre);
			alertDialog.setMessage("Sucedio un error: " + ex);
			AlertDialog dialogo = alertDialog.create();
			dialogo.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The no-title request above works only because it comes before setContentView, since
        // Android rejects window feature requests once content is set.
        setContentView(R.layout.activity_login);
                
        //Se obtienen los permisos actuales que necesita la aplicacion
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 (TIRAMISU), phone state, fine location and external storage write are
            // requested; from API 33 on, only fine location is.
            permisosAplicacion = new String[] {Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permisosAplicacion = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        }
        
        //se desactiva keep-alive en las conexiones HTTP
        System.setProperty("http.keepAlive","false");

        // The label shows "v" followed by versionName; if the package lookup fails, only the stack
        // trace is printed and the label keeps its layout text.
        try {
			String nombreVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
						
			TextView lblVersionApp = (TextView) findViewById(R.id.lblVersionApp);
			lblVersionApp.setText("v" + nombreVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // The permission check starts only when the network or GPS provider is enabled; with both
        // off, the GPS dialog appears instead, and both its buttons finish the activity.
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            solicitarPermisos();
        }
	}

	/**
	 * Scans every permission, recording whether any is not granted and whether the system asks for
	 * a rationale for any. A denial with a rationale leads to the exit-only dialog, a denial
	 * without one leads to a permission request, and no denial leads to the stored-login check.
	 * onRequestPermissionsResult calls it again after a refusal.
	 */
	private void solicitarPermisos() {
		boolean deniedAnyPermission = false;
		boolean showRational = false;
		for (int i = 0; i < permisosAplicacion.length; i++) {
			if (ContextCompat.checkSelfPermission(this, permisosAplicacion[i]) != PackageManager.PERMISSION_GRANTED) {
				if (!deniedAnyPermission)
					deniedAnyPermission = true;
			}

			// shouldShowRequestPermissionRationale is true for a permission the user has already
			// refused, so after one refusal the next pass ends in the exit-only dialog instead of
			// asking again.
			if (shouldShowRequestPermissionRationale(permisosAplicacion[i])) {
				if (!showRational)
					showRational = true;
			}
		}

		//se verifica si tiene algun permiso denegado
		if (deniedAnyPermission) {
			if (showRational) {
				dialogoSinPermisos();
			} else {
				dialogoSolicitarPermisos(this);
			}
		} else {
			// Reads the seller saved by a previous login from the local database.
			VendedorDataSource vds = new VendedorDataSource(this);
			vds.open();
			VendedorBean vendedor = vds.getUsuarioRegistrado();
			vds.close();

			// Phone number saved by a previous login; the empty default means none was saved.
			String nroTelefonoGuardado = this.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nro_telefono", "");

			// Skipping the form needs both a stored seller and a non-empty stored number;
			// otherwise the phone field is prefilled, and it stays empty on a first run.
			if (vendedor == null || nroTelefonoGuardado == null || nroTelefonoGuardado.length() <= 0) {
				TextView telefono = (TextView) findViewById(R.id.txfNroTelefono);
				telefono.setText(nroTelefonoGuardado);
			} else {
				DeliveryApplication aplicacion = (DeliveryApplication) this.getApplication();
				aplicacion.setVendedor(vendedor);

				// Goes straight to the menu with the stored seller, and its result comes back
				// under REQUEST_PANTALLA_MENU.
				Intent i = new Intent(this, HorzScrollWithListMenu.class);
				this.startActivityForResult(i, REQUEST_PANTALLA_MENU);
			}
		}
	}
	
	/**
	 * "Continuar" opens the system request, whose answer arrives in onRequestPermissionsResult,
	 * while "Salir" finishes the activity and ends the process. The dialog is made
	 * non-cancellable, so the user has to pick one of the two buttons.
	 */
	private void dialogoSolicitarPermisos(Activity activity){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	dialog.dismiss();
		        	
		        	ActivityCompat.requestPermissions(activity, permisosAplicacion, REQUEST_PERMISOS);
		        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            finish();
		            // System.exit(0) ends the whole process after finish, so no other activity of
		            // the app stays alive.
		            System.exit(0);
		            
		            break;
		        }
			}
		};
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage(R.string.mensaje_solicitar_permisos).setPositiveButton("Continuar", listener).setNegativeButton("Salir", listener).show().setCancelable(false);
	}
	
	/**
	 * Shown after an earlier refusal; its only button finishes the activity and ends the process,
	 * so the app does not go on without the permissions.
	 */
	private void dialogoSinPermisos(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
		        case DialogInterface.BUTTON_POSITIVE:
		            finish();
		            System.exit(0); // salimos y cerramos la aplicacion
		            
		            break;
		        }
			}
		};
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage(R.string.mensaje_error_sin_permisos).setPositiveButton("Salir", listener).show().setCancelable(false);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISOS: {
			// grantResults lines up with permisosAplicacion, and is empty when the request was
			// interrupted. The first denial restarts the check once, then break stops the loop.
			// When everything is granted nothing more runs here, and the login form stays up.
			for(int i = 0; i < grantResults.length; i++){
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					solicitarPermisos();
					break;	
				}
			}
		}
		
		break;
		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	/**
	 * Click handler that checks the user, then the password, then the phone, then the network, and
	 * stops at the first problem with an error on that field or a toast. Only when all four pass
	 * does it show the progress dialog and start the worker thread. Values are trimmed first, so a
	 * field holding only spaces counts as empty.
	 */
	public void validarUsuario(View boton){
		final EditText txfUsuario = (EditText) findViewById(R.id.txfUsuario);
		final EditText txfClave = (EditText) findViewById(R.id.txfClave);
        final EditText txfNroTelefono = (EditText) findViewById(R.id.txfNroTelefono);

		//Limpiamos los errores anteriores
		txfUsuario.setError(null);
		txfClave.setError(null);
        txfNroTelefono.setError(null);

		//Se obtienen los valores de los campos
		String usuario = txfUsuario.getText().toString().trim();
		String clave = txfClave.getText().toString().trim();
        String nroTelefono = txfNroTelefono.getText().toString().trim();
		
		//Se validan los campos obligatorios y la conexion de datos
		if(usuario.length() == 0){
			txfUsuario.setError("Ingrese su usuario");
			txfUsuario.requestFocus();
		}else if (clave.length() == 0) {
			txfClave.setError("Ingrese su contraseña");
			txfClave.requestFocus();
		}else if(nroTelefono.length() == 0){
            txfNroTelefono.setError("Ingrese su número de teléfono");
            txfNroTelefono.requestFocus();
        }else if (!isNetworkAvailable()) {
			Util.mostrarToast(this, "No hay conexión de datos, verifique que pueda navegar correctamente", Toast.LENGTH_LONG);
		}else{
            // The catch blocks dismiss this dialog, and on success it is dismissed as the menu starts.
            dialog = ProgressDialog.show(this, "Yobel", "Validando usuario...", true);
            dialog.setCancelable(false);

            final DeliveryApplication aplicacion = (DeliveryApplication) this.getApplication();

            Thread thread = new Thread() {
				public void run() {
                    // The reachability check runs first on this thread, and its result only
                    // chooses which connection error message the catches show.
                    final boolean servidorVerificacionOK = Util.isServerReachable(getResources().getString(R.string.servidor_verificacion_url));

					try {
                        // Reads the stored values before anything overwrites them, so pending
                        // records go out with the old phone number and the old user code can be
                        // compared later.
                        SharedPreferences pref = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
						String codUsuarioGuardado = pref.getString("cod_usuario", "");
						String nroTelefonoGuardado = pref.getString("nro_telefono", "");

                        // Intentar enviar primero todos los registros de entrega pendiente antes de realizar un login
                        RegistroEventoDataSource reds = new RegistroEventoDataSource(aplicacion);
                        EntregaDataSource eds = new EntregaDataSource(aplicacion);
                        reds.open();
                        eds.open();
                        try {
                            // Each unsent record is sent as a delivery when its state is
                            // ESTADO_ENTREGADO and as an exception otherwise, then its photos are
                            // sent. Only after those calls return is the record marked sent in
                            // both tables and its photos deleted. A failing send throws out of the
                            // loop, the finally block closes both sources, no login is attempted
                            // and the record stays unsent for the next try.
                            ArrayList<EntregaBean> entregasNoEnviadas = reds.getRegistrosNoEnviados();
                            for(int i = 0; i < entregasNoEnviadas.size(); i++){
                                EntregaBean entregaNoEnviada = entregasNoEnviadas.get(i);

                                if(entregaNoEnviada.estado == EntregaBean.ESTADO_ENTREGADO){
                                    WebService.enviarEntrega(entregaNoEnviada, nroTelefonoGuardado, Util.informacionTelefono(aplicacion));
                                }else{
                                    WebService.enviarExcepcion(entregaNoEnviada, nroTelefonoGuardado, Util.informacionTelefono(aplicacion));
                                }

                                //Despues de enviar la entrega o excepcion, se envian las fotos
                                WebService.enviarFotos(entregaNoEnviada);

                                // Both tables identify a record by company and order number.
                                reds.setEstadoEnviadoRegistroEvento(entregaNoEnviada.compania, entregaNoEnviada.nro_pedido);
                                eds.setEstadoEnviadoEntrega(entregaNoEnviada.compania, entregaNoEnviada.nro_pedido);

                                //borramos las imagenes capturadas
                                entregaNoEnviada.borrarFotos();
                            }
                        } finally {
                            reds.close();
                            eds.close();
                        }

                        //iniciar sesion con los datos ingresados
                        // If validation throws, nothing below runs, so neither the seller nor the
                        // preferences are overwritten.
                        VendedorBean vendedor = WebService.validarVendedor(usuario, clave, nroTelefono, Util.informacionTelefono(aplicacion));

                        //guarda la persona registrada en la DB
                        VendedorDataSource vds = new VendedorDataSource(aplicacion);
                        vds.open();
                        vds.guardarVendedor(vendedor);
                        vds.close();

                        // The user code and the number typed now replace the stored ones, and
                        // commit writes them synchronously on this worker thread.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("cod_usuario", vendedor.codigo);
                        editor.putString("nro_telefono", nroTelefono);
                        editor.commit();

						aplicacion.setVendedor(vendedor);

                        //Se verifica si cambio el usuario para borrar los datos anteriores.
						if(codUsuarioGuardado != null && codUsuarioGuardado.compareTo(vendedor.codigo) != 0){
							// eds is reused here because the earlier instance was closed in the
							// finally block.
							eds = new EntregaDataSource(aplicacion);
							eds.open();
							eds.borrarTabla();
							eds.close();
						}

						final Intent i = new Intent(LoginActivity.this.getApplicationContext(), HorzScrollWithListMenu.class);
						dialog.dismiss();
						startActivityForResult(i, REQUEST_PANTALLA_MENU);								
					} catch (final SoapFault ex){
						if(dialog != null)
							dialog.dismiss();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.mostrarToast(aplicacion, "Sucedió un error: \"" + ex.getMessage() + "\", espere unos minutos y vuelva a intentarlo, si el error persiste comunicarse con el área de sistemas.", Toast.LENGTH_LONG);
							}
						});
					} catch (final WebServiceException wse){
						if(dialog != null)
							dialog.dismiss();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.mostrarToast(aplicacion, wse.getMessage(), Toast.LENGTH_LONG);
							}
						});
					} catch (final SocketTimeoutException ex){
						if(dialog != null)
							dialog.dismiss();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.mostrarToast(aplicacion, getResources().getString(servidorVerificacionOK ? R.string.mensaje_conexion_error_generico : R.string.mensaje_conexion_error_sin_servidor_verificacion), Toast.LENGTH_LONG);
							}
						});
					} catch (final UnknownHostException ex){
						if(dialog != null)
							dialog.dismiss();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.mostrarToast(aplicacion, getResources().getString(servidorVerificacionOK ? R.string.mensaje_conexion_error_generico : R.string.mensaje_conexion_error_sin_servidor_verificacion), Toast.LENGTH_LONG);
							}
						});
					} catch (final ConnectException ex){
						if(dialog != null)
							dialog.dismiss();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.mostrarToast(aplicacion, getResources().getString(servidorVerificacionOK ? R.string.mensaje_conexion_error_generico : R.string.mensaje_conexion_error_sin_servidor_verificacion), Toast.LENGTH_LONG);
							}
						});
					} catch (final Exception ex){
						if(dialog != null)
							dialog.dismiss();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Util.mostrarToast(aplicacion, getResources().getString(servidorVerificacionOK ? R.string.mensaje_conexion_error_generico : R.string.mensaje_conexion_error_sin_servidor_verificacion), Toast.LENGTH_LONG);
							}
						});
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Confirmation dialog where "Si" finishes the activity and ends the process, and "No" only
	 * closes the dialog.
	 */
	public void salir(View boton){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
		        case DialogInterface.BUTTON_POSITIVE:
		            finish();
		            System.exit(0); // terminamos la aplicación
		            
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
		            break;
		        }
			}
		};
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage("Esta seguro de salir?").setPositiveButton("Si", listener).setNegativeButton("No", listener).show();
	}
	
	/**
	 * Non-cancellable dialog in which "Configurar" opens the system location settings and finishes
	 * this activity, and "Salir" only finishes it. The checks run again only when the login screen
	 * is started again.
	 */
	private void buildAlertMessageNoGps(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("El GPS ha sido deshabilitado, para el correcto funcionamiento de la aplicacion debe de habilitar esta caracteristica")
        	.setCancelable(false)
        	.setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(final DialogInterface dialog, final int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                finish();
            }
        })
        .setNegativeButton("Salir", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Only RESULT_OK from the menu is handled, by restarting with the same intent so that onCreate
	 * repeats the GPS, permission and stored-login checks. Any other result leaves the login form
	 * showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_PANTALLA_MENU:
			switch(resultCode){
			case RESULT_OK:
				//debe de salir y volver a entrar, se reiniciara la actividad
				final Intent refresh = getIntent();
		        finish();
		        startActivity(refresh);
				break;
			}
		}
	}
	
	/**
	 * True only when an active network exists and reports itself connected; this says nothing
	 * about whether the server can be reached.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
