/*
 * Stand-in for the spinnerwheel library's wheel, which no registry serves: it shows the item
 * above, the current item and the item below; dragging up turns to the next items, dragging down
 * to the previous ones, one item for each item height dragged.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

public class AbstractWheel extends LinearLayout {

    private NumericWheelAdapter adapter;
    private int currentItem;
    private float lastY;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = currentItem - 1; i <= currentItem + 1; i++) {
            View item = i >= 0 && i < adapter.getItemsCount() ? adapter.getItem(i, this) : new View(getContext());
            item.setAlpha(i == currentItem ? 1f : 0.35f);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float step = Math.max(1, getHeight() / 3f);
            int turned = (int) ((lastY - event.getY()) / step);
            if (turned != 0) {
                lastY -= turned * step;
                int item = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + turned));
                if (item != currentItem) {
                    // The item changes at once, with no animation or listener call; the library's
                    // wheel scrolls smoothly and notifies its changing listeners.
                    currentItem = item;
                    rebuild();
                }
            }
        }
        return true;
    }
}
