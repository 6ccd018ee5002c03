/*
 * Builds a RecyclerView list from a JSON array that the constructor reads once from assets and
 * sorts ascending by orderBy. Each entry is bound to one of two layouts chosen by the menu flag.
 * Icons are decoded from assets on every bind and kept on the holder. onDestroy drops the activity
 * reference, and after that binding and clicks return early.
 */
package freshApps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists other apps from the bundled JSON list in assets, sorted by orderBy. The menu version
 * shows at most ten entries and fills only icon and title. A tap starts the app when it is
 * installed, otherwise opens its store link.
 */
public class FreshAppsAdapter extends RecyclerView.Adapter<FreshAppsAdapter.ViewHolder> {

    /**
     * Nulled by onDestroy; onBindViewHolder and the click listener both test it before use.
     */
    private MainActivity mActivity;
    /**
     * Set once in the constructor and never reloaded or changed, so the adapter sends no change
     * notifications.
     */
    private ArrayList<FreshAppsListItemData> mDataSet;
    private boolean mIsMenuVersion = false;

    /**
     * One JSON entry. Each field comes from the key of the same name, except androidAppId, whose
     * key is held in Constants, and descriptionMap, which comes from "descr".
     */
    public static class FreshAppsListItemData {
        public int id;
        public String name;
        public String imageUrl;
        public String imageNameLocal;
        public String link;
        public String androidAppId;
        public int orderBy;
        public HashMap<String, String> descriptionMap = new HashMap<>();
        public String price;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mClickableContainer;

        ImageView mBgImage;
        TextView mTitleText;
        TextView mDescriptionText;
        TextView mPriceText;

        int mBoundPosition;
        Bitmap mAttachedBitmap = null;

        /**
         * Child views are looked up once per holder, and the same lookups run for both layouts.
         */
        public ViewHolder(LinearLayout itemContainer) {
            super(itemContainer);

            mBgImage = (ImageView) itemContainer.findViewById(R.id.fresh_apps_icon);
            mTitleText = (TextView) itemContainer.findViewById(R.id.fresh_apps_list_item_title_text);
            mDescriptionText = (TextView) itemContainer.findViewById(R.id.fresh_apps_list_item_description_text);
            mPriceText = (TextView) itemContainer.findViewById(R.id.fresh_apps_list_item_price);
            mClickableContainer = (LinearLayout) itemContainer.findViewById(R.id.fresh_apps_clickable_list_item);
        }
    }

    public FreshAppsAdapter(MainActivity activity, boolean isMenuVersion) {
        mActivity = activity;
        mIsMenuVersion = isMenuVersion;
        // Parsing runs synchronously on the calling thread, so construction does file and JSON
        // work.
        mDataSet = loadJSONData(activity);
    }

