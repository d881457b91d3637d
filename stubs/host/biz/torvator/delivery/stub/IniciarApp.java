/*
 * The start command's device stand-in (see README): starts the delivery service stand-in, then the
 * app's launcher activity under Robolectric, and writes target/screenshots/inicio.png and .txt.
 * With -Dusuario, -Dclave and -Dtelefono it also logs in there and shows the order list
 * (target/screenshots/pedidos.png and .txt).
 */
package biz.torvator.delivery.stub;

import android.app.Activity;
import android.widget.EditText;

import biz.torvator.delivery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        ServicioDeliveryStub.iniciar();
        Dispositivo.preparar();
        Activity login = Dispositivo.lanzar();
        System.out.println("pantalla: " + Dispositivo.captura(login, "inicio").getAbsolutePath());

        String usuario = System.getProperty("usuario");
        if (usuario != null && !usuario.isEmpty()) {
            ((EditText) login.findViewById(R.id.txfUsuario)).setText(usuario);
            ((EditText) login.findViewById(R.id.txfClave)).setText(System.getProperty("clave", ""));
            ((EditText) login.findViewById(R.id.txfNroTelefono)).setText(System.getProperty("telefono", ""));
            login.findViewById(R.id.btnIngresar).performClick();
            Activity pedidos = Dispositivo.iniciar(Dispositivo.siguienteActividad());
            System.out.println("pantalla: " + Dispositivo.captura(pedidos, "pedidos").getAbsolutePath());
        }
    }
}
