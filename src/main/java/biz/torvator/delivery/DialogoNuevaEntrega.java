/*
 * Builds its whole form in the constructor. It inflates the layout, fills the company spinner from
 * the application's parsed configuration and wires the two buttons. Subclasses only supply
 * registrarNuevaEntrega and read the three protected fields. Because the adapter is built here,
 * creating the dialog reads the seller through DeliveryApplication, which may query the database
 * the first time.
 */
package biz.torvator.delivery;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import biz.torvator.delivery.dao.CompaniaBean;

/**
 * Asks for the company (from the seller's configuration), type and number of an order that is not
 * in the downloaded list. Aceptar hands over to registrarNuevaEntrega; Cancelar closes it.
 */
public abstract class DialogoNuevaEntrega extends AppCompatDialog {

    /**
     * Protected so that registrarNuevaEntrega in a subclass can read the chosen company and the
     * typed values. The Aceptar listener does not dismiss the dialog; only Cancelar does here.
     */
    protected Spinner spinnerCompanias;
    protected EditText txf_tipo_pedido;
    protected EditText txf_nro_pedido;

    public DialogoNuevaEntrega(Context context) {
        super(context);
        setContentView(R.layout.dialogo_nueva_entrega);

        spinnerCompanias = (Spinner) findViewById(R.id.spin_companias);
        txf_tipo_pedido = (EditText) findViewById(R.id.txf_tipo_pedido);
        txf_nro_pedido = (EditText) findViewById(R.id.txf_nro_pedido);

        DeliveryApplication app = (DeliveryApplication) context.getApplicationContext();
        // The list comes from DeliveryApplication.getConfiguracion, which parses again whenever
        // the seller's stored JSON has changed, so each new dialog shows the current companies,
        // drawn through their toString.
        ArrayAdapter<CompaniaBean> adapter = new ArrayAdapter<CompaniaBean>(context, android.R.layout.simple_spinner_item, app.getConfiguracion().companias);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCompanias.setAdapter(adapter);

        findViewById(R.id.btn_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrarNuevaEntrega();
            }
        });
        findViewById(R.id.btn_cancelar_dialogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public abstract void registrarNuevaEntrega();
}
