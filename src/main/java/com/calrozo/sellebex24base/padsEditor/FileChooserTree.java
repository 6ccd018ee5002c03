/*
 * Shows a vertical list for choosing files, backed by a single FileChooserTreeAdapter. Each
 * constructor runs init, which sets up the layout manager, builds the icon bitmaps and attaches an
 * adapter with an empty list. Every public method forwards to that adapter, so it holds the
 * entries, current path, preset data and click listeners.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;

import java.util.ArrayList;

public class FileChooserTree extends RecyclerView {

    /**
     * Distinct codes from 1 to 10 that tag each entry by kind. Code elsewhere compares against
     * them, so the values must stay unique.
     */
    public static final int FILE_TYPE_CONVERTIBLE = 2;
    public static final int FILE_TYPE_WAV = 1;
    public static final int FILE_TYPE_DIR = 3;
    public static final int FILE_TYPE_BACK = 4;
    public static final int FILE_TYPE_PROJECT = 5;
    public static final int FILE_TYPE_DOWNLOADED_PRESETS_DIR = 6;
    public static final int FILE_TYPE_WAV_PRESET_PROTECTED = 7;
    public static final int FILE_TYPE_FIRST_PAGE = 8;
    public static final int FILE_TYPE_MIX_AUTOCUT = 9;
    public static final int FILE_TYPE_RECORD_FROM_MICRO = 10;

    private FileChooserTreeAdapter mAdapter;

    public FileChooserTree(Context context) {
        super(context);

        init(context);
    }

    public FileChooserTree(Context context, AttributeSet attrs) {
        super(context,attrs);

        init(context);
    }

    public FileChooserTree(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);

        init(context);
    }

    /**
     * Shared setup for all three constructors, so the list works the same whether it is built from
     * code or from a layout.
     */
    private void init(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                                                LinearLayoutManager.VERTICAL,
                                                false);
        setLayoutManager(layoutManager);

        // Both folder icons come from the same drawable tinted white and differ only in the third
        // tintImage argument (128 versus 255). That difference is how protected folders are told
        // apart from plain ones.
        Bitmap folderIcon = ImageProcessingUtils.tintImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_folder_black_24dp), Color.WHITE, 128);
        Bitmap protectedFolderIcon = ImageProcessingUtils.tintImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_folder_black_24dp), Color.WHITE, 255);
        Bitmap backIcon = ImageProcessingUtils.tintImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_back_small), Color.WHITE, 221);

        // The adapter starts with an empty list and a null second argument, so nothing is shown
        // until setNewDataSet supplies entries. Each icon is decoded once here and passed in, in
        // the order the constructor expects.
        mAdapter = new FileChooserTreeAdapter(
                new ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData>(),
                null,
                folderIcon,
                protectedFolderIcon,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.sound),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.sound_active),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.project_icon),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.img_menu_cover_default),
                backIcon,
                BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mic),
                context);

        setAdapter(mAdapter);
    }

    /**
     * Must be called after construction. Because mAdapter is created in init, this and every other
     * forwarding method can rely on it being non-null.
     */
    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        mAdapter.setOnFileSelectedListener(listener);
    }

    /**
     * Replaces the shown entries together with the path they belong to, all in one adapter call.
     */
    public void setNewDataSet(ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> dataSet, String currentPath) {
        mAdapter.setNewDataSet(dataSet, currentPath);
    }

    public void setOnLoadFileClickListener(View.OnClickListener listener) {mAdapter.setOnLoadFileClickListener(listener);}

    public void setOnMicRecordClickListener(View.OnClickListener listener) {
        mAdapter.setOnMicRecordClickListener(listener);
    }

    public void setOnAutoSliceClickListener(View.OnClickListener listener) {
        mAdapter.setOnAutoSliceClickListener(listener);
    }

    /**
     * The preset data is stored in the adapter, and getPresetsDataSet reads it back from there.
     */
    public void setPresetsDataSet(PresetsDataSet presetsDataSet) {
        mAdapter.setPresetsDataSet(presetsDataSet);
    }

    public PresetsDataSet getPresetsDataSet() {
        return mAdapter.getPresetsDataSet();
    }
}
