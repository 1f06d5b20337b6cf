/*
 * Stand-in for the vendor framework's huawei.android.widget.columnsystem.HwColumnSystem (device
 * framework, not in any registry): a column grid computed from the screen width (4 columns below
 * 600dp, 8 below 840dp, else 12; 24dp margins and gutters).
 */
package huawei.android.widget.columnsystem;

import android.content.Context;
import android.util.DisplayMetrics;

public class HwColumnSystem {
    private final int totalColumnCount;
    private final int gutter;
    private final float columnWidth;

    public HwColumnSystem(Context context, int type) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        totalColumnCount = widthDp < 600 ? 4 : (widthDp < 840 ? 8 : 12);
        int margin = Math.round(24 * metrics.density);
        gutter = Math.round(24 * metrics.density);
        columnWidth = (metrics.widthPixels - 2f * margin - (totalColumnCount - 1) * gutter)
                / totalColumnCount;
    }

    public int getTotalColumnCount() {
        return totalColumnCount;
    }

    /** The width of count columns with the gutters between them. */
    public float getColumnWidth(int count) {
        return count * columnWidth + Math.max(0, count - 1) * gutter;
    }

    public int getGutter() {
        return gutter;
    }
}
