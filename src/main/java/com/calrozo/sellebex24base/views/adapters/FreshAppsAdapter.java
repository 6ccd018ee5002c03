/*
 * Shows a list of other apps described by a JSON file in the assets, either in a full layout with
 * description and price or in a shorter menu layout capped at ten rows. The constructor parses the
 * file into item records and orders them by their orderBy value. Binding loads each icon bitmap
 * from the assets and sets a click handler that launches the app if it is installed and otherwise
 * opens its store link. onDestroy clears the activity reference, after which binding does nothing.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshAppsAdapter extends RecyclerView.Adapter<FreshAppsAdapter.ViewHolder>
{

    /**
     * Needed for asset access, string lookup and starting activities; set to null by onDestroy.
     */
    private MainActivity mActivity;
    private ArrayList<FreshAppsListItemData> mDataSet;
    /**
     * Number of parsed records. getItemCount reads this rather than the list size, and it is reset
     * to 0 when parsing fails, so the null list is never indexed.
     */
    private int mRecordsCount;
    private boolean mIsMenuVersion = false;

    /**
     * One parsed JSON entry; descriptionMap holds the key and text pairs of the entry's "descr"
     * object.
     */
    private static class FreshAppsListItemData
    {
        public int id;
        public String name;
        public String imageUrl;
        public String imageNameLocal;
        public String link;
        public int orderBy;
        public HashMap<String, String> descriptionMap = new HashMap<>();
        public String price;
    }


    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout mClickableContainer;

        ImageView    mBgImage;
        TextView     mTitleText;
        TextView     mDescriptionText;
        TextView     mPriceText;

        int mBoundPosition;
        /**
         * Bitmap decoded from the assets for this row; replaced each time the holder is bound.
         */
        Bitmap mAttachedBitmap = null;

        public ViewHolder(LinearLayout itemContainer)
        {
            super(itemContainer);

            mBgImage = (ImageView) itemContainer.findViewById(R.id.fresh_apps_icon);
            mTitleText = (TextView) itemContainer.findViewById(R.id.fresh_apps_list_item_title_text);
            mDescriptionText = (TextView) itemContainer.findViewById(R.id.fresh_apps_list_item_description_text);
            mPriceText = (TextView) itemContainer.findViewById(R.id.fresh_apps_list_item_price);
            mClickableContainer = (LinearLayout) itemContainer.findViewById(R.id.fresh_apps_clickable_list_item);
        }
    }

    public FreshAppsAdapter(MainActivity activity, boolean isMenuVersion)
    {
        mActivity = activity;
        mIsMenuVersion = isMenuVersion;
        loadLocalDataSet();
    }

    /**
     * Copies every key of the JSON object into a map, with each value read as a string; an empty
     * object gives an empty map.
     */
    private HashMap<String, String> getDescriptionMap(JSONObject json) throws JSONException
    {
        HashMap<String, String> result = new HashMap<>();

        Iterator<String> keys = json.keys();

        while(keys.hasNext())
        {
            String key = keys.next();

            String text = json.getString(key);
            result.put(key, text);
        }

        return result;
    }

    public void onDestroy()
    {
        mActivity = null;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        LinearLayout newView;

        if (!mIsMenuVersion)
        {
            newView = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fresh_apps_list_item, viewGroup, false);
        }
        else
        {
            newView = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fresh_apps_list_item_menu, viewGroup, false);
        }
        return new FreshAppsAdapter.ViewHolder(newView);
    }

    private void loadLocalDataSet()
    {
        mDataSet = new ArrayList<>();
        // The path is relative to the assets folder; icons are read from the same "FreshApps"
        // folder during binding.
        String localJSON = FileSystemUtils.readFileFromAssets(
                mActivity,
                "FreshApps/android.sellebex24.other_apps_config_v1.txt");


        try
        {
            JSONArray jsonArray = new JSONArray(localJSON);
            // Set before the items are parsed; if any item lacks a required key, the catch below
            // resets it to 0 and drops the whole list.
            mRecordsCount = jsonArray.length();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonItem = jsonArray.getJSONObject(i);

                FreshAppsListItemData dataItem = new FreshAppsListItemData();
                dataItem.id = jsonItem.getInt("id");
                dataItem.imageNameLocal = jsonItem.getString("imageNameLocal");
                dataItem.imageUrl = jsonItem.getString("imageUrl");
                dataItem.link = jsonItem.getString("link");
                dataItem.name = jsonItem.getString("name");
                dataItem.orderBy = jsonItem.getInt("orderBy");
                dataItem.descriptionMap = getDescriptionMap(jsonItem.getJSONObject("descr"));
                dataItem.price = jsonItem.getString("price");

                mDataSet.add(dataItem);
            }

            sortDataSetByOrderBy();
        }
        catch (JSONException e)
        {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            mDataSet = null;
            mRecordsCount = 0;
        }
    }

    /**
     * Selection sort: each pass takes the entry with the smallest orderBy strictly greater than
     * the one taken last. For orderBy values 3, 1, 2 the passes pick indices 1, 2 and 0. It relies
     * on distinct orderBy values.
     */
    private void sortDataSetByOrderBy()
    {
        ArrayList<FreshAppsListItemData> resultDataSet = new ArrayList<>();
        int value = -1;

        for (int i = 0; i < mDataSet.size(); i++)
        {
            int minDataIndex = 0;
            int minValue = Integer.MAX_VALUE;
            for (int j = 0; j < mDataSet.size(); j++)
            {
                if (mDataSet.get(j).orderBy < minValue && mDataSet.get(j).orderBy > value)
                {
                    minValue = mDataSet.get(j).orderBy;
                    minDataIndex = j;
                }
            }
            value = minValue;
            resultDataSet.add(mDataSet.get(minDataIndex));
        }

        mDataSet = resultDataSet;
    }

    /**
     * Opens the link with ACTION_VIEW, letting the system choose the app that handles it.
     */
    private void startGooglePlayIntent(String link)
    {
        mActivity.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(link)));
    }

    // This method called when view is disappeared from screen.
    @Override
    public void onViewRecycled(ViewHolder holder)
    {
        if (holder.mAttachedBitmap != null)
        {
            // Bitmap is not recycled here because it can be attached to a view again later.
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // After onDestroy there is no activity to load assets with, so the row is left as it is.
        if (mActivity == null)
            return;

        holder.mBoundPosition = position;
        final FreshAppsListItemData itemData = mDataSet.get(position);

        holder.mAttachedBitmap = FileSystemUtils.loadBitmapFromAssets(mActivity, "FreshApps/" + itemData.imageNameLocal);
        holder.mBgImage.setImageBitmap(holder.mAttachedBitmap);

        holder.mTitleText.setText(itemData.name);

        // In the menu layout, description and price are not filled.
        if (!mIsMenuVersion)
        {
            holder.mDescriptionText.setText(MiscUtils.getHashMapStringForCurrentLocale(itemData.descriptionMap, mActivity));
            holder.mPriceText.setText(itemData.price);
        }

        holder.mClickableContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Takes the text after the first '=' up to any '&' as the package name; for
                // example, "details?id=com.example.app&hl=en" gives "com.example.app".
                String packageId = itemData.link.substring(itemData.link.indexOf("=") + 1, itemData.link.length());
                int paramsIndex = packageId.indexOf("&");
                if (paramsIndex >= 0)
                    packageId = packageId.substring(0, paramsIndex);

                // Try to launch the installed app by its package name, otherwise open the store link.
                Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(packageId);
                // getLaunchIntentForPackage returns null when no app with that package is
                // installed.
                if (launchIntent == null)
                {
                    startGooglePlayIntent(itemData.link);
                }
                else
                {
                    // Even with a launch intent, the store link is used when isIntentCallable
                    // rejects the intent.
                    if (MiscUtils.isIntentCallable(mActivity, launchIntent))
                        mActivity.startActivity(launchIntent);
                    else
                    {
                        startGooglePlayIntent(itemData.link);
                    }
                }

            }
        });

    }

    @Override
    public int getItemCount()
    {
        int result;

        // The menu layout shows at most 10 records: 14 records give 10 rows, and 7 give 7.
        if (!mIsMenuVersion)
        {
            result = mRecordsCount;
        }
        else if (mRecordsCount > 10)
                result = 10;
            else
                result = mRecordsCount;

        return result;
    }
}
