/*
 * Draws the drawable through its own Matrix. fitImage resets that matrix to a centred fit whenever
 * the drawable or the view size changes, and zoom records the scale applied on top of that fit,
 * held between MIN_ZOOM and maxZoom. Every touch goes to a ScaleGestureDetector, whose pinch
 * scales about the focus point. A single finger pans only while zoomed in and while no pinch is
 * running. After each scale or pan, keepInView shifts the matrix back into place, and onTouchEvent
 * applies it and tells the parent whether it may intercept.
 */
package abs.ra.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its image fitted and centred, and lets the user zoom it with a pinch (up to the maximum
 * zoom) and pan it with a finger while zoomed in.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_ZOOM = 1f;

    /**
     * Changed in place by fitting, pinching and panning, then handed to setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Previous pointer position; each pan step is the difference from it.
     */
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    private float zoom = MIN_ZOOM;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, setImageMatrix would not affect drawing.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom, then scales by the ratio. At zoom 2.8 a pinch factor of 1.2
                // gives 3.36, clamped to 3, so the matrix scales by 3 / 2.8 and stops exactly at
                // the maximum.
                float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // During construction the view has no width yet, so fitImage returns before using the
        // matrix, and onSizeChanged fits the image later.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // A drawable without an intrinsic size, such as a plain colour, reports -1 and is left as
        // it is.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Example: a 2000 by 2000 image in a 1000 by 500 view gets scale 0.25, so it becomes 500
        // by 500 and is shifted 250 right and 0 down.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - scale * dw) / 2f, (getHeight() - scale * dh) / 2f);
        zoom = MIN_ZOOM;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the pan with the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinch frames also arrive as moves; the isInProgress check keeps them from
                // panning.
                if (dragging && !scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                }
                // Updated on every move, even when not panning, so the first pan after a pinch
                // does not jump.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // While zoomed in, the pan belongs to this view, not to a swiping parent such as a ViewPager.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM || event.getPointerCount() > 1);
        }
        setImageMatrix(matrix);
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Centres the image along an axis where it is smaller than the view, otherwise closes any gap at the edges. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        // Mapping the drawable's bounds through the matrix gives the image's on-screen rectangle.
        // Both callers run only after onTouchEvent has found a drawable.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
    }

    private static float correction(float start, float end, float viewSize) {
        // Example: an image 400 wide in a 1000 view with its left edge at 100 moves by 200, to
        // span 300 to 700.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        // Example: an image spanning 50 to 2050 in a 1000 view moves left by 50.
        if (start > 0) {
            return -start;
        }
        // Example: an image spanning -1500 to 500 in a 1000 view moves right by 500 so that it
        // ends at the edge.
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }
}
