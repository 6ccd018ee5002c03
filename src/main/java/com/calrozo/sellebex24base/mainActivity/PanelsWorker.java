/*
 * Keeps overlay views in one FrameLayout in a fixed stacking order. Each added view is tagged with
 * a layer number and inserted just below the first child of a higher layer. Each single panel
 * lives in its own field, so show calls return the view already shown and remove calls clear the
 * field. Dialogs are kept in a list used as a stack. The overlay timer posts to a main-looper
 * Handler, and onDestroy drops those timers and releases the dialogs.
 */
package com.calrozo.sellebex24base.mainActivity;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.dialogs.AbstractCustomDialog;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Adds and removes the views that lie over the main container: the menu container, custom dialogs (a stack,
 * the top one is current), the open-preset panel, the generic wait panel, a touch blocker and overlay messages.
 * Layers keep that order from bottom to top whatever order they are shown in.
 */
public class PanelsWorker {

    /**
     * The values only order the layers: a higher number is drawn above a lower one.
     */
    private static final int LAYER_MENU_CONTAINER = 0;
    private static final int LAYER_DIALOG = 1;
    private static final int LAYER_OPEN_PRESET_PANEL = 2;
    private static final int LAYER_WAIT_PANEL = 3;
    private static final int LAYER_TOUCH_DISABLE = 4;
    private static final int LAYER_OVERLAY_MESSAGE = 5;

    private static final long OVERLAY_MESSAGE_DURATION_MS = 3000;

    /**
     * Records the layer of each view this class added. Container children it never added have no
     * entry and do not affect where new views go.
     */
    private final IdentityHashMap<View, Integer> mLayers = new IdentityHashMap<>();
    private final ArrayList<AbstractCustomDialog> mDialogs = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private View mGenericWaitPanel = null;
    private View mOpenPresetPanel = null;
    private View mTouchDisableView = null;
    private View mOverlayMessageView = null;

