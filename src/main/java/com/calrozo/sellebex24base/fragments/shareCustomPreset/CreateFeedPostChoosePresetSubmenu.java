/*
 * A submenu view of CreateFeedPostFragment that lists the user's custom preset files with
 * NewOpenPresetListAdapter. Picking a preset asks the parent fragment to go to submenu 2 with the
 * preset file and its PresetConfigInfo. A toolbar click calls the fragment's goBack. initLayout
 * must be called after construction. The lifecycle hooks hold no state to release, and the back
 * key is left to the caller.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.views.adapters.NewOpenPresetListAdapter;
import com.calrozo.sellebex24base.views.widgets.CustomLinearLayoutManager;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.io.File;
import java.util.ArrayList;

public class CreateFeedPostChoosePresetSubmenu extends LinearLayout implements CreateFeedPostSubmenu{

    private Toolbar mToolbar;
    private NewOpenPresetListAdapter mPresetsAdapter;
    private RecyclerView mPresetsRecyclerView;

    private CreateFeedPostFragment mBaseFragment;

    public CreateFeedPostChoosePresetSubmenu(Context context) {
        super(context);
    }

    public void initLayout(CreateFeedPostFragment parentFragment){
        mBaseFragment = parentFragment;
        inflate(getContext(), R.layout.feed_post_choose_preset, this);

        mToolbar = (Toolbar) findViewById(R.id.create_feed_post_choose_preset_toolbar);
        // The whole toolbar is the click target, not only its navigation icon.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBaseFragment.goBack();
            }
        });
        mToolbar.setTitleTextColor(parentFragment.getResources().getColor(R.color.ldp_font_color_primary));

        mPresetsRecyclerView = (RecyclerView)findViewById(R.id.create_feed_post_custom_presets);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        mPresetsRecyclerView.setLayoutManager(layoutManager);

        // The list is loaded once here; presets added later appear only when a new submenu is
        // built.
        ArrayList<File> fileList = NewMenuFragment.loadCustomPresetsList(parentFragment.getMainActivity());

        mPresetsAdapter = new NewOpenPresetListAdapter(1,
                new PresetsDataSet(), fileList, mBaseFragment.getMainActivity(), null, true);

        mPresetsAdapter.setButtonMoreEnabled(false);
        // A selection is sent to the parent fragment instead of the adapter's own preset click
        // handling.
        mPresetsAdapter.overrideCustomPresetClickListener(new NewOpenPresetListAdapter.OnPresetSelectedListener() {
            @Override
            public void onPresetSelected(File presetFile, PresetConfigInfo presetInfo) {
                mBaseFragment.navigateToSubmenu(2, false, presetFile, presetInfo);
            }
        });

        mPresetsRecyclerView.setAdapter(mPresetsAdapter);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back key to the parent fragment.
        return false;
    }

    @Override
    public void onGoingToBeReplaced() {
        // onDestroy is empty here, so replacement releases nothing.
        onDestroy();
    }
}
