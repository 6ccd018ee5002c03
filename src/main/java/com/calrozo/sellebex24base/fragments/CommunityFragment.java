/*
 * Community screen: inflates its layout, routes the toolbar navigation click to the base default
 * of opening the drawer, and fills a vertical RecyclerView from a CommunityAdapter built with the
 * main activity.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.adapters.CommunityAdapter;

public class CommunityFragment extends AbstractMenuFragment{

    private RecyclerView mRecyclerView;
    private CommunityAdapter mCommunityAdapter;

    private Toolbar mToolbar;

    public CommunityFragment(Context context) {
        super(context);

        View root = inflate(context, R.layout.fragment_community, this);

        mToolbar = findViewById(R.id.community_toolbar);
        setupTitleBarNavigationClickListener(mToolbar);

        mRecyclerView = root.findViewById(R.id.community_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mCommunityAdapter = new CommunityAdapter(getMainActivity());
        mRecyclerView.setAdapter(mCommunityAdapter);
    }

    /**
     * The adapter is built only in the constructor, so it is non-null here; onDestroy runs on
     * every detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCommunityAdapter.onDestroy();
    }
}
