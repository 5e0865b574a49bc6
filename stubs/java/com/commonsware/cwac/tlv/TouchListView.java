// Stand-in for the CWAC TouchListView widget: a ListView whose rows are dragged by their grabber view to a new place.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalteren.lib.R;

/**
 * Pressing a row's grabber (the view whose id is the grabber attribute) picks the row up; it
 * follows the finger, drawn over dragndrop_background, while the row under the finger opens to
 * expanded_height. On release DropListener.drop(from, to) is called with the two positions.
 */
public class TouchListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * This stub offers no way to set a RemoveListener and never calls one, unlike the CWAC widget,
     * which removes rows through its remove modes.
     */
    public interface RemoveListener {
        void remove(int which);
    }

    private final int mNormalHeight;
    private final int mExpandedHeight;
    private final int mGrabberId;
    private final int mDragBackground;
    private DropListener mDropListener;

    private int mFrom = INVALID_POSITION;
    private int mTo;
    private View mDragRow;
    private Bitmap mDragBitmap;
    private int mDragOffset;
    private float mDragY;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
        mNormalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
        mExpandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, mNormalHeight);
        mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
        mDragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
        a.recycle();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        // Dragging near the top or bottom edge does not scroll the list in this stub, unlike the
        // CWAC widget, which scrolls while a dragged row is held there.
        case MotionEvent.ACTION_MOVE:
            mDragY = ev.getY();
            int position = pointToPosition(getWidth() / 2, (int) mDragY);
            if (position == INVALID_POSITION && getChildCount() > 0) {
                if (mDragY < getChildAt(0).getTop()) {
                    position = getFirstVisiblePosition();
                } else if (mDragY >= getChildAt(getChildCount() - 1).getBottom()) {
                    position = getLastVisiblePosition();
                }
            }
            if (position != INVALID_POSITION && position != mTo) {
                mTo = position;
                setRowHeights();
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int from = mFrom;
            int to = mTo;
            stopDrag();
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null) {
                mDropListener.drop(from, to);
            }
            break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, null);
        }
    }

    /** Picks the row up when (x, y) is on its grabber. */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row.findViewById(mGrabberId);
        if (grabber == null) {
            return false;
        }
        Rect hit = new Rect();
        grabber.getDrawingRect(hit);
        offsetDescendantRectToMyCoords(grabber, hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        mDragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mDragBitmap);
        canvas.drawColor(mDragBackground);
        row.draw(canvas);
        mDragOffset = y - row.getTop();
        mDragY = y;
        mFrom = mTo = position;
        mDragRow = row;
        row.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    private void stopDrag() {
        mFrom = INVALID_POSITION;
        mDragRow.setVisibility(View.VISIBLE);
        mDragRow = null;
        mDragBitmap.recycle();
        mDragBitmap = null;
        setRowHeights();
        invalidate();
    }

    /** The row the dragged one would drop on gets expanded_height, the others normal_height. */
    private void setRowHeights() {
        if (mNormalHeight <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            int position = getFirstVisiblePosition() + i;
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            lp.height = mFrom != INVALID_POSITION && position == mTo && mTo != mFrom ? mExpandedHeight : mNormalHeight;
            row.setLayoutParams(lp);
        }
    }
}
