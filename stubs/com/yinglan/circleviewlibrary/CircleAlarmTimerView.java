// Stand-in for CircleViewLibrary's CircleAlarmTimerView: a plain view drawing the start-to-end arc, since the library is not available.
package com.yinglan.circleviewlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleAlarmTimerView extends View {

    public interface OnTimeChangedListener {
        void start(String starting);

        void end(String ending);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int startMinutes;
    private int endMinutes;
    private OnTimeChangedListener listener;

    public CircleAlarmTimerView(Context context) {
        this(context, null);
    }

    public CircleAlarmTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStartHourMinute(int hour, int minute) {
        startMinutes = hour * 60 + minute;
        invalidate();
    }

    public void setEndHourMinute(int hour, int minute) {
        endMinutes = hour * 60 + minute;
        invalidate();
    }

    /**
     * The listener is stored but never called in this stub, unlike the library's view, which
     * reports the start and end times as the user drags them.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 20f);
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        // 24-hour dial with midnight at the top; the arc runs clockwise from start to end.
        int span = ((endMinutes - startMinutes) % 1440 + 1440) % 1440;
        paint.setColor(Color.rgb(255, 152, 0));
        canvas.drawArc(oval, startMinutes * 360f / 1440f - 90f, span * 360f / 1440f, false, paint);
    }
}
