package biz.torvator.delivery;

import android.app.Application;

import biz.torvator.delivery.dao.Configuracion;
import biz.torvator.delivery.dao.VendedorBean;
import biz.torvator.delivery.dao.VendedorDataSource;

import com.google.gson.Gson;

/**
 * Holds the logged-in seller for every screen. When the process was restarted the seller is read
 * back from the database; the configuration is the one stored with the seller as JSON.
 */
public class DeliveryApplication extends Application {

    private VendedorBean vendedor;
    private Configuracion configuracion;
    private String configuracionJson;

    public VendedorBean getVendedor() {
        if (vendedor == null) {
            VendedorDataSource vds = new VendedorDataSource(this);
            vds.open();
            vendedor = vds.getUsuarioRegistrado();
            vds.close();
        }
        return vendedor;
    }

    public void setVendedor(VendedorBean vendedor) {
        this.vendedor = vendedor;
    }

    /** Parsed again only when the seller's stored JSON changes. */
    public Configuracion getConfiguracion() {
        String json = getVendedor().configuracionJson;
        if (configuracion == null || !json.equals(configuracionJson)) {
            configuracion = new Gson().fromJson(json, Configuracion.class);
            configuracionJson = json;
        }
        return configuracion;
    }
}
