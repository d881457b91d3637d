/*
 * Lets the user pick one way to filter the order list and returns it to the caller. onCreate reads
 * the incoming filter and adds the three tabs unselected. It registers a lifecycle callback and
 * only then selects the first tab, which fires the listener that places a FragmentTab. The
 * callback copies the incoming load and zones into each tab's views as they are created.
 * aplicarFiltro reads back from the open tab by the type of each child: a Spinner gives the load
 * and the checked CheckBoxes give the zones.
 */
package biz.torvator.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Filter screen for the order list: one tab per load ("cargas"), one with a box per zone
 * ("zonas") and one for all orders ("todos"), each a FragmentTab put into realtabcontent under the
 * tab's name as its tag. It opens on the filter passed in (cargaSeleccionada or zonasSeleccionadas)
 * and answers with tabSeleccionado, carga and zonas.
 */
public class FiltrosActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private String cargaSeleccionada;
    private ArrayList<String> zonasSeleccionadas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtros);

        // Either extra may be absent; null means that filter was not in use, and it decides below
        // which tab opens first.
        cargaSeleccionada = getIntent().getStringExtra("cargaSeleccionada");
        zonasSeleccionadas = (ArrayList<String>) getIntent().getSerializableExtra("zonasSeleccionadas");

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Added with setSelected false, so no selection event fires before the listener and the
        // lifecycle callback exist; the select() at the end of onCreate creates the first
        // fragment.
        tabLayout.addTab(tabLayout.newTab().setText("Cargas").setTag("cargas"), false);
        tabLayout.addTab(tabLayout.newTab().setText("Zonas").setTag("zonas"), false);
        tabLayout.addTab(tabLayout.newTab().setText("Todos").setTag("todos"), false);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tag = (String) tab.getTag();
                // A recreated screen gets its open tab's fragment back; any other tab is built anew.
                if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
                    // replace clears realtabcontent, so only one tab fragment lives there at a
                    // time; commitNow makes it findable by tag at once, which aplicarFiltro relies
                    // on.
                    getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, new FragmentTab(), tag).commitNow();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The current filter is shown as soon as a tab's views exist.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // Only the direct children of layContenidoFiltros are scanned, so a filter nested
                // deeper is neither set here nor read in aplicarFiltro.
                ViewGroup filtros = (ViewGroup) v.findViewById(R.id.layContenidoFiltros);
                for (int i = 0; i < filtros.getChildCount(); i++) {
                    View filtro = filtros.getChildAt(i);
                    if (filtro instanceof Spinner && cargaSeleccionada != null) {
                        Spinner spinner = (Spinner) filtro;
                        for (int j = 0; j < spinner.getCount(); j++) {
                            // Items are compared with equals against the stored load name, so they
                            // must be plain strings. With no match the spinner keeps its default
                            // position; the loop does not stop, so the last match wins.
                            if (cargaSeleccionada.equals(spinner.getItemAtPosition(j))) {
                                spinner.setSelection(j);
                            }
                        }
                    } else if (filtro instanceof CheckBox && zonasSeleccionadas != null) {
                        CheckBox chkZona = (CheckBox) filtro;
                        // A box is ticked only if its label equals a zone name exactly; every
                        // other box is unticked when zones were passed in.
                        chkZona.setChecked(zonasSeleccionadas.contains(chkZona.getText().toString()));
                    }
                }
            }
        }, false);

        Fragment abierto = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        String tabInicial = abierto != null ? abierto.getTag() : cargaSeleccionada != null ? "cargas" : zonasSeleccionadas != null ? "zonas" : "todos";
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // select() fires onTabSelected, which finds a restored fragment by its tag and leaves
            // it in place.
            if (tabInicial.equals(tabLayout.getTabAt(i).getTag())) tabLayout.getTabAt(i).select();
        }
    }

    /** Aceptar: answers with the open tab and what is chosen in it. */
    public void aplicarFiltro(View view) {
        // The tab tags set in onCreate are also the fragment tags, so this string is the lookup
        // key for the open tab's fragment.
        String tabSeleccionado = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        Intent data = new Intent();
        data.putExtra("tabSeleccionado", tabSeleccionado);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabSeleccionado);
        ViewGroup filtros = (ViewGroup) fragment.getView().findViewById(R.id.layContenidoFiltros);
        ArrayList<String> zonas = new ArrayList<String>();
        for (int i = 0; i < filtros.getChildCount(); i++) {
            View filtro = filtros.getChildAt(i);
            // Only the open tab is read: carga is put only when it has a Spinner (null if nothing
            // is selected), while zonas is always sent, empty when no box is ticked.
            if (filtro instanceof Spinner) {
                data.putExtra("carga", (String) ((Spinner) filtro).getSelectedItem());
            } else if (filtro instanceof CheckBox && ((CheckBox) filtro).isChecked()) {
                zonas.add(((CheckBox) filtro).getText().toString());
            }
        }
        data.putExtra("zonas", zonas);
        // The caller gets RESULT_OK only from here; leaving by back gives no data.
        setResult(RESULT_OK, data);
        finish();
    }
}
