/*
 * Builds the filter panel of one tab, with the fragment's tag choosing its content. The tag
 * "cargas" adds one spinner that lists the loads read from EntregaDataSource, and the tag "zonas"
 * adds one checkbox per zone name. Any other tag leaves the panel empty. Each branch opens the
 * data source, reads its list and closes it before building any view, so the database is held only
 * for the read.
 */
package biz.torvator.delivery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import biz.torvator.delivery.dao.EntregaDataSource;

import java.util.ArrayList;

public class FragmentTab extends Fragment{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout vista = (LinearLayout) inflater.inflate(R.layout.fragment_layout, container, false);
		
		LinearLayout layFiltros = (LinearLayout) vista.findViewById(R.id.layContenidoFiltros);
		
		// The tag is the one given when the fragment was added, and compareTo returning 0 means an
		// exact, case-sensitive match.
		if(getTag().compareTo("cargas") == 0){
			EntregaDataSource eds = new EntregaDataSource(getActivity());
			eds.open();
			
			ArrayList cargas = eds.getCargas();
			eds.close();
			
			Spinner spFiltroCargas = new Spinner(getActivity());
        	
    		// ArrayAdapter shows each element's toString() as the text of a spinner row.
    		ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, cargas);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spFiltroCargas.setAdapter(adapter);
    		
    		layFiltros.addView(spFiltroCargas);
		}else if(getTag().compareTo("zonas") == 0){
			EntregaDataSource eds = new EntregaDataSource(getActivity());
			eds.open();
			
			ArrayList<String> zonas = eds.getZonas();
			eds.close();
			
			CheckBox chkZona  = null;
		    LinearLayout.LayoutParams params = null;
			for(String zona : zonas){
				// A new params object is made for each checkbox, so no two views share one
				// LayoutParams instance.
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			    //Creamos el checkbox
				chkZona = new CheckBox(getActivity());
			    chkZona.setText(zona);
			    
			    // The custom drawable replaces the default check mark of each zone checkbox.
			    chkZona.setButtonDrawable(R.drawable.custom_checkbox);
			    
			    chkZona.setLayoutParams(params);
			    layFiltros.addView(chkZona);
			}
		}
		
		return vista;
	}
}
