/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so the adapter
 * no longer stays attached to this view.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views rather than keeping them for a
        // following adapter.
        swapAdapter(null, true);
    }
}
