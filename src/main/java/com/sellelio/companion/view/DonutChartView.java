/*
 * Draws a ring split into up to three arcs whose angular shares follow the stored, used and error
 * counts passed to setData. onSizeChanged sizes the stroke and fits a centred square bounding box
 * to the view. onDraw lays the arcs clockwise from twelve o'clock and trims each one so a gap
 * shows between neighbours. When all counts are zero it draws one grey circle instead.
 */
package com.sellelio.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Donut chart of three counts, each drawn as its own arc with a small gap between arcs.
 * - paintStored  (#2563EB) — stored count
 * - paintUsed    (#08B6E6) — used count
 * - paintError   (#FF624B) — error count
 * - paintEmpty   (#E2E8F0) — shown when all counts are zero
 */
public class DonutChartView extends View {

    private final Paint paintStored = new Paint(Paint.ANTI_ALIAS_FLAG); // blue
    private final Paint paintUsed   = new Paint(Paint.ANTI_ALIAS_FLAG); // cyan
    private final Paint paintError  = new Paint(Paint.ANTI_ALIAS_FLAG); // red
    private final Paint paintEmpty  = new Paint(Paint.ANTI_ALIAS_FLAG); // grey

    /**
     * Bounding box of the ring, filled in onSizeChanged; until the view has been sized it stays
     * empty.
     */
    private final RectF rectF = new RectF();
    private float strokeWidth = 24f;

    private int storedCount = 0;
    private int usedCount   = 0;
    private int errorCount  = 0;

    public DonutChartView(Context context) {
        super(context);
        init();
    }

    public DonutChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DonutChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * BUTT caps end each arc exactly at its angle; round or square caps would reach past it by
     * half the stroke and close the gaps.
     */
    private void init() {
        paintStored.setStyle(Paint.Style.STROKE);
        paintStored.setColor(Color.parseColor("#2563EB"));
        paintStored.setStrokeCap(Paint.Cap.BUTT);

        paintUsed.setStyle(Paint.Style.STROKE);
        paintUsed.setColor(Color.parseColor("#08B6E6"));
        paintUsed.setStrokeCap(Paint.Cap.BUTT);

        paintError.setStyle(Paint.Style.STROKE);
        paintError.setColor(Color.parseColor("#FF624B"));
        paintError.setStrokeCap(Paint.Cap.BUTT);

        paintEmpty.setStyle(Paint.Style.STROKE);
        paintEmpty.setColor(Color.parseColor("#E2E8F0"));  // light grey
        paintEmpty.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Negative counts are treated as zero.
     *
     * @param stored  stored count → blue
     * @param used    used count   → cyan
     * @param error   error count  → red
     */
    public void setData(int stored, int used, int error) {
        // Clamping keeps every sweep non-negative; invalidate schedules onDraw with the new
        // values.
        this.storedCount = Math.max(0, stored);
        this.usedCount   = Math.max(0, used);
        this.errorCount  = Math.max(0, error);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The stroke is 7.5% of the shorter side and is applied to all four paints.
        strokeWidth = Math.min(w, h) * 0.075f;
        paintStored.setStrokeWidth(strokeWidth);
        paintUsed.setStrokeWidth(strokeWidth);
        paintError.setStrokeWidth(strokeWidth);
        paintEmpty.setStrokeWidth(strokeWidth);

        // The inset of half the stroke keeps the stroke's outer edge inside the box, with 8 px of
        // extra margin. Example: a 200x300 view gives stroke 15, padding 15.5 and a box from
        // (15.5, 65.5) to (184.5, 234.5), centred vertically.
        float padding = (strokeWidth / 2f) + 8f;
        float dim     = Math.min(w, h);
        float left    = (w - dim) / 2f + padding;
        float top     = (h - dim) / 2f + padding;
        float right   = left + dim - (padding * 2f);
        float bottom  = top  + dim - (padding * 2f);
        rectF.set(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int total = storedCount + usedCount + errorCount;
        if (total == 0) {
            canvas.drawArc(rectF, 0f, 360f, false, paintEmpty);
            return;
        }

        // Each arc starts half the gap after its share begins and is a full gap shorter, leaving 6
        // degrees between arcs. Example: counts 2, 1, 1 give shares 180, 90, 90; blue draws from
        // -87 sweeping 174, cyan from 93 sweeping 84, red from 183 sweeping 84.
        float gapAngle = 6f;
        float storedSweep = (storedCount / (float) total) * 360f;
        float usedSweep   = (usedCount   / (float) total) * 360f;
        float errorSweep  = (errorCount  / (float) total) * 360f;

        // -90 degrees is twelve o'clock, and Canvas angles grow clockwise.
        float startAngle = -90f;

        if (storedCount > 0) {
            // A share under 7 degrees still draws as a 1 degree sliver instead of vanishing or
            // getting a negative sweep.
            float sweep = Math.max(1f, storedSweep - gapAngle);
            canvas.drawArc(rectF, startAngle + gapAngle / 2f, sweep, false, paintStored);
            // startAngle advances by the untrimmed share, so the next arc begins where this share
            // ends, not where its trimmed arc ends.
            startAngle += storedSweep;
        }

        if (usedCount > 0) {
            float sweep = Math.max(1f, usedSweep - gapAngle);
            canvas.drawArc(rectF, startAngle + gapAngle / 2f, sweep, false, paintUsed);
            startAngle += usedSweep;
        }

        if (errorCount > 0) {
            float sweep = Math.max(1f, errorSweep - gapAngle);
            canvas.drawArc(rectF, startAngle + gapAngle / 2f, sweep, false, paintError);
        }
    }
}
