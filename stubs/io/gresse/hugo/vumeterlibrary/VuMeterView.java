// Stand-in for the VuMeterView widget (not served as a jar): a row of bars that jump while it runs.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

public class VuMeterView extends View {
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private float[] levels = new float[3];
    private boolean running;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bars are always white and no XML attributes are read here; the library takes bar colour,
        // count and spacing from its own attributes.
        paint.setColor(Color.WHITE);
    }

    public void setBlockNumber(int blocks) {
        if (blocks != levels.length) {
            levels = new float[blocks];
            invalidate();
        }
    }

    /** Without animation the bars jump straight to their heights. */
    public void resume(boolean animate) {
        running = true;
        for (int i = 0; !animate && i < levels.length; i++) {
            levels[i] = random.nextFloat();
        }
        invalidate();
    }

    /** With animation the bars sink, without it they drop at once. */
    public void stop(boolean animate) {
        running = false;
        if (!animate) {
            Arrays.fill(levels, 0f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / levels.length;
        boolean moving = running;
        for (int i = 0; i < levels.length; i++) {
            levels[i] += ((running ? random.nextFloat() : 0f) - levels[i]) / 3;
            moving |= levels[i] > 0.01f;
            canvas.drawRect(i * width + width / 8, getHeight() * (1 - levels[i]), (i + 1) * width - width / 8,
                    getHeight(), paint);
        }
        if (moving) {
            postInvalidateOnAnimation();
        }
    }
}
