/*
 * Grid layout manager that, on large screens, picks a column count so each column in the
 * RecyclerView is about as wide as a column would be across the whole screen. On attach it keeps a
 * weak reference to the view and recomputes the span count. If the view has not been measured yet,
 * a one-shot layout listener recomputes it after the next layout pass. The setSpanCount override
 * keeps the spanCount field current, so each recalculation starts from the last applied count.
 */
package com.galrara.pd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly and cleared on detach, so calculateSpanCount returns its input unchanged while
     * no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int numColumns) {
        super(context, numColumns);
    }

    /**
     * Counts are only tried upward from the input, so the result is never smaller. Example: screen
     * 1200 and spanCount 2 give a template of 600; with a view width of 1800, count 3 gives diff
     * 0, count 4 gives 150, and the loop stops, returning 3.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return spanCount;
        }
        // Zero width means the view has no layout yet, so the count is kept and retried once
        // layout finishes.
        if (view.getWidth() == 0) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ColumnSpanListener(view));
            return spanCount;
        }

        Context context = view.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int templateWidth = screenWidth / spanCount;
            int recyclerViewWidth = view.getWidth();

            int minDiff = Integer.MAX_VALUE;
            int nearestSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to nine column counts, stopping once the column width moves away from the template width
            for (int testedSpanCount = spanCount; testedSpanCount < spanCount + 9; testedSpanCount++) {
                int testDiff = Math.abs(recyclerViewWidth / testedSpanCount - templateWidth);
                if (testDiff < minDiff) {
                    minDiff = testDiff;
                    nearestSpanCount = testedSpanCount;
                } else if (testDiff > previousDiff) {
                    break;
                }
                previousDiff = testDiff;
            }
            return nearestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed before recomputing, so it runs only once.
            // removeOnGlobalLayoutListener exists only from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The cast needs the view's layout manager to be a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
