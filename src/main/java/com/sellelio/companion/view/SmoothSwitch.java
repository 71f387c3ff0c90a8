/*
 * Replaces SwitchMaterial's drawing with a custom rounded track and round thumb whose position
 * runs from 0 (off) to 1 (on). setChecked animates position over 200 ms when the view is laid out
 * and attached, and otherwise snaps it. onDraw derives the colour and thumb offset from position.
 * jumpDrawablesToCurrentState and detachment cancel any running animation and snap to the checked
 * state.
 */
package com.sellelio.companion.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class SmoothSwitch extends SwitchMaterial {

    // Null while the superclass constructor runs, which may already call setChecked/onDraw.
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position;
    private ValueAnimator animation;

    public SmoothSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        position = isChecked() ? 1f : 0f;
        setMinWidth(dp(52));
        setMinHeight(dp(48));
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setChecked(boolean checked) {
        // Read before super.setChecked, which updates isChecked.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (paint == null || !changed) return;
        // Cancelling first lets a reversal start from the current position; unchecking at 0.4
        // animates from 0.4 to 0.
        if (animation != null) animation.cancel();
        float target = checked ? 1f : 0f;
        if (!isLaidOut() || !isAttachedToWindow()) {
            position = target;
            invalidate();
            return;
        }
        animation = ValueAnimator.ofFloat(position, target);
        animation.setDuration(200);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.addUpdateListener(value -> {
            position = (float) value.getAnimatedValue();
            invalidate();
        });
        animation.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the default thumb, track and text are not drawn.
        if (paint == null) return;
        float trackWidth = dp(44);
        float trackHeight = dp(26);
        float left = (getWidth() - trackWidth) / 2f;
        float top = (getHeight() - trackHeight) / 2f;
        paint.setColor(ColorUtils.blendARGB(
                Color.rgb(205, 208, 216), Color.rgb(37, 99, 235), position));
        // This is applied after setColor, which resets alpha, so a disabled track is translucent;
        // the later white setColor makes the thumb opaque again.
        paint.setAlpha(isEnabled() ? 255 : 120);
        float radius = trackHeight / 2f;
        canvas.drawRoundRect(
                left, top, left + trackWidth, top + trackHeight,
                radius, radius, paint);
        // In right-to-left layouts the thumb runs the other way.
        float movement = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? 1f - position : position;
        paint.setColor(Color.WHITE);
        // The thumb centre moves from 13dp to 31dp inside the 44dp track, leaving 3dp on either
        // side of its 10dp radius at both ends.
        canvas.drawCircle(left + dp(13) + dp(18) * movement,
                top + radius, dp(10), paint);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (animation != null) animation.cancel();
        position = isChecked() ? 1f : 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animation != null) animation.cancel();
        // Resets position so a reattached view shows the final state, not a half-finished one.
        position = isChecked() ? 1f : 0f;
        super.onDetachedFromWindow();
    }
}
