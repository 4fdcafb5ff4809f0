/*
 * Stand-in for the spinnerwheel library's numeric adapter, which no registry serves: the numbers
 * min..max, each shown with the given format in an inflated item layout.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    private int itemResource;
    private int itemTextResource;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public CharSequence getItemText(int index) {
        // A null format throws here; the library's adapter shows the bare number instead, and
        // gives null for an out-of-range index.
        return String.format(format, minValue + index);
    }

    /** The item's view: the item layout with the number in its text view. */
    public View getItem(int index, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(itemResource, parent, false);
        ((TextView) view.findViewById(itemTextResource)).setText(getItemText(index));
        return view;
    }
}