    /**
     * Reads the bundled list, sorted by orderBy. Any error gives an empty list.
     */
    public static ArrayList<FreshAppsListItemData> loadJSONData(MainActivity activity) {
        ArrayList<FreshAppsListItemData> dataSet = new ArrayList<>();
        String localJSON = FileSystemUtils.readFileFromAssets(activity,
                Constants.LDP_FRESH_APPS_ASSETS_PATH + Constants.LDP_FRESH_APPS_LOCAL_CONFIG_NAME);
        // A missing asset is logged and gives an empty list instead of an exception.
        if (localJSON == null) {
            MiscUtils.log("Fresh apps list is missing in assets", true);
            return dataSet;
        }

        // Every key is required. getInt and getString throw on a missing or mistyped value, and
        // one bad entry discards the whole list, not just that entry.
        try {
            JSONArray jsonArray = new JSONArray(localJSON);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);

                FreshAppsListItemData dataItem = new FreshAppsListItemData();
                dataItem.id = jsonItem.getInt("id");
                dataItem.imageNameLocal = jsonItem.getString("imageNameLocal");
                dataItem.imageUrl = jsonItem.getString("imageUrl");
                dataItem.link = jsonItem.getString("link");
                dataItem.androidAppId = jsonItem.getString(Constants.LDP_FRESH_APPS_ANDROID_APP_ID);
                dataItem.name = jsonItem.getString("name");
                dataItem.orderBy = jsonItem.getInt("orderBy");
                dataItem.descriptionMap = getDescriptionMap(jsonItem.getJSONObject("descr"));
                dataItem.price = jsonItem.getString("price");

                dataSet.add(dataItem);
            }
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return new ArrayList<>();
        }

        // Ties in orderBy keep their order from the file.
        return sortDataSetByOrderBy(dataSet);
    }

    /**
     * Copies every key of the object with its value as a string.
     */
    private static HashMap<String, String> getDescriptionMap(JSONObject json) throws JSONException {
        HashMap<String, String> result = new HashMap<>();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, json.getString(key));
        }

        return result;
    }

    /**
     * Stable sort by orderBy, lowest first.
     */
    private static ArrayList<FreshAppsListItemData> sortDataSetByOrderBy(ArrayList<FreshAppsListItemData> dataSet) {
        // Sorts a copy, so the argument keeps its parsed order.
        ArrayList<FreshAppsListItemData> resultDataSet = new ArrayList<>(dataSet);
        Collections.sort(resultDataSet, new Comparator<FreshAppsListItemData>() {
            @Override
            public int compare(FreshAppsListItemData a, FreshAppsListItemData b) {
                // Integer.compare avoids the overflow that subtracting large or negative orderBy
                // values could cause.
                return Integer.compare(a.orderBy, b.orderBy);
            }
        });
        return resultDataSet;
    }

    public void onDestroy() {
        mActivity = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LinearLayout newView;

        // The same flag later makes onBindViewHolder skip description and price.
        if (!mIsMenuVersion) {
            newView = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fresh_apps_list_item, viewGroup, false);
        } else {
            newView = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fresh_apps_list_item_menu, viewGroup, false);
        }
        return new ViewHolder(newView);
    }

    private void startGooglePlayIntent(String link) {
        // Called only from the click listener, after its null check on mActivity.
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // After onDestroy the activity is gone, so binding is skipped.
        if (mActivity == null)
            return;

        holder.mBoundPosition = position;
        final FreshAppsListItemData itemData = mDataSet.get(position);

        // Decoded again on every bind, including rebinds of a recycled holder, and replaces the
        // bitmap of the holder's previous item.
        holder.mAttachedBitmap = FileSystemUtils.loadBitmapFromAssets(mActivity,
                Constants.LDP_FRESH_APPS_ASSETS_PATH + itemData.imageNameLocal);
        holder.mBgImage.setImageBitmap(holder.mAttachedBitmap);

        holder.mTitleText.setText(itemData.name);

        // Only the full list fills description and price.
        if (!mIsMenuVersion) {
            holder.mDescriptionText.setText(MiscUtils.getHashMapStringForCurrentLocale(itemData.descriptionMap, mActivity));
            holder.mPriceText.setText(itemData.price);
        }

        // Each bind sets a new listener over the one from the holder's previous item; itemData is
        // captured, so the click acts on the item bound now.
        holder.mClickableContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can outlive onDestroy, so the activity is checked again at click
                // time.
                if (mActivity == null)
                    return;

                // Launch the installed app by its package name, otherwise open the store link.
                Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(itemData.androidAppId);
                // The intent must also resolve before it is started; otherwise the store link is
                // opened.
                if (launchIntent != null && MiscUtils.isIntentCallable(mActivity, launchIntent)) {
                    mActivity.startActivity(launchIntent);
                } else {
                    startGooglePlayIntent(itemData.link);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The menu version caps the list at 10.
        if (mIsMenuVersion && mDataSet.size() > 10)
            return 10;
        return mDataSet.size();
    }
}
