/*
 * Wraps the menu_container layout in a FrameLayout and hands out three of its inner views: the
 * drawer layout, its navigation view and the content frame.
 */
package com.calrozo.sellebex24base.mainActivity;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.calrozo.sellebex24base.R;

/**
 * The view that holds the current menu fragment inside a drawer layout whose side menu is the navigation view.
 * PanelsWorker adds it to the main container for every fragment type but 0.
 */
public class MenuContainer extends FrameLayout {

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ViewGroup mMenuContainer;

    public MenuContainer(Context context) {
        super(context);
        // The layout is inflated into this view itself, so the lookups below find its children. A
        // missing id leaves a getter returning null.
        inflate(context, R.layout.menu_container, this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.menu_container_drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.menu_container_navigation_view);
        mMenuContainer = (ViewGroup) findViewById(R.id.menu_container_content);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public NavigationView getNavigationView() {
        return mNavigationView;
    }

    /**
     * The frame the current menu fragment is put in.
     */
    public ViewGroup getMenuContainer() {
        return mMenuContainer;
    }
}
