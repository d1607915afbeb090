/*
 * Stand-in for the RecyclerItemClickListener library (listener.recycler.click), not served here:
 * an OnItemTouchListener, added to the RecyclerView by the caller, that turns a tap on a row into
 * onItemClick(adapter position), a long press into onItemLongClick(position) and a sideways fling
 * over a row into onItemSelected(position, ItemTouchHelper.LEFT or RIGHT).
 */
package listener.recycler.click;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemSelected(int position, int direction);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    private final RecyclerView recyclerView;
    private final GestureDetector gestureDetector;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private boolean hapticFeedback;

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e);
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e);
                if (position != RecyclerView.NO_POSITION && onItemLongClickListener != null) {
                    if (hapticFeedback) {
                        RecyclerItemClickListener.this.recyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                    onItemLongClickListener.onItemLongClick(position);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                int position = positionAt(e1);
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemSelected(position, velocityX < 0 ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
                    return true;
                }
                return false;
            }
        });
    }

    private int positionAt(MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }

    public RecyclerItemClickListener setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    /** hapticFeedback asks for a vibration on each long press. */
    public RecyclerItemClickListener setOnItemLongClickListener(boolean hapticFeedback, OnItemLongClickListener listener) {
        this.hapticFeedback = hapticFeedback;
        onItemLongClickListener = listener;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Only watches: the rows keep their own touch handling and the list still scrolls.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
