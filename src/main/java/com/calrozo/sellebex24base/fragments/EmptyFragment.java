/*
 * Adds nothing to AbstractMenuFragment; its only member passes the context to the base
 * constructor.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;

/**
 * Menu fragment of type 0: shows nothing, so the pads screen under the menu container stays visible.
 */
public class EmptyFragment extends AbstractMenuFragment {

    public EmptyFragment(Context context) {
        super(context);
    }
}