    /**
     * Inserts the view under every view of a higher layer already in the container.
     */
    private void addViewAtLayer(FrameLayout container, View view, int layer) {
        // addView rejects a view that still has a parent, so the view is first detached from
        // wherever it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        int index = container.getChildCount();
        for (int i = 0; i < container.getChildCount(); i++) {
            Integer childLayer = mLayers.get(container.getChildAt(i));
            // The test is strictly greater, so a new view goes above views of its own layer; that
            // is how newer dialogs stack over older ones. For example, adding the wait panel (3)
            // to [pads, dialog 1, touch blocker 4] skips pads, passes the dialog and stops at
            // index 2, giving [pads, dialog, wait, blocker].
            if (childLayer != null && childLayer > layer) {
                index = i;
                break;
            }
        }
        mLayers.put(view, layer);
        container.addView(view, index, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void removeViewFromLayer(FrameLayout container, View view) {
        if (view == null) {
            return;
        }
        mLayers.remove(view);
        // Clearing the animation makes the view leave at once instead of staying drawn until a
        // running animation ends.
        view.clearAnimation();
        // The container may be null or may not be the parent; in either case the view is removed
        // from whatever parent it has.
        if (container != null && view.getParent() == container) {
            container.removeView(view);
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // ----------------------------- generic wait panel -----------------------------

    /**
     * Returns the panel already shown, or shows a new one. Its text view is R.id.wait_panel_text.
     */
    public View showGenericWaitPanel(FrameLayout container) {
        if (mGenericWaitPanel == null) {
            // Inflating with attachToRoot false lets addViewAtLayer place the view at its layer
            // with MATCH_PARENT size.
            mGenericWaitPanel = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.panel_generic_wait, container, false);
            addViewAtLayer(container, mGenericWaitPanel, LAYER_WAIT_PANEL);
        }
        return mGenericWaitPanel;
    }

    /**
     * Null when no wait panel is shown.
     */
    public View getGenericWaitPanel() {
        return mGenericWaitPanel;
    }

    public void removeGenericWaitPanel(FrameLayout container) {
        // Null-safe: removing when no panel is shown does nothing except clear the field.
        removeViewFromLayer(container, mGenericWaitPanel);
        mGenericWaitPanel = null;
    }

    // ----------------------------- open preset panel -----------------------------

    /**
     * Returns the panel already shown, or shows a new one. Its text view is R.id.open_preset_panel_text.
     */
    public View showOpenPresetPanel(FrameLayout container) {
        if (mOpenPresetPanel == null) {
            mOpenPresetPanel = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.panel_open_preset, container, false);
            addViewAtLayer(container, mOpenPresetPanel, LAYER_OPEN_PRESET_PANEL);
        }
        return mOpenPresetPanel;
    }

    public View getOpenPresetPanel() {
        return mOpenPresetPanel;
    }

    public void removeOpenPresetPanel(FrameLayout container) {
        removeViewFromLayer(container, mOpenPresetPanel);
        mOpenPresetPanel = null;
    }

    // ----------------------------- touch disable view -----------------------------

    /**
     * A transparent view on top that swallows every touch until removeTouchDisableView.
     */
    public void showTouchDisableView(FrameLayout container) {
        if (mTouchDisableView == null) {
            mTouchDisableView = new View(container.getContext());
            mTouchDisableView.setClickable(true);
            mTouchDisableView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    // Consuming every event keeps it from views below. At layer 4 the blocker sits
                    // over dialogs and panels; only overlay messages lie above it.
                    return true;
                }
            });
            addViewAtLayer(container, mTouchDisableView, LAYER_TOUCH_DISABLE);
        }
    }

    public void removeTouchDisableView(FrameLayout container) {
        removeViewFromLayer(container, mTouchDisableView);
        mTouchDisableView = null;
    }

    // ----------------------------- menu container -----------------------------

    public void showMenuContainer(FrameLayout container, MenuContainer menuContainer) {
        // If the menu container is already in this container it stays where it is, so repeated
        // calls do not move or re-add it.
        if (menuContainer.getParent() != container) {
            addViewAtLayer(container, menuContainer, LAYER_MENU_CONTAINER);
        }
    }

    public void removeMenuContainer(FrameLayout container, MenuContainer menuContainer) {
        removeViewFromLayer(container, menuContainer);
    }

    // ----------------------------- custom dialogs -----------------------------

    /**
     * The dialog goes on top of the ones already shown and becomes the current one.
     */
    public void showCustomDialog(FrameLayout container, AbstractCustomDialog dialog) {
        // Removing the dialog first means showing a dialog already in the stack moves it to the
        // top instead of listing it twice.
        mDialogs.remove(dialog);
        mDialogs.add(dialog);
        addViewAtLayer(container, dialog, LAYER_DIALOG);
        // show runs only after the dialog is attached to the container.
        dialog.show();
    }

    /**
     * The dialog on top, null when none is shown.
     */
    public AbstractCustomDialog getCustomDialog() {
        if (mDialogs.isEmpty()) {
            return null;
        }
        return mDialogs.get(mDialogs.size() - 1);
    }

    /**
     * Removes the current dialog and releases it (onDestroy may run again from the dialog's own dismiss;
     * the dialogs allow that). The dialog under it, if any, becomes current.
     */
    public void dismissCurrentDialog(FrameLayout container) {
        if (mDialogs.isEmpty()) {
            return;
        }
        // Only the top dialog is taken; it is removed from the view tree before its onDestroy
        // runs.
        AbstractCustomDialog dialog = mDialogs.remove(mDialogs.size() - 1);
        removeViewFromLayer(container, dialog);
        dialog.onDestroy();
    }

    // ----------------------------- overlay message -----------------------------

    /**
     * Shows a short message (simple HTML allowed) at the bottom for a few seconds; a new one replaces it.
     */
    public void showOverlayMessage(final FrameLayout container, String message) {
        // Only one message exists at a time; the previous one is removed at once.
        removeOverlayMessage(container);

        TextView textView = new TextView(container.getContext());
        textView.setText(Html.fromHtml(message));
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                container.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(0xE6000000);

        // The wrapper fills the container while the text keeps its own height and sits at the
        // bottom, so the MATCH_PARENT layout params from addViewAtLayer do not stretch the text.
        FrameLayout wrapper = new FrameLayout(container.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        wrapper.addView(textView, params);
        mOverlayMessageView = wrapper;
        addViewAtLayer(container, wrapper, LAYER_OVERLAY_MESSAGE);

        final View shownView = wrapper;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A timer removes only the message it was posted for. For example, if message A is
                // shown at 0 s and B at 2 s, A's timer at 3 s finds B and does nothing, and B goes
                // at 5 s.
                if (mOverlayMessageView == shownView) {
                    removeOverlayMessage(container);
                }
            }
        }, OVERLAY_MESSAGE_DURATION_MS);
    }

    public void removeOverlayMessage(FrameLayout container) {
        removeViewFromLayer(container, mOverlayMessageView);
        mOverlayMessageView = null;
    }

    /**
     * Releases every dialog and drops all views; nothing is removed from the (dying) container.
     */
    public void onDestroy() {
        // Dropping all pending posts keeps an overlay timer from running against a container that
        // is going away.
        mHandler.removeCallbacksAndMessages(null);
        // Dialogs are released from the top of the stack down.
        for (int i = mDialogs.size() - 1; i >= 0; i--) {
            mDialogs.get(i).onDestroy();
        }
        mDialogs.clear();
        mLayers.clear();
        mGenericWaitPanel = null;
        mOpenPresetPanel = null;
        mTouchDisableView = null;
        mOverlayMessageView = null;
    }
}
