package com.calrozo.sellebex24base.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrozo.sellebex24base.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.adapters.FreshAppsAdapter;

/**
 * Menu screen that lists fresh apps in a vertical list. When the fragment is restored from saved
 * state it builds none of its own views, and on detach it releases nothing.
 */
public class FreshAppsFragment extends AbstractMenuFragment {

    private ImageButton mBtnBack;
    private RecyclerView mRecyclerView;
    private FreshAppsAdapter mFreshAppsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fresh_apps, container, false);
        // On restore, only the recreated flag is set. The inflated layout is returned with no
        // title, listener or adapter attached.
        if(savedInstanceState != null){
            mIsRecreated = true;
        }else{
            mBtnBack = (ImageButton) v.findViewById(R.id.menu_title_button_back);
            //set title
            TextView textTitle = (TextView) v.findViewById(R.id.menu_title_text);
            textTitle.setText(getResources().getText(R.string.menu_fresh_apps));
            //init button listeners
            mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

            mRecyclerView = (RecyclerView) v.findViewById(R.id.fresh_apps_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(layoutManager);
            // Passes false here, where MenuFragment passes true for its horizontal strip of the
            // same adapter.
            mFreshAppsAdapter = new FreshAppsAdapter((MainActivity)getActivity(), false);
            mRecyclerView.setAdapter(mFreshAppsAdapter);
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A restored fragment never created the adapter, so it must not call onDestroy on it.
        if(!mIsRecreated) {
            mFreshAppsAdapter.onDestroy();
            mBtnBack = null;
            mRecyclerView = null;
            mBtnBack = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

}
