/*
 * Fills its canvas with black and draws an opaque red circle of radius 20 centred at (25, 25). The
 * paints and shapes are built once in the constructor through _init, not on each draw.
 */
package biz.torvator.delivery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyView extends View {
	private static final float DHEIGHT = 95f, DWIDTH = 108f;
	private Paint paintObject, paintPath;
	private Bitmap bmpIcon;
	private Resources resources;
	private RectF rect01;
	private Path path01;

	public MyView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		this.resources = context.getResources();

		_init();
	}

	private void _init() {
		this.paintObject = new Paint();
		// Opaque red, given as alpha, red, green and blue values each in the range 0 to 255.
		this.paintObject.setARGB(255, 255, 0, 0);
		
		this.bmpIcon = BitmapFactory.decodeResource(this.resources , R.drawable.ic_launcher);

		rect01 = new RectF(0,0,50,50);
		
		path01 = new Path();
	    // The path is a straight segment from (50, 400) to (225, 650) in view pixels.
	    path01.moveTo(50, 400);
	    path01.lineTo(225, 650);
		
	    paintPath = new Paint();
	    paintPath.setColor(Color.WHITE);
	    // STROKE draws only the outline, here 3 pixels wide.
	    paintPath.setStyle(Paint.Style.STROKE);
	    paintPath.setStrokeWidth(3f);
	    
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The save and restore calls leave the canvas matrix and clip as they were for whatever
		// draws after this view.
		canvas.save();
		
		canvas.drawColor(Color.BLACK);
		canvas.drawCircle(25, 25, 20, paintObject);
		canvas.restore();
	}
}
