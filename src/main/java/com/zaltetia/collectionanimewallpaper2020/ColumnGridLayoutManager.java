package com.zaltetia.collectionanimewallpaper2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * When the adaptive grid is on, the span count is recomputed from the view width so that columns
 * come close to the reference width divided by the starting span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager  {

    /**
     * A weak reference so a detached RecyclerView is not kept alive.
     */
    protected WeakReference<RecyclerView> mRecyclerView = new WeakReference<RecyclerView>(null);

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = new WeakReference<RecyclerView>(view);
        // The computed count goes to the grid alone, so every attach starts again from the last
        // span count set on this manager, not from an earlier result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        mRecyclerView = new WeakReference<RecyclerView>(null);
    }

    // cache the last spanCount set on ColumnGridLayoutManager
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
    }
    /**
     * If possible, computes the spanCount based on the parent width and
     * a reference width divided by the given spanCount.
     * Otherwise returns the given spanCount.
     *
     * @param spanCount the span count to start from and to return in case it's impossible to compute one
     * @return the computed spanCount, or the given spanCount if none can be computed
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = mRecyclerView.get();
        if (recyclerView == null)
            return spanCount;
        // The width is 0 before the first layout pass.
        if (recyclerView.getWidth() == 0) {
            // layout isn't ready yet; add a one-time layout listener to reset spanCount
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveGrid(context)) {
            int totalSpace = recyclerView.getWidth();
            // spanCount must be positive, since it divides here and in computeColumnCount.
            // Example: reference 1200 and span 2 give a target of 600. With a width of 1440, span
            // 2 gives 720 (diff 120), span 3 gives 480 (diff 120) and span 4 gives 360 (diff 240),
            // so the result is 2.
            return computeColumnCount(spanCount, DisplayUtils.getReferenceWidth(context) / spanCount, totalSpace);
        } else {
            return spanCount;
        }
    }

    // tries up to 9 span counts starting at baseSpanCount and keeps the one whose column width is closest to columnWidth
    private int computeColumnCount(int baseSpanCount, int columnWidth, int totalSpace) {
        // The result always lies between baseSpanCount and baseSpanCount + 8.
        int bestSpanCount = baseSpanCount;
        int minDifference = Integer.MAX_VALUE;
        int previousDifference = Integer.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            int spanCount = baseSpanCount + i;
            int spaceForMargins = 0;
            int spaceForColumns = totalSpace - spaceForMargins;
            int actualColumnWidth = spaceForColumns / spanCount;
            int difference = Math.abs(actualColumnWidth - columnWidth);
            // On a tie the smaller span count is kept.
            if (difference < minDifference) {
                minDifference = difference;
                bestSpanCount = spanCount;
            } else if (difference > previousDifference) { // the difference is growing again, so stop here
                return bestSpanCount;
            }
            previousDifference = difference;
        }
        return bestSpanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Caching the value lets attach and the layout listener recompute from it.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once. Before JELLY_BEAN only the
            // deprecated remover exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // If the width is still 0, this registers another one-time listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
