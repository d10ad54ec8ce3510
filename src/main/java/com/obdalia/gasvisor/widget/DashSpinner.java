/*
 * Draws a round indicator in one of four states held in a single int field. In the progress state
 * it draws a faint dashed ring under a white arc that grows clockwise from the top. The three
 * final states draw a solid coloured ring with a mark inside. setProgress always returns the view
 * to the progress state; the show methods switch to a final state and leave progress untouched;
 * resetValues sets it to zero. Each change calls invalidate, so onDraw repaints from the fields
 * alone.
 */
package com.obdalia.gasvisor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download indicator: a dashed ring filled by a progress arc, or a ring with a mark for the
 * final state (success tick, failure cross, alert exclamation).
 */
public class DashSpinner extends View {

    private static final int STATE_PROGRESS = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_FAILURE = 2;
    private static final int STATE_ALERT = 3;

    private static final int COLOR_SUCCESS = Color.rgb(76, 175, 80);
    private static final int COLOR_FAILURE = Color.rgb(244, 67, 54);
    private static final int COLOR_ALERT = Color.rgb(255, 152, 0);

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int state = STATE_PROGRESS;
    private float progress = 0;

    public DashSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke of 4 dp in pixels, for example 12 px at density 3. The dash pattern below then
        // draws 36 px and skips 24 px.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        // Translucent white, alpha 120 of 255, so the white arc drawn over it stands out.
        ringPaint.setColor(Color.argb(120, 255, 255, 255));
        ringPaint.setPathEffect(new DashPathEffect(new float[]{3 * stroke, 2 * stroke}, 0));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * progress runs from 0 to 1; values outside are clamped.
     */
    public void setProgress(float progress) {
        // Clamped so the sweep in onDraw stays between 0 and 360 degrees; for example, 1.4 becomes
        // 1 and -0.2 becomes 0.
        this.progress = Math.max(0, Math.min(1, progress));
        state = STATE_PROGRESS;
        invalidate();
    }

    public void showSuccess() {
        setState(STATE_SUCCESS);
    }

    public void showFailure() {
        setState(STATE_FAILURE);
    }

    public void showAlert() {
        setState(STATE_ALERT);
    }

    public void resetValues() {
        progress = 0;
        setState(STATE_PROGRESS);
    }

    private void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by its width keeps it from being
        // cut off at the view's bounds.
        float inset = arcPaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float size = Math.min(bounds.width(), bounds.height());
        // Shrinks the longer side to centre a square: a 200 by 120 box is inset 40 on the left and
        // right, leaving 120 by 120.
        bounds.inset((bounds.width() - size) / 2, (bounds.height() - size) / 2);
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // The mark's half-size is a quarter of the diameter, so each mark spans half the circle's
        // width.
        float r = size / 4;

        if (state == STATE_PROGRESS) {
            canvas.drawOval(bounds, ringPaint);
            arcPaint.setColor(Color.WHITE);
            // -90 starts at twelve o'clock; progress 0.25 sweeps 90 degrees, to three o'clock.
            canvas.drawArc(bounds, -90, 360 * progress, false, arcPaint);
            return;
        }

        // Any state other than success or failure takes the alert colour, just as the switch below
        // falls through to the exclamation mark.
        arcPaint.setColor(state == STATE_SUCCESS ? COLOR_SUCCESS : state == STATE_FAILURE ? COLOR_FAILURE : COLOR_ALERT);
        canvas.drawOval(bounds, arcPaint);
        switch (state) {
            case STATE_SUCCESS:
                // The tick is drawn in two strokes that meet at a point left of and below the
                // centre.
                canvas.drawLine(cx - r, cy, cx - r / 3, cy + r * 2 / 3, arcPaint);
                canvas.drawLine(cx - r / 3, cy + r * 2 / 3, cx + r, cy - r * 2 / 3, arcPaint);
                break;
            case STATE_FAILURE:
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, arcPaint);
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, arcPaint);
                break;
            default:
                // The exclamation bar runs from r above the centre to a third of r below it; the
                // dot sits at r below the centre and is rounded by the round cap.
                canvas.drawLine(cx, cy - r, cx, cy + r / 3, arcPaint);
                canvas.drawPoint(cx, cy + r, arcPaint);
                break;
        }
    }
}
