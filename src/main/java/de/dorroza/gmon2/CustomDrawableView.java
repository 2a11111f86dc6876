/*
 * Draws a terrain elevation profile between a receiver at the left edge and a transmitter at the
 * right edge, reading all of its data from static fields of MapGSM on every draw. onDraw finds the
 * height range, including both antenna tops, and maps heights linearly into the area below a dark
 * header band. It then paints dotted reference lines with metre labels, both antenna masts, header
 * text for heights, distance, bearings and elevation angle, the green terrain line and a red line
 * of sight between the antenna tops.
 */
package de.dorroza.gmon2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class CustomDrawableView extends View {
	private static final String TAG = "G-MoN";
	private ShapeDrawable mDrawable;
	/**
	 * Pixels per dp; scales the header height, stroke widths and text sizes.
	 */
	float density = getResources().getDisplayMetrics().density;
	int txHeight = 25;
	int rxHeight = 1;
	/**
	 * Height in pixels of the header band holding the two text rows; the plot starts below it.
	 */
	final float topborder = 28 * density;
	/**
	 * Elevation angle in degrees; 360 marks a distance that could not be parsed.
	 */
	double alpha = 360;
	DecimalFormat angleFormat = new DecimalFormat("#0.0");
    public CustomDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // erzeugen eines "Ovale" Drawable
        mDrawable = new ShapeDrawable(new OvalShape());
        // Weise dem Ovale die Farbe Grün zu
        mDrawable.getPaint().setColor(0xff00ff00);

        int x = 10;
        int y = 10;
        int width = 300;
        int height = 50;

        // Lege die Begrenzung des Ovalen fest
        mDrawable.setBounds(x, y, x + width, y + height);
    }

    // Ab jetzt wird das Objekt gezeichnet
    @Override
    protected void onDraw(Canvas canvas) {
    	// These are read again on every draw, so the view reflects MapGSM's state at invalidation
    	// time; index sample - 1 must lie within arr.
    	txHeight = MapGSM.tx_height;
    	rxHeight = MapGSM.rx_height;
    	int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i : MapGSM.arr) {
			max = Math.max(max, i);
		}
		for (int i : MapGSM.arr) {
			min = Math.min(min, i);
		} 
		
		// Antennenhöhen in das Maximum einbeziehen
		max = Math.max(max, MapGSM.arr[MapGSM.sample - 1] + txHeight);
		max = Math.max(max, MapGSM.arr[0] + rxHeight);
		try {
			// Height of the TX antenna top above the RX antenna top; e.g. arr[0]=100, rx=1,
			// last=150, tx=25 gives 74, and with cell_dist "1000" atan(0.074) gives about 4.2°.
			alpha = 1.0 * (MapGSM.arr[MapGSM.sample - 1] + txHeight - rxHeight - MapGSM.arr[0]);
	        alpha = Math.toDegrees(Math.atan(alpha / Integer.parseInt(MapGSM.cell_dist)));
		} catch (NumberFormatException e ) {
			// A non-numeric cell_dist leaves no angle, so it shows as "360.0°".
			alpha = 360;
		}
		
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawPaint(paint);
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(0, 0, this.getWidth(), topborder, paint);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1);
		paint.setPathEffect(new DashPathEffect(new float[]{1,10}, 0));
		// Every height v maps to topborder + (H - topborder) / (max - min) * (max - v); e.g. min
		// 100, max 180, 400 px plot height gives 5 px per metre. Here (max - min) * 4 / 4 cancels,
		// leaving the line one metre below max.
		canvas.drawLine(0, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) * 4 / 4 + 1), 
				this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) * 4 / 4 + 1), paint);
		// Lies a quarter metre above min, just above the bottom edge.
		canvas.drawLine(0, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - 0.25f), 
				this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - min - 0.25f), paint);
		// These three lines sit at min plus half, a quarter and three quarters of the range, using
		// integer division; in the example the half line is at 140 m, 200 px below topborder.
		canvas.drawLine(0, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) / 2), 
				this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) / 2), paint);
		canvas.drawLine(0, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) / 4), 
				this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) / 4), paint);
		canvas.drawLine(0, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) * 3 / 4), 
				this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) * 3 / 4), paint);
		paint.setPathEffect(null);
		paint.setStrokeWidth(5 * density);
		// Masts are thick vertical bars from ground level up by the antenna height: RX at x = 0,
		// TX at the right edge.
		canvas.drawLine(0, topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[0]), 
				0, topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[0] - rxHeight), paint);
		canvas.drawLine(this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[MapGSM.sample - 1]), 
				this.getWidth(), topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[MapGSM.sample - 1] - txHeight), paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextSize(12 * density);
		canvas.drawText(String.valueOf(max) + "m", 1, topborder + 10 * density, paint);
		canvas.drawText(String.valueOf(min) + "m", 1, this.getHeight() - 2, paint);
		// Labels use the same integer levels as the dotted lines and sit 4 dp lower, so the text
		// lines up with them.
		canvas.drawText(String.valueOf((max - min) / 2 + min) + "m", 1, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) / 2) + 4 * density, paint);
		canvas.drawText(String.valueOf((max - min) / 4 + min) + "m", 1, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) / 4) + 4 * density, paint);
		canvas.drawText(String.valueOf((max - min) * 3/ 4 + min) + "m", 1, topborder + (this.getHeight() - topborder) / (max - min) * (max - min - (max - min) * 3 / 4) + 4 * density, paint);
		paint.setColor(Color.LTGRAY);
		String chartTitle = "Terrain Profile";
		paint.getTextBounds(chartTitle, 0, chartTitle.length(), bounds);
		canvas.drawText("Terrain Profile", this.getWidth() / 2 - bounds.width() / 2, 13 * density, paint);
		canvas.drawText("RX:" + String.valueOf(rxHeight) + "m", 1, 13 * density, paint);
		chartTitle = "TX:" + String.valueOf(txHeight) + "m";
		// Text width is measured to right-align the TX height against the right edge.
		paint.getTextBounds(chartTitle, 0, chartTitle.length(), bounds);
		canvas.drawText(chartTitle, this.getWidth() - bounds.width() - 1, 13 * density, paint);
		chartTitle = MapGSM.cell_dist + "m";
		paint.getTextBounds(chartTitle, 0, chartTitle.length(), bounds);
		canvas.drawText(chartTitle, this.getWidth() / 2 - bounds.width() / 2, 26 * density, paint);
		chartTitle = MapGSM.cell_bear + "°";
		canvas.drawText(chartTitle, 1, 26 * density, paint);
		chartTitle = MapGSM.tx_bear + "°";
		paint.getTextBounds(chartTitle, 0, chartTitle.length(), bounds);
		canvas.drawText(chartTitle, this.getWidth() - bounds.width() - 1, 26 * density, paint);
		// The elevation angle is centred at three quarters of the width, with one decimal place.
		chartTitle = angleFormat.format(alpha) + "°";
		paint.getTextBounds(chartTitle, 0, chartTitle.length(), bounds);
		canvas.drawText(chartTitle, this.getWidth() * 3 / 4 - bounds.width() / 2, 26 * density, paint);
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(2 * density);
		for( int i = 0; i < MapGSM.arr.length - 1; i++) {
			// Multiplying by 1.0f keeps the sample spacing fractional; e.g. width 300 with 8
			// samples steps 42.86 px rather than 42.
			canvas.drawLine(i * (1.0f * this.getWidth() / (MapGSM.sample - 1)), topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[i]),
					(i + 1) * (1.0f * this.getWidth() / (MapGSM.sample - 1)), topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[i + 1]), paint);
		}
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3 * density);
		// The line of sight runs from the RX antenna top at x = 0 to the TX antenna top at the
		// right edge.
		canvas.drawLine(0 * (1.0f * this.getWidth() / (MapGSM.sample - 1)), topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[0] - rxHeight),
				(MapGSM.sample - 1) * (1.0f * this.getWidth() / (MapGSM.sample - 1)), topborder + (this.getHeight() - topborder) / (max - min) * (max - MapGSM.arr[MapGSM.sample - 1] - txHeight), paint);
    }
}
