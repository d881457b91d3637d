package biz.torvator.delivery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the photo at the "ruta_foto" extra. It answers RESULT_OK with "opcion" 0 to delete the
 * photo or 1 to take it again; back answers RESULT_CANCELED.
 */
public class FotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto);

        String rutaFoto = getIntent().getStringExtra("ruta_foto");
        ImageView imgFoto = (ImageView) findViewById(R.id.img_foto);
        imgFoto.setImageBitmap(Util.resizeBitMapImage(Uri.parse(rutaFoto).getPath(), 600, 800));
    }

    public void borrarFoto(View view) {
        responder(0);
    }

    public void tomarOtraFoto(View view) {
        responder(1);
    }

    private void responder(int opcion) {
        Intent data = new Intent();
        data.putExtra("opcion", opcion);
        setResult(RESULT_OK, data);
        finish();
    }
}
