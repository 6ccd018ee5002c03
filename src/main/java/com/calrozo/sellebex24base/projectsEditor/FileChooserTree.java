/*
 * Vertical list of files and folders built on RecyclerView. Every constructor creates its own
 * FileChooserTreeAdapter with an empty list and the icon bitmaps decoded once from resources. Data
 * and listener setters are forwarded to that adapter. The FILE_TYPE constants are distinct integer
 * codes for the kinds of entry the list shows.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.content.Context;
import android.graphics.BitmapFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;

import java.util.ArrayList;

/**
 * File browser area representation on UI.
 */

public class FileChooserTree extends RecyclerView {

    private FileChooserTreeAdapter mAdapter;

    /**
     * Codes 1 to 8 are all distinct, so each kind of entry can be told apart by a single int.
     */
    public static final int FILE_TYPE_WAV = 1;
    public static final int FILE_TYPE_CONVERTIBLE = 2;
    public static final int FILE_TYPE_DIR = 3;
    public static final int FILE_TYPE_BACK = 4;
    public static final int FILE_TYPE_PROJECT = 5;
    public static final int FILE_TYPE_DOWNLOADED_PRESETS_DIR = 6;
    public static final int FILE_TYPE_WAV_PRESET_PROTECTED = 7;
    public static final int FILE_TYPE_FIRST_PAGE = 8;

    public FileChooserTree(Context context) {
        super(context);
        init(context);
    }

    public FileChooserTree(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FileChooserTree(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors call this, so the view gets its layout manager and adapter whether it
     * is created in code or inflated from XML.
     */
    private void init(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL,
                false);

        this.setLayoutManager(layoutManager);

        // The bitmaps are passed by position, so their order must match the adapter's constructor
        // parameters.
        mAdapter = new FileChooserTreeAdapter(
                new ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData>(),
                null,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_icon),
                BitmapFactory.decodeResource(context.getResources(),R.drawable.sound),
                BitmapFactory.decodeResource(context.getResources(),R.drawable.sound_active),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.project_icon),
                BitmapFactory.decodeResource(context.getResources(),R.drawable.img_menu_cover_default),
                context
        );

        this.setAdapter(mAdapter);
    }

    /**
     * Replaces the adapter's entries with a new list for the folder at currentPath.
     */
    public void setNewDataSet(ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> filesAndDirectories, String currentPath)
    {
        mAdapter.setNewDataSet(filesAndDirectories, currentPath);
    }

    public void setOnAutoSliceClickListener(OnClickListener onAutoSliceClickListener)
    {
        mAdapter.setOnAutoSliceClickListener(onAutoSliceClickListener);
    }

    public void setOnFileSelectedListener(OnFileSelectedListener onFileSelectedListener) {
        mAdapter.setOnFileSelectedListener(onFileSelectedListener);
    }

    public void setOnLoadFileClickListener(OnClickListener onLoadFileClickListener) {
        mAdapter.setOnLoadFileClickListener(onLoadFileClickListener);
    }

    public void setPresetsDataSet(PresetsDataSet presetsDataSet) {
        mAdapter.setPresetsDataSet(presetsDataSet);
    }
}
