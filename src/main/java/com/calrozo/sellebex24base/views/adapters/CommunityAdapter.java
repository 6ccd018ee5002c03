/*
 * Lists community entries that are read once from a JSON config in the app's assets and sorted by
 * their orderBy field. The constructor parses the file into CommunityListItemData records. Each
 * bind loads that entry's image from the assets community folder, shows its upper-cased name and a
 * locale-selected description, and sets a click that logs the entry and opens fragment 16 with the
 * entry's link and name in a bundle. Nothing reloads the data after construction.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityAdapter
        extends RecyclerView.Adapter<CommunityAdapter.ViewHolder> {
    private MainActivity mActivity;
    private ArrayList<CommunityListItemData> mDataSet;
    /**
     * Row count reported to RecyclerView. It is set to the JSON array length and reset to 0 on a
     * parse error, so an unreadable config shows an empty list and the null data set is never
     * read.
     */
    private int mRecordsCount;

    public void onDestroy() {
        mActivity = null;
    }

    public CommunityAdapter(MainActivity activity) {
        mActivity = activity;
        // Parsing runs in the constructor, so the data set is ready before RecyclerView first asks
        // for the count.
        loadLocalDataSet();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout root = (FrameLayout)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.communtity_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(root);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(mActivity == null) {
            return;
        }

        holder.mBoundPosition = position;
        final CommunityListItemData itemData = mDataSet.get(position);
        // The image is decoded from assets on every bind, including each rebind of the same
        // position.
        holder.mAttachedBitmap = FileSystemUtils.loadBitmapFromAssets(
                mActivity, "community/" + itemData.imageNameLocal);
        holder.mBgImage.setImageBitmap(holder.mAttachedBitmap);

        holder.mTitleText.setText(itemData.name);
        holder.mDescriptionText.setText(MiscUtils.getHashMapStringForCurrentLocale(itemData.descriptionMap, mActivity));

        // The listener captures this row's itemData, so each bind replaces the listener a recycled
        // holder had before.
        holder.mClickableContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsUtil.trackOpenCommunity(mActivity, itemData.name);
                Bundle bundle = new Bundle();
                bundle.putString("WEB_VIEW_URL", itemData.link);
                bundle.putString("MENU_TITLE", itemData.name);
                mActivity.replaceFragment(16, false, bundle);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        Bitmap bitmap = holder.mAttachedBitmap;
    }

    @Override
    public int getItemCount() {
        return mRecordsCount;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        int mBoundPosition;
        Bitmap mAttachedBitmap = null;
        ImageView mBgImage;
        TextView mTitleText;
        TextView mDescriptionText;
        LinearLayout mClickableContainer;

        public ViewHolder(FrameLayout root) {
            super(root);

            mBgImage = (ImageView) root.findViewById(R.id.community_list_item_image);
            mTitleText = (TextView) root.findViewById(R.id.community_list_item_title_text);
            mDescriptionText = (TextView) root.findViewById(R.id.community_list_item_description_text);
            mClickableContainer = (LinearLayout) root.findViewById(R.id.community_list_item);
        }
    }

    private void loadLocalDataSet() {
        mDataSet = new ArrayList<>();
        String configJsonString = FileSystemUtils.readFileFromAssets(
                mActivity, "community/" + "android.sellebex24.community_config_v1.txt");

        try {
            JSONArray configArray = new JSONArray(configJsonString);
            // The count is set before any item is read; if any item then fails, the catch resets
            // it to 0 and drops the list.
            mRecordsCount =configArray.length();
            for(int i=0; i < configArray.length(); i++) {
                JSONObject itemObject = configArray.getJSONObject(i);
                CommunityListItemData itemData = new CommunityListItemData();
                // Every field is required: getInt, getString and getJSONObject throw JSONException
                // when a key is missing, which discards the whole config and not just that entry.
                itemData.id = itemObject.getInt("id");
                itemData.imageNameLocal = itemObject.getString("imageNameLocal");
                itemData.imageUrl = itemObject.getString("imageUrl");
                itemData.link = itemObject.getString("link");
                // Names are upper-cased with the default locale, and the same upper-cased name is
                // used for display and for analytics.
                itemData.name = itemObject.getString("name").toUpperCase();
                itemData.orderBy = itemObject.getInt("orderBy");
                itemData.descriptionMap = getDescriptionMap(itemObject.getJSONObject("descr"));

                mDataSet.add(itemData);
            }

            sortDataSetByOrderBy();

        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            mDataSet = null;
            mRecordsCount = 0;
        }
    }

    private HashMap<String, String> getDescriptionMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> result = new HashMap<>();
        // Copies every key of the descr object into the map, with each value converted by
        // getString; an empty object gives an empty map.
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = jsonObject.getString(key);
            result.put(key,value);
        }

        return result;
    }

    /**
     * This is a selection sort. Each pass picks the smallest orderBy among the items not yet
     * picked. For orderBy values 5, 2 and 9, it picks index 1, then 0, then 2.
     */
    private void sortDataSetByOrderBy() {
        ArrayList<CommunityListItemData> sortedList = new ArrayList<>();
        // picked marks the indexes already moved to sortedList, so each item is taken exactly
        // once.
        boolean[] picked = new boolean[mDataSet.size()];

        for(int j=0; j< mDataSet.size(); j++) {
            int minOrderByFromCurrentBatch = Integer.MAX_VALUE;
            int selectedId = -1;

            for(int i=0; i< mDataSet.size(); i++) {
                // The selectedId < 0 test takes the first unpicked item even if its orderBy is
                // Integer.MAX_VALUE. The strict < keeps the lowest index among equal values, so
                // ties keep file order; for example, two entries with orderBy 3 at indexes 0 and 2
                // come out as 0, then 2.
                if(!picked[i] && (selectedId < 0 || mDataSet.get(i).orderBy < minOrderByFromCurrentBatch)) {
                    minOrderByFromCurrentBatch = mDataSet.get(i).orderBy;
                    selectedId = i;
                }
            }

            picked[selectedId] = true;
            sortedList.add(mDataSet.get(selectedId));
        }

        // The nested loops make the sort quadratic in the number of entries; the sorted list
        // replaces the parsed one.
        mDataSet = sortedList;
    }

    private static class CommunityListItemData {
        public String name;
        public String imageUrl;
        public HashMap<String, String> descriptionMap;
        public String imageNameLocal;
        public int id;
        public int orderBy;
        public String link;

        public CommunityListItemData() {
            descriptionMap = new HashMap<>();
        }
    }
}
