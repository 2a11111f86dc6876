/*
 * Colours, the corner radius of 8 and the 2-pixel border are fixed; attrs only reach LinearLayout.
 */
package com.shishir.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the TransparentPanel library view: a LinearLayout that draws a translucent dark
 * rounded panel with a light border behind its children.
 */
public class TransparentPanel extends LinearLayout {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setARGB(200, 40, 40, 40);
        border.setARGB(255, 200, 200, 200);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF panel = new RectF(1, 1, getWidth() - 1, getHeight() - 1);
        canvas.drawRoundRect(panel, 8, 8, fill);
        canvas.drawRoundRect(panel, 8, 8, border);
        super.dispatchDraw(canvas);
    }
}
