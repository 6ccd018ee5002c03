/*
 * Builds the list of saved project directories and shows it in a vertical RecyclerView through
 * MyPresetsAdapter. The list is ordered newest first by the modification date in each project's
 * config. Only directories other than "current_project" whose ProjectConfig loads are listed. When
 * the fragment is recreated from saved state it creates no view and flags itself, and onDetach
 * then skips the adapter teardown.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24presets.ProjectConfig;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyPresetsFragment extends AbstractMenuFragment{

  private RecyclerView mRecyclerView;
  private MyPresetsAdapter mMyPresetsAdapter;

  private ImageButton mBtnBack;

  /**
   * Returns the index that keeps the list in descending order: the first entry older than newTime,
   * or the end. For times [300, 200, 100], 250 goes to index 1 and 50 to index 3. An equal time,
   * 200, goes after the existing one, to index 2.
   */
  private int findPositionForTime(ArrayList<Long> modificationTimes, long newTime) {
    int resultPosition;
    if (modificationTimes.size() == 0)
      resultPosition = 0;
    else
    {
      resultPosition = -1;
      for (int i = 0; i < modificationTimes.size(); i++)
        if (newTime > modificationTimes.get(i))
        {
          resultPosition = i;
          break;
        }
      if (resultPosition == -1)
        resultPosition = modificationTimes.size();
    }

    return resultPosition;
  }

  private ArrayList<File> loadMyPresetsList() {
    String myPresetsDir = ((MainActivity)getActivity()).getProjectsDir();
    File f = new File(myPresetsDir);

    // listFiles returns null when the path is not a readable directory; that case is logged and
    // yields an empty list.
    File[] files = f.listFiles();

    ArrayList<File> presetsFiles = new ArrayList<>();
    ArrayList<Long> modificationTimes = new ArrayList<>();
    if (files == null) {
      MiscUtils.log("Error while my presets records list. Dir object is null", true);
    } else {
      // Walks the listing backwards. Projects with equal times keep this walk order, since each
      // new one is placed after its equals.
      for (int i = files.length - 1; i >= 0; i--) {
        File file = files[i];
        if (!file.isDirectory())
          continue;
        else if (file.getName().equals("current_project"))
          continue;
        else {
          ProjectConfig projectConfig = new ProjectConfig(getActivity(), file, false);
          if (projectConfig.isLoadedSuccessfully()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date dateTime = simpleDateFormat.parse(projectConfig.getModificationDate(), new ParsePosition(0));
            // A date that fails to parse counts as 0, so that project sorts after every dated one.
            long modificationTime = dateTime != null ? dateTime.getTime() : 0;
            int insertPosition = findPositionForTime(modificationTimes, modificationTime);

            presetsFiles.add(insertPosition, file);
            modificationTimes.add(insertPosition, modificationTime);
          }
        }
      }
    }

    return presetsFiles;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // On recreation no view is built, and mIsRecreated tells onDetach not to destroy an adapter
    // this instance never made.
    if (savedInstanceState != null)
    {
      mIsRecreated = true;

      return null;
    }

    View view = inflater.inflate(R.layout.fragment_records, container, false);

    mBtnBack = (ImageButton) view.findViewById(R.id.menu_title_button_back);

    TextView fragmentTitle = (TextView) view.findViewById(R.id.menu_title_text);
    fragmentTitle.setText(getString(R.string.menu_my_presets_title));

    mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

    ArrayList<File> filesList = loadMyPresetsList();

    mRecyclerView = (RecyclerView) view.findViewById(R.id.records_recycler_view);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    mRecyclerView.setLayoutManager(layoutManager);

    // The adapter's row array starts at the list size.
    mMyPresetsAdapter = new MyPresetsAdapter(filesList, (MainActivity)getActivity(), filesList.size());
    mRecyclerView.setAdapter(mMyPresetsAdapter);

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Tears down the adapter, so a running duplicate thread stops reaching the activity.
    if (!mIsRecreated) {
      mMyPresetsAdapter.onDestroy();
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


}
