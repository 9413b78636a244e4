/*
 * Draws a full background circle and a foreground arc swept clockwise from twelve o'clock, 3.6
 * degrees per progress point. The constructor reads colours and stroke widths from the cpb_*
 * attributes and falls back to app resources. setProgress clamps and redraws;
 * setProgressWithAnimation feeds setProgress from a ValueAnimator after cancelling any earlier
 * one, and detaching from the window cancels it too. onMeasure makes the view square and sets the
 * oval that both draw calls share.
 */
package abs.ra.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import abs.ra.R;

/**
 * Round progress indicator: a background circle with an arc on top showing the progress, from 0 to 100, clockwise
 * from the top. Styled with the cpb_* attributes.
 */
public class CircularProgressBar extends View {
    /**
     * In milliseconds.
     */
    private static final long ANIMATION_DURATION = 1500;

    /**
     * setProgress clamps this to 0..100, while the constructor stores cpb_progress as read.
     */
    private float progress;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    /**
     * Kept so that a new animation or detaching can cancel the running one.
     */
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Recycled in the finally block even when reading an attribute throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, 0, 0);
        try {
            progress = a.getFloat(R.styleable.CircularProgressBar_cpb_progress, 0f);
            foregroundPaint.setStrokeWidth(a.getDimension(R.styleable.CircularProgressBar_cpb_progressbar_width,
                    getResources().getDimension(R.dimen.default_stroke_width)));
            backgroundPaint.setStrokeWidth(a.getDimension(R.styleable.CircularProgressBar_cpb_background_progressbar_width,
                    getResources().getDimension(R.dimen.default_background_stroke_width)));
            foregroundPaint.setColor(a.getColor(R.styleable.CircularProgressBar_cpb_progressbar_color,
                    ContextCompat.getColor(context, R.color.colorPrimary)));
            backgroundPaint.setColor(a.getColor(R.styleable.CircularProgressBar_cpb_background_progressbar_color,
                    ContextCompat.getColor(context, R.color.listDividerColor)));
        } finally {
            a.recycle();
        }
        backgroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        // Round caps on the arc only; the background is a closed circle and needs none.
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Example: 120 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    /** Moves the arc from the current progress to the given one (0 to 100). */
    public void setProgressWithAnimation(float progress) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts at the shown progress. The target is not clamped here, but every frame passes
        // through setProgress, so an animation to 150 holds at 100 once it passes that value.
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> setProgress((float) animation.getAnimatedValue()));
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Example: 300 by 200 available gives a 200 by 200 view.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
        // Strokes are centred on the oval's edge, so insetting by half the wider one keeps both
        // inside the view: strokes of 10 and 4 on a 200 view give an oval from 5 to 195.
        float inset = Math.max(foregroundPaint.getStrokeWidth(), backgroundPaint.getStrokeWidth()) / 2f;
        rectF.set(inset, inset, size - inset, size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(rectF, backgroundPaint);
        // Example: progress 25 sweeps 90 degrees, from the top to three o'clock.
        canvas.drawArc(rectF, -90f, 360f * progress / 100f, false, foregroundPaint);
    }
}
