/*
 * Shrinks the text one pixel at a time until its StaticLayout fits the padded view area and any
 * max-lines limit, never going below 8sp. Each setTextSize call and each text change first
 * restores the largest size and flags a refit, and onSizeChanged flags one when the size differs.
 * onLayout then runs fitText with the new bounds. Trial sizes are measured on a copy of the paint,
 * and only the final size goes through super.setTextSize, which leaves the stored maximum
 * untouched.
 */
package abs.ra.customviews;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shrinks its text size (down to {@link #MIN_TEXT_SIZE_SP}) until the text fits the view's bounds.
 * The size set in the layout or by setTextSize is the largest size used.
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Converted to pixels in fitText with the display metrics, so the floor follows the user's
     * font scale.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read after super has applied the XML size. Until then maxTextSize is 0, which is how
        // onTextChanged tells construction apart.
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Stored in pixels whatever the unit: setTextSize(COMPLEX_UNIT_SP, 20) at a scaled density
        // of 2 stores 40.
        maxTextSize = getTextSize();
        needsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from TextView's constructor too, before maxTextSize is known.
        if (maxTextSize > 0) {
            needsResize = true;
            // Going back to the largest size lets a shorter text grow again; calling super skips
            // the override, which would reset maxTextSize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            fitText(right - left, bottom - top);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void fitText(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Returns without clearing needsResize, so the next layout tries again once there is space
        // and text.
        if (availableWidth <= 0 || availableHeight <= 0 || text == null || text.length() == 0) {
            return;
        }
        needsResize = false;
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // A copy, so trial sizes never touch the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Example: with a maximum of 40px and a minimum of 16px it tries 40, 39, 38 and so on, and
        // stops at the first size that fits, or at 16 even if that still overflows.
        while (size > minTextSize && !fits(text, paint, size, availableWidth, availableHeight)) {
            size = Math.max(minTextSize, size - 1f);
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        int maxLines = getMaxLines();
        // getMaxLines gives -1 when no limit is set, hence the maxLines < 0 test.
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
