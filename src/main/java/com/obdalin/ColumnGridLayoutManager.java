package com.obdalin;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is adjusted to the RecyclerView width when the adaptive layout is on.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount, which sets this field. It
     * must get no initializer, since that would run after super and overwrite it.
     */
    protected int columnCount;

    // Reference to attached recyclerview
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
    }

    protected final int computeSpanCount(final int columnCount) {

        int leastSpacedCount = columnCount;

        // Attached views can change at any point, so we need to get them
        final RecyclerView recyclerView = recyclerViewRef.get();

        // If we are not attached, then return the column count
        if (recyclerView == null) {
            return columnCount;
        }

        // If we are attached, but the layout has not been completed, register a one time layout
        // listener to update the layout once layout is complete and return columnCount
        if (recyclerView.getWidth() == 0) {
            // Width 0 means there has been no layout yet. The updater removes itself after its
            // first call.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountUpdater(recyclerView));
            return columnCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isAdaptiveLayout(context)) {

            // Let's compute the span: pick the count whose child width is closest to the desired width
            final int totalSpace = recyclerView.getWidth();
            // Example: screen 1080, columnCount 3 gives a desired width of 360. A 1500 px view
            // gives 3→500 (off by 140), 4→375 (15), then 5→300 (60), which grows, so the result is
            // 4.
            final int desiredChildWidth = ScreenUtils.getScreenWidth(context) / columnCount;

            // Tries at most columnCount through columnCount+8, and stops early once the variance
            // grows.
            final int maxTries = 9;
            int incrementer = 0;
            int leastSpace = Integer.MAX_VALUE;
            int priorSpace = Integer.MAX_VALUE;

            while (incrementer < maxTries) {

                final int spanCount = columnCount + incrementer;

                final int childWidth = (totalSpace / spanCount);
                final int spaceVariance = Math.abs(childWidth - desiredChildWidth);

                if (spaceVariance < leastSpace) {
                    leastSpace = spaceVariance;
                    leastSpacedCount = spanCount;
                } else if (spaceVariance > priorSpace) {
                    break;
                }
                priorSpace = spaceVariance;
                incrementer++;
            }
        }
        return leastSpacedCount;
    }


    /**
     * When attaching to the view, initialize the calculated column count
     * @see RecyclerView.LayoutManager#onAttachedToWindow(RecyclerView)
     */
    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The result is set past the override, so columnCount stays the base for the next attach.
        super.setSpanCount(computeSpanCount(this.columnCount));
    }


    /**
     * When detaching, clear the reference
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;


        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
