/*
 * Draws a dial with a pointer and a label, and converts touch angles into a step from 0 to 19.
 * setProgress clamps the step and redraws. onDraw maps the step to a pointer angle. onTouchEvent
 * maps a touch back to a step and calls the listener only when the step changes.
 */
package com.galronor.radioonlineworld.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A knob with a label: dragging around its centre turns it through the steps 0..19, and each
 * change is reported to the listener.
 */
public class AnalogController extends View {
    /**
     * Highest step. Both the drawing and the touch mapping divide by it, giving 20 steps over 270
     * degrees.
     */
    private static final int MAX = 19;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label = "";
    private int progress;
    private OnProgressChangedListener listener;

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }

    public AnalogController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.7f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        // The knob turns through 270 degrees, from the lower left (0) to the lower right (19).
        double angle = Math.toRadians(135 + 270.0 * progress / MAX);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(radius / 6);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 2);
        // The label's baseline sits one descent above the bottom edge, so the lowest parts of its
        // glyphs stay inside the view.
        canvas.drawText(label, cx, getHeight() - paint.descent(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double degrees = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // Angles are counted clockwise from the 135-degree start, and +720 keeps the remainder
        // positive. For a touch straight above the centre, atan2 gives -90, so (-90 - 135 + 720) %
        // 360 = 135 and the step is round(9.5) = 10.
        double fromStart = (degrees - 135 + 720) % 360;
        // Values above 270 fall in the gap at the bottom between the two ends; straight below
        // gives 315. Such touches are consumed but leave the step unchanged.
        if (fromStart > 270) {
            return true;
        }
        int value = (int) Math.round(fromStart * MAX / 270);
        if (value != progress) {
            setProgress(value);
            if (listener != null) listener.onProgressChanged(progress);
        }
        return true;
    }
}
