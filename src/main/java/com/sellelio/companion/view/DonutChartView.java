/*
 * Draws a ring split into up to three arcs whose angular shares follow the sent, pending and failed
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
 * - paintSent    (#2563EB) — sent count
 * - paintPending (#08B6E6) — pending count
 * - paintFailed  (#FF624B) — failed count
 * - paintEmpty   (#E2E8F0) — shown when all counts are zero
 */
public class DonutChartView extends View {

    private final Paint paintSent    = new Paint(Paint.ANTI_ALIAS_FLAG); // blue
    private final Paint paintPending = new Paint(Paint.ANTI_ALIAS_FLAG); // cyan
    private final Paint paintFailed  = new Paint(Paint.ANTI_ALIAS_FLAG); // red
    private final Paint paintEmpty   = new Paint(Paint.ANTI_ALIAS_FLAG); // grey

    /**
     * Bounding box of the ring, filled in onSizeChanged; until the view has been sized it stays
     * empty.
     */
    private final RectF rectF = new RectF();
    private float strokeWidth = 24f;

    private int sentCount    = 0;
    private int pendingCount = 0;
    private int failedCount  = 0;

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
        paintSent.setStyle(Paint.Style.STROKE);
        paintSent.setColor(Color.parseColor("#2563EB"));
        paintSent.setStrokeCap(Paint.Cap.BUTT);

        paintPending.setStyle(Paint.Style.STROKE);
        paintPending.setColor(Color.parseColor("#08B6E6"));
        paintPending.setStrokeCap(Paint.Cap.BUTT);

        paintFailed.setStyle(Paint.Style.STROKE);
        paintFailed.setColor(Color.parseColor("#FF624B"));
        paintFailed.setStrokeCap(Paint.Cap.BUTT);

        paintEmpty.setStyle(Paint.Style.STROKE);
        paintEmpty.setColor(Color.parseColor("#E2E8F0"));  // light grey
        paintEmpty.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Negative counts are treated as zero.
     *
     * @param sent     sent count    → blue
     * @param pending  pending count → cyan
     * @param failed   failed count  → red
     */
    public void setData(int sent, int pending, int failed) {
        // Clamping keeps every sweep non-negative; invalidate schedules onDraw with the new
        // values.
        this.sentCount    = Math.max(0, sent);
        this.pendingCount = Math.max(0, pending);
        this.failedCount  = Math.max(0, failed);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The stroke is 7.5% of the shorter side and is applied to all four paints.
        strokeWidth = Math.min(w, h) * 0.075f;
        paintSent.setStrokeWidth(strokeWidth);
        paintPending.setStrokeWidth(strokeWidth);
        paintFailed.setStrokeWidth(strokeWidth);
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

        int total = sentCount + pendingCount + failedCount;
        if (total == 0) {
            canvas.drawArc(rectF, 0f, 360f, false, paintEmpty);
            return;
        }

        // Each arc starts half the gap after its share begins and is a full gap shorter, leaving 6
        // degrees between arcs. Example: counts 2, 1, 1 give shares 180, 90, 90; blue draws from
        // -87 sweeping 174, cyan from 93 sweeping 84, red from 183 sweeping 84.
        float gapAngle = 6f;
        float sentSweep    = (sentCount    / (float) total) * 360f;
        float pendingSweep = (pendingCount / (float) total) * 360f;
        float failedSweep  = (failedCount  / (float) total) * 360f;

        // -90 degrees is twelve o'clock, and Canvas angles grow clockwise.
        float startAngle = -90f;

        if (sentCount > 0) {
            // A share under 7 degrees still draws as a 1 degree sliver instead of vanishing or
            // getting a negative sweep.
            float sweep = Math.max(1f, sentSweep - gapAngle);
            canvas.drawArc(rectF, startAngle + gapAngle / 2f, sweep, false, paintSent);
            // startAngle advances by the untrimmed share, so the next arc begins where this share
            // ends, not where its trimmed arc ends.
            startAngle += sentSweep;
        }

        if (pendingCount > 0) {
            float sweep = Math.max(1f, pendingSweep - gapAngle);
            canvas.drawArc(rectF, startAngle + gapAngle / 2f, sweep, false, paintPending);
            startAngle += pendingSweep;
        }

        if (failedCount > 0) {
            float sweep = Math.max(1f, failedSweep - gapAngle);
            canvas.drawArc(rectF, startAngle + gapAngle / 2f, sweep, false, paintFailed);
        }
    }
}
