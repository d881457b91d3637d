/*
 * Lists delivery orders in a RecyclerView, one row per order with a label and an image button, and
 * links each row's photo to EntregaActivity. Photo paths passed in the intent extra "rutas_fotos"
 * as JSON are matched to orders by nro_pedido during binding, downscaled through
 * Util.resizeBitMapImage and recorded in entregaActivity.rutasFotos keyed by button. A click
 * either opens the stored photo in FotoActivity or asks the activity to take one. botones tracks
 * which button each position currently uses, so getNroPedido and getImageButton can map between
 * buttons and orders.
 */
package biz.torvator.delivery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.torvator.delivery.dao.EntregaBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedidoFotoAdapter extends RecyclerView.Adapter<PedidoFotoAdapter.PedidoFotoViewHolder> {

    /**
     * botones is index-aligned with entregas: slot i holds the button bound to position i, or null
     * until then and once that button is bound to another position.
     */
    ArrayList<EntregaBean> entregas;
    ArrayList<ImageButton> botones;

    /**
     * Stays null when the extra is absent or fails to parse; binding then restores no photos.
     */
    JSONArray rutasFotosJson = null;

    EntregaActivity entregaActivity;

    public static class PedidoFotoViewHolder extends RecyclerView.ViewHolder {

        TextView tvPedido;
        ImageButton imageButton;
        public PedidoFotoViewHolder(View itemView) {
            super(itemView);
            tvPedido = (TextView) itemView.findViewById(R.id.tv_pedido);
            imageButton = (ImageButton) itemView.findViewById(R.id.imageButton);
        }
    }


    /**
     * botones is sized here once, so the set(position, ...) calls in onBindViewHolder stay in
     * range only while entregas keeps this size.
     */
    public PedidoFotoAdapter(EntregaActivity entregaActivity, ArrayList<EntregaBean> entregas){
        this.entregaActivity = entregaActivity;
        this.entregas = entregas;
        botones = new ArrayList<ImageButton>();
        for (int i=0; i<entregas.size();i++){
            botones.add(null);
        }

        try {
            String jsonList = entregaActivity.getIntent().getStringExtra("rutas_fotos");
            if (jsonList != null) {
                rutasFotosJson = new JSONArray(jsonList);
            }
        } catch (JSONException e) {

        }

    }


    /**
     * The listener captures the button, not a position, so a click resolves its order when it
     * happens, through rutasFotos and whatever position the recycled button is bound to then.
     */
    @Override
    public PedidoFotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_foto_pedido, parent, false);
        ImageButton imageButton = (ImageButton) v.findViewById(R.id.imageButton);
        TextView tvPedido = (TextView) v.findViewById(R.id.tv_pedido);
        // The camera icon is the background; a restored photo is set as the image and drawn over
        // it.
        imageButton.setBackgroundResource(R.drawable.ic_camera_alt_black_24dp);

        OnClickListenerPedidoFoto onClickListenerPedidoFoto = new OnClickListenerPedidoFoto(imageButton);

        imageButton.setOnClickListener(onClickListenerPedidoFoto);
        tvPedido.setOnClickListener(onClickListenerPedidoFoto);

        PedidoFotoViewHolder viewHolder = new PedidoFotoViewHolder(v);
        viewHolder.imageButton = imageButton;
        viewHolder.tvPedido = tvPedido;

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(PedidoFotoViewHolder holder, int position) {

        // Holders are recycled: a button bound to another order leaves that order's slot, and
        // drops its photo and map entry, so it never shows or opens the other order's photo.
        int anterior = botones.indexOf(holder.imageButton);
        // Example: a button in slot 3 rebound to position 7 gives anterior 3, so slot 3 is nulled
        // and its bitmap and map entry dropped. Rebinding to the same position clears nothing and
        // keeps the photo.
        if (anterior != position) {
            if (anterior >= 0) botones.set(anterior, null);
            holder.imageButton.setImageBitmap(null);
            entregaActivity.rutasFotos.remove(holder.imageButton);
        }
        botones.set(position, holder.imageButton);
        EntregaBean entrega = entregas.get(position);
        holder.tvPedido.setText(entrega.compania + " " + entrega.tipo + "-" + entrega.nro_pedido);

        if (rutasFotosJson != null){
            try {
                // Every entry is scanned and each match is decoded and stored, so when two entries
                // share a nro_pedido the later one wins.
                for (int i = 0; i < rutasFotosJson.length(); i++) {
                    JSONObject jsonObject = rutasFotosJson.getJSONObject(i);
                    String nro_pedido = jsonObject.getString("nro_pedido");
                    String ruta = jsonObject.getString("ruta");
                    int ancho = jsonObject.getInt("ancho");
                    int alto = jsonObject.getInt("alto");

                    if (entrega.nro_pedido.compareTo(nro_pedido) == 0) {
                        // Uri.parse(...).getPath() turns the stored URI into a file path; ancho
                        // and alto are the target size for downsampling.
                        Bitmap bMap = Util.resizeBitMapImage(Uri.parse(ruta).getPath(), ancho, alto);
                        holder.imageButton.setImageBitmap(bMap);
                        entregaActivity.rutasFotos.put(holder.imageButton, ruta);
                    }
                }
            } catch (JSONException e) {

            }
        }
    }



    @Override
    public int getItemCount() {
        return entregas.size();
    }


    class OnClickListenerPedidoFoto implements View.OnClickListener{

        private ImageButton imageButton;

        OnClickListenerPedidoFoto(ImageButton imageButton){
            this.imageButton = imageButton;
        }

        @Override
        public void onClick(View view) {
            // Recorded before either branch, so the activity knows which button started the
            // request whichever activity is launched.
            entregaActivity.imgButtonPressed = imageButton;

            // Con foto ya tomada se abre el detalle; si no, se toma una nueva
            if (entregaActivity.rutasFotos.get(imageButton) != null) {
                Intent intent = new Intent(entregaActivity, FotoActivity.class);
                intent.putExtra("ruta_foto", entregaActivity.rutasFotos.get(imageButton));
                // This request code marks the return from FotoActivity.
                entregaActivity.startActivityForResult(intent, EntregaActivity.REQUEST_VER_FOTO);
            }else{
                entregaActivity.dispatchTakePictureIntent();
            }
        }
    }



    /**
     * Compares buttons by identity, so the order is the one the button is bound to now; returns
     * null if the button is not bound.
     */
    public String getNroPedido(ImageButton imageButton){
        for (int i=0; i<botones.size(); i++){
            if (botones.get(i) == imageButton){
                return entregas.get(i).nro_pedido;
            }
        }
        return null;
    }

    /**
     * Matches by identity; gives null when the bean is not in the list or its slot has no bound
     * button yet.
     */
    public ImageButton getImageButton(EntregaBean entregaBean){
        for (int i=0; i<entregas.size(); i++){
            if (entregas.get(i) == entregaBean){
                return botones.get(i);
            }
        }
        return null;
    }
}
