/*
 * RelativeLayout that paints a vertical linear gradient, from a start colour at the top to a stop
 * colour at the bottom, over its full bounds. The colours are fixed to the two defaults. The paint
 * and shader are built once, on the first draw, using the height at that moment.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout view with a vertical linear gradient filling the view's
 * bounds
 */
public class GradientRelativeLayout extends RelativeLayout {
    private static final int DEFAULT_START_COLOR = 0xFF2573BE;
    private static final int DEFAULT_STOP_COLOR = 0xFF00264B;

    /**
     * Index 0 is the top colour and index 1 the bottom colour.
     */
    private int[] mColors = new int[2];
    private Paint mPaint;

    public GradientRelativeLayout(Context context) {
        super(context);

        mColors[0] = DEFAULT_START_COLOR;
        mColors[1] = DEFAULT_STOP_COLOR;

        // Layouts skip onDraw unless drawing is explicitly enabled
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built only once, so the gradient keeps the height measured at the first draw even if the
        // view is resized later.
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);

            mPaint.setAntiAlias(false);
            mPaint.setFilterBitmap(false);
            mPaint.setDither(false);

            // Null positions spread the two colours evenly, and CLAMP holds the end colours beyond
            // the gradient's span.
            Shader shader = new LinearGradient(0f, 0f, 0f, getHeight(), mColors, null, Shader.TileMode.CLAMP);
            mPaint.setShader(shader);
        }

        // Drawn in onDraw, so child views, which are drawn afterwards in dispatchDraw, appear on
        // top of the gradient.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
}
