/*
 * A text view that turns touches into tap callbacks and can draw a solid underline bar along its
 * bottom edge. Every touch goes through a GestureDetector. A confirmed single tap is reported as
 * onTap(true), while a double tap or a long press first starts a background colour fade and then
 * reports onTap(false). The underline uses the size recorded in onSizeChanged and is drawn after
 * the text in onDraw.
 */
package com.evrolia.intowords.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrolia.intowords.R;
import com.evrolia.intowords.util.Utility;

public class SuggestionText extends TextView {
    /**
     * Length of the background fade, in milliseconds.
     */
    private static final long FADE_TIME = 2500L;

    private GestureDetector mGestureDetector;
    private OnTapListener mTapListener;
    private boolean mUnderlineEnabled = false;
    private int mViewHeight;
    private int mViewWidth;
    private float mUnderlineHeight;
    private Paint mUnderlinePaint;

    public SuggestionText(Context context) {
        super(context);
        init(context);
    }

    public SuggestionText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuggestionText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());

        mUnderlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnderlinePaint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        // The underline is 4 dp thick, converted to pixels so it keeps the same physical height
        // across screen densities.
        mUnderlineHeight = Utility.dpToPixels(getContext(), 4);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's answer replaces TextView's own touch handling, so the view consumes a
        // gesture only when the listener reports it as handled.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Returns whether a listener was set to receive the tap; with none set, the tap is dropped.
     */
    private boolean notifyTapListener(boolean isSingleTap) {
        if (mTapListener != null) {
            mTapListener.onTap(isSingleTap);
            return true;
        } else {
            return false;
        }
    }

    private void animateClick() {
        int colorFrom = ContextCompat.getColor(getContext(), R.color.dark_blue);
        int colorTo = ContextCompat.getColor(getContext(), R.color.light_blue);

        // Fades the background from dark blue to light blue, and the view keeps the final light
        // blue after the animation ends.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(FADE_TIME);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    public void setOnTapListener(OnTapListener listener) {
        this.mTapListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
    }

    public void setUnderlineEnabled(boolean doEnable) {
        mUnderlineEnabled = doEnable;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mUnderlineEnabled) {
            float startX = 0;
            // The bar spans the full width and the bottom mUnderlineHeight pixels. For example, a
            // 100 by 40 view with a 10 px bar fills the rectangle from (0, 30) to (100, 40).
            float startY = mViewHeight - mUnderlineHeight;
            float endX = mViewWidth;
            float endY = mViewHeight;
            canvas.drawRect(startX, startY, endX, endY, mUnderlinePaint);
        }
    }

    public interface OnTapListener {
        void onTap(boolean isSingleTap);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            animateClick();
            notifyTapListener(false);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            animateClick();
            notifyTapListener(false);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            notifyTapListener(true);

            return true;
        }


    }

}
