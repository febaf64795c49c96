/*
 * A list scroll listener that calls endlessLoadMoreItems when the user nears the end of the loaded
 * items, numbering the requests 1, 2, 3 and so on. After each request it waits until the list
 * reports more items, or until setLoadingFinished is called, before it can fire again.
 */
package com.zalrolin.nix.view;

import android.widget.AbsListView;

public abstract class Nix_EndlessListScrollListener implements AbsListView.OnScrollListener {

    /**
     * How many items before the end of the list the next page is requested.
     */
    private int loadedItems = 10;
    private int pageSequence = 0;
    private int itemCount = 0;
    private boolean loading = true, enabled = true;

    public Nix_EndlessListScrollListener(int loadedItems){
        this.loadedItems = loadedItems;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setLoadingFinished(){
        loading = false;
    }

    public abstract void endlessLoadMoreItems(int currentPage, int totalItemCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalInViewItemCount) {
        if(!enabled)
            return;
        // A shrinking list lowers the baseline count, and an empty list returns to the waiting
        // state, so the next fill is taken as a first load.
        if(totalInViewItemCount < itemCount) {
            itemCount = totalInViewItemCount;
            if(totalInViewItemCount == 0) { this.loading = true; }
        }
        if (loading && (totalInViewItemCount > itemCount)) {
            loading = false;
            itemCount = totalInViewItemCount;
        }
        // Fires when the items below the visible window are within loadedItems: with 40 items, 8
        // visible and loadedItems 10, it fires once firstVisibleItem reaches 22.
        if (!loading && (totalInViewItemCount - visibleItemCount) <=
                (firstVisibleItem + loadedItems)) {
            pageSequence++;
            endlessLoadMoreItems(pageSequence, totalInViewItemCount);
            loading = true;
        }
    }
}
