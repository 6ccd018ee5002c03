/*
 * Lays out a linear list like LinearLayoutManager, but logs and drops index errors thrown during
 * layout and turns predictive item animations off.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

/**
 * LinearLayoutManager for preset lists whose adapter swaps its whole data set: a layout pass that
 * meets the adapter mid-change (RecyclerView's "Inconsistency detected") is logged and skipped
 * instead of crashing; the next pass lays out the new data.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught. Any other exception thrown during layout
            // still propagates to RecyclerView.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            MiscUtils.log("[CustomLinearLayoutManager] layout skipped: " + e.getMessage(), true);
        }
    }

    /**
     * Returning false stops RecyclerView from running a predictive pre-layout pass, which removes
     * one more layout pass that could read adapter positions mid-change. Item animations still
     * run, just without predictive placement.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
