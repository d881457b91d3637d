package biz.torvator.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Filter screen for the order list: one tab per load ("cargas"), one with a box per zone
 * ("zonas") and one for all orders ("todos"), each a FragmentTab. It opens on the filter passed in
 * (cargaSeleccionada or zonasSeleccionadas) and answers with tabSeleccionado, carga and zonas.
 */
public class FiltrosActivity extends AppCompatActivity {

    private FragmentTabHost tabHost;
    private String cargaSeleccionada;
    private ArrayList<String> zonasSeleccionadas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtros);

        cargaSeleccionada = getIntent().getStringExtra("cargaSeleccionada");
        zonasSeleccionadas = (ArrayList<String>) getIntent().getSerializableExtra("zonasSeleccionadas");

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("cargas").setIndicator("Cargas"), FragmentTab.class, null);
        tabHost.addTab(tabHost.newTabSpec("zonas").setIndicator("Zonas"), FragmentTab.class, null);
        tabHost.addTab(tabHost.newTabSpec("todos").setIndicator("Todos"), FragmentTab.class, null);
        tabHost.setCurrentTabByTag(cargaSeleccionada != null ? "cargas" : zonasSeleccionadas != null ? "zonas" : "todos");

        // The current filter is shown as soon as a tab's views exist.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                ViewGroup filtros = (ViewGroup) v.findViewById(R.id.layContenidoFiltros);
                for (int i = 0; i < filtros.getChildCount(); i++) {
                    View filtro = filtros.getChildAt(i);
                    if (filtro instanceof Spinner && cargaSeleccionada != null) {
                        Spinner spinner = (Spinner) filtro;
                        for (int j = 0; j < spinner.getCount(); j++) {
                            if (cargaSeleccionada.equals(spinner.getItemAtPosition(j))) {
                                spinner.setSelection(j);
                            }
                        }
                    } else if (filtro instanceof CheckBox && zonasSeleccionadas != null) {
                        CheckBox chkZona = (CheckBox) filtro;
                        chkZona.setChecked(zonasSeleccionadas.contains(chkZona.getText().toString()));
                    }
                }
            }
        }, false);
    }

    /** Aceptar: answers with the open tab and what is chosen in it. */
    public void aplicarFiltro(View view) {
        String tabSeleccionado = tabHost.getCurrentTabTag();
        Intent data = new Intent();
        data.putExtra("tabSeleccionado", tabSeleccionado);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabSeleccionado);
        ViewGroup filtros = (ViewGroup) fragment.getView().findViewById(R.id.layContenidoFiltros);
        ArrayList<String> zonas = new ArrayList<String>();
        for (int i = 0; i < filtros.getChildCount(); i++) {
            View filtro = filtros.getChildAt(i);
            if (filtro instanceof Spinner) {
                data.putExtra("carga", (String) ((Spinner) filtro).getSelectedItem());
            } else if (filtro instanceof CheckBox && ((CheckBox) filtro).isChecked()) {
                zonas.add(((CheckBox) filtro).getText().toString());
            }
        }
        data.putExtra("zonas", zonas);
        setResult(RESULT_OK, data);
        finish();
    }
}
