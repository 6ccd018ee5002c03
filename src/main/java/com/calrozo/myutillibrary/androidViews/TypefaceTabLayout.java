/*
 * TabLayout subclass that, as each tab is added, walks the tab's view tree and sets the medium
 * typeface from CachedTypeface on every TextView it finds.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calrozo.myutillibrary.systemUtils.CachedTypeface;
import com.google.android.material.tabs.TabLayout;

/**
 * Material TabLayout whose tab titles use the app's medium font.
 */
public class TypefaceTabLayout extends TabLayout {

    public TypefaceTabLayout(Context context) {
        super(context);
    }

    public TypefaceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        // After super.addTab the tab's view is in place, so its title TextView can be reached.
        applyTypeface(tab.view);
    }

    private void applyTypeface(View view) {
        // A null view, or running in the layout editor, ends the walk with no change.
        if (view == null || isInEditMode()) {
            return;
        }
        // Views that are neither a TextView nor a ViewGroup, such as an icon, are skipped; groups
        // are searched to any depth.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(CachedTypeface.GetCachedTypefaceMedium(getContext()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }
}
