/*
 * Exercises login and sync end to end through helpers inherited from EscenarioApp: abrirLogin,
 * escribir, ingresar, sincronizar, toast, vendedorGuardado and lista. Each test checks both what
 * the screen shows and what was stored: the seller row, the shared preferences and the synced
 * tables.
 */
package biz.torvator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import biz.torvator.delivery.dao.EntregaDataSource;
import biz.torvator.delivery.dao.MotivoNoEntregaDataSource;
import biz.torvator.delivery.dao.ResultadoChequeoDataSource;
import biz.torvator.delivery.dao.VendedorBean;
import biz.torvator.delivery.dao.VendedorDataSource;
import biz.torvator.delivery.stub.Dispositivo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, auto-login and sync against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest extends EscenarioApp {

    /**
     * The logged-in user's code and phone number are read from the "prefs" file, opened in private
     * mode (0).
     */
    private static SharedPreferences prefs() {
        return Dispositivo.app().getSharedPreferences("prefs", 0);
    }

    @Test
    public void cadaCampoVacioTieneSuError() throws Exception {
        LoginActivity login = abrirLogin();
        int[] campos = {R.id.txfUsuario, R.id.txfClave, R.id.txfNroTelefono};
        String[] errores = {"Ingrese su usuario", "Ingrese su contraseña", "Ingrese su número de teléfono"};
        // Each pass clicks Ingresar with the earlier fields already filled, checks the error on
        // field i, then types "x" into it so the next click gets past it. This shows the checks
        // run in the order user, password, phone number.
        for (int i = 0; i < campos.length; i++) {
            login.findViewById(R.id.btnIngresar).performClick();
            assertEquals(errores[i], String.valueOf(((EditText) login.findViewById(campos[i])).getError()));
            escribir(login, campos[i], "x");
        }
    }

    @Test
    public void claveErradaMuestraElMensajeDelServicioYNoGuardaNada() throws Exception {
        LoginActivity login = abrirLogin();
        escribir(login, R.id.txfUsuario, "jperez");
        escribir(login, R.id.txfClave, "otra");
        escribir(login, R.id.txfNroTelefono, "987654321");
        login.findViewById(R.id.btnIngresar).performClick();
        // The login answer does not arrive during the click, so the test waits until a toast
        // appears before reading it.
        Dispositivo.esperar(() -> toast() != null);
        assertEquals("El usuario o el password son inválidos", toast());
        // A failed login leaves no stored seller and writes no cod_usuario preference.
        assertNull(vendedorGuardado());
        assertFalse(prefs().contains("cod_usuario"));
    }

    @Test
    public void ingresoGuardaVendedorYConfiguracionYAbreLaLista() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        VendedorBean vendedor = vendedorGuardado();
        assertEquals("U001", vendedor.codigo);
        assertEquals("JUAN PEREZ", vendedor.nombre);
        assertEquals(100, vendedor.precision_gps);
        assertEquals("U001", prefs().getString("cod_usuario", null));
        assertEquals("987654321", prefs().getString("nro_telefono", null));
        DeliveryApplication app = (DeliveryApplication) lista.getApplication();
        assertEquals("N° Pedido", app.getConfiguracion().labelEntregaNroPedido);
        assertEquals(2, app.getConfiguracion().companias.size());
        assertEquals(3, app.getConfiguracion().datosAdicionalesEntrega.size());
        // login is not declared in this method, so it is the field inherited from EscenarioApp;
        // its dialog must be closed once the list is open.
        assertFalse(login.dialog.isShowing());
        // the password is kept only as its hash, which the typed one still matches
        assertNotEquals("entrega1", vendedor.clave);
        VendedorDataSource vds = new VendedorDataSource(lista);
        vds.open();
        // validarVendedor matches the typed password against the stored row, returning the seller
        // for the right one and null for any other.
        assertEquals("U001", vds.validarVendedor("jperez", "entrega1").codigo);
        assertNull(vds.validarVendedor("jperez", "entrega2"));
        vds.close();
    }

    @Test
    public void sincronizarDescargaPedidosMotivosYChequeos() throws Exception {
        HorzScrollWithListMenu lista = ingresar("jperez", "entrega1");
        // The message counts what the sync stored: five orders, all of which reach the list, and
        // three motivos. The two chequeos and two cargas are absent from the message and are
        // checked in their own tables.
        assertEquals("Se descargaron 5 entrega(s) y 3 motivo(s)", sincronizar(lista));
        assertEquals(5, lista(lista).getCount());
        MotivoNoEntregaDataSource motivos = new MotivoNoEntregaDataSource(lista);
        motivos.open();
        assertEquals(3, motivos.getMotivos().size());
        motivos.close();
        ResultadoChequeoDataSource chequeos = new ResultadoChequeoDataSource(lista);
        chequeos.open();
        assertEquals(2, chequeos.getResultadosChequeo().size());
        chequeos.close();
        EntregaDataSource eds = new EntregaDataSource(lista);
        eds.open();
        assertEquals(2, eds.getCargas().size());
        eds.close();
    }
}
