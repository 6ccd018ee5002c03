/*
 * Static view helpers: one follows context wrappers up to an Activity, and the other two set or
 * clear the touch-intercept block on the view's parent.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;

/**
 * Helpers for views: the activity a view lives in, and stopping the scroll views around a view
 * from taking over its touch gesture.
 */
public class ViewUtils {

    /**
     * The activity of the view's context (unwrapping context wrappers), or null.
     */
    public static Activity getActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        // Climbs the chain of base contexts; a context that is neither an Activity nor a wrapper
        // ends the loop, and the method returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Keeps the parents (scroll views included) from intercepting the current touch gesture, so
     * the view gets the drag.
     */
    public static void blockParentScrollView(View view) {
        // The view must not be null. The request is passed up through every ancestor, and the
        // framework clears it at the start of each new gesture, so it has to be set again for
        // every gesture.
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Lets the parents intercept touches again.
     */
    public static void unblockParentScrollView(View view) {
        // A view with no parent, such as a detached one, leaves both methods doing nothing.
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }
}
