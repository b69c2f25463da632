/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapters.ArrayWheelAdapter, which no
 * registry here serves: the items of a wheel, shown as their text in the given size and colour.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.util.TypedValue;

public class ArrayWheelAdapter<T> {

    private final Context context;
    private final T[] items;
    private int textSize = 24;
    private int textColor = 0xFF101010;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /** Text size in sp. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
    }

    public float getTextSizePixels() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics());
    }

    public int getTextColor() {
        return textColor;
    }
}
