package abs.ra.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new position while drag is allowed. The row to move is
 * picked with startMoveById; while the finger moves, a floating copy of the row follows it and the
 * HoverOperation swaps the row with the neighbour it crosses.
 */
public class DynamicRecyclingView extends ListView {

    private static final int SCROLL_STEP = 20;
    private static final int MOVE_DURATION = 150;

    private HoverOperation mHoverOperation;
    private boolean dragAllowed;
    private boolean cellIsMobile;
    private long mobileItemId = INVALID_ROW_ID;
    private BitmapDrawable hoverCell;
    private Rect hoverCellOriginalBounds;
    private int downY = -1;
    private int lastEventY = -1;

    public DynamicRecyclingView(Context context) {
        super(context);
    }

    public DynamicRecyclingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicRecyclingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HoverOperation getmHoverOperation() {
        return mHoverOperation;
    }

    public void setHoverOperation(HoverOperation hoverOperation) {
        this.mHoverOperation = hoverOperation;
    }

    public boolean isDragAllowed() {
        return dragAllowed;
    }

    public void setDragAllowed(boolean dragAllowed) {
        this.dragAllowed = dragAllowed;
        if (!dragAllowed) {
            endMove();
        }
    }

    /**
     * Starts dragging the row with the given adapter id (called from a long press).
     */
    public void startMoveById(long id) {
        View view = getViewForId(id);
        if (!dragAllowed || view == null || mHoverOperation == null) {
            return;
        }
        mobileItemId = id;
        hoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverCell.setBounds(hoverCellOriginalBounds);
        if (downY < 0) {
            downY = lastEventY;
        }
        cellIsMobile = true;
        view.setVisibility(INVISIBLE);
        invalidate();
    }

    /**
     * Animates the row at newPos, which the dragged row at oldPos is about to take the place of,
     * from where it is now to where it ends up after the swap.
     */
    public void animatePositionMove(int newPos, int oldPos) {
        ListAdapter adapter = getAdapter();
        View switchView = getChildAt(newPos - getFirstVisiblePosition());
        if (adapter == null || switchView == null || oldPos == newPos) {
            return;
        }
        final long switchId = adapter.getItemId(newPos);
        final int switchViewStartTop = switchView.getTop();
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                updateRowsVisibility();
                View moved = getViewForId(switchId);
                if (moved != null) {
                    moved.setTranslationY(switchViewStartTop - moved.getTop());
                    moved.animate().translationY(0).setDuration(MOVE_DURATION).start();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
                lastEventY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                lastEventY = (int) event.getY();
                if (cellIsMobile) {
                    Rect bounds = new Rect(hoverCellOriginalBounds);
                    bounds.offset(0, lastEventY - downY);
                    hoverCell.setBounds(bounds);
                    invalidate();
                    handleCellSwitch(bounds);
                    handleScroll(bounds);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (cellIsMobile) {
                    endMove();
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }

    private void handleCellSwitch(Rect bounds) {
        int position = getPositionForId(mobileItemId);
        if (position == INVALID_POSITION) {
            return;
        }
        View above = getChildAt(position - 1 - getFirstVisiblePosition());
        View below = getChildAt(position + 1 - getFirstVisiblePosition());
        int center = bounds.centerY();
        if (below != null && position + 1 < getCount() && center > below.getTop() + below.getHeight() / 2) {
            mHoverOperation.hoverPosition(this, position, position + 1);
        } else if (above != null && position > 0 && center < above.getTop() + above.getHeight() / 2) {
            mHoverOperation.hoverPosition(this, position, position - 1);
        }
    }

    private void handleScroll(Rect bounds) {
        if (bounds.top <= 0 && canScrollVertically(-1)) {
            smoothScrollBy(-SCROLL_STEP, 0);
        } else if (bounds.bottom >= getHeight() && canScrollVertically(1)) {
            smoothScrollBy(SCROLL_STEP, 0);
        }
    }

    private void endMove() {
        cellIsMobile = false;
        mobileItemId = INVALID_ROW_ID;
        hoverCell = null;
        updateRowsVisibility();
        invalidate();
    }

    private void updateRowsVisibility() {
        ListAdapter adapter = getAdapter();
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            boolean mobile = cellIsMobile && adapter != null && position < adapter.getCount()
                    && adapter.getItemId(position) == mobileItemId;
            getChildAt(i).setVisibility(mobile ? INVISIBLE : VISIBLE);
        }
    }

    private int getPositionForId(long id) {
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == id) {
                    return i;
                }
            }
        }
        return INVALID_POSITION;
    }

    private View getViewForId(long id) {
        int position = getPositionForId(id);
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }
}
