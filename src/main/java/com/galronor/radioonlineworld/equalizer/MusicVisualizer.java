/*
 * Draws four bars of random heights and, while visible, schedules its next redraw, so the bars
 * keep jumping.
 */
package com.galronor.radioonlineworld.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Bars that move while the view is shown, in the colour given to setColor.
 */
public class MusicVisualizer extends View {
    private final Paint paint = new Paint();
    private final Random random = new Random();

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Splits the width into 7 slots; the bars fill slots 0, 2, 4 and 6, with gaps between
        // them.
        float barWidth = getWidth() / 7f;
        for (int i = 0; i < 4; i++) {
            // Each top falls between 10% and 90% of the height.
            float top = getHeight() * (0.1f + 0.8f * random.nextFloat());
            canvas.drawRect(i * 2 * barWidth, top, (i * 2 + 1) * barWidth, getHeight(), paint);
        }
        // Redraws every 150 ms only while visible, so the loop stops once the view is hidden.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(150);
        }
    }
}
