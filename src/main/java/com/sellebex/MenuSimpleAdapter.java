/*
 * One SimpleAdapter subclass backs several menus, chosen by the type byte given to the
 * constructor. SimpleAdapter binds each row first, and then getView decorates it for that type: a
 * new-presets counter and custom icons on the main menu, new and price markers on the preset list,
 * a fixed inactive row in the store, and thumbnails fetched in the background for the video feed.
 * Preset markers read lists given through the setters and indexed by row position. Unlock state
 * comes from a server map when one is set, and from SharedPreferences otherwise.
 */
package com.sellebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import androidx.collection.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calrozo.sellebex24.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuSimpleAdapter extends SimpleAdapter{
	
	Context context;
	Activity activity;
	private byte type;
	/**
	 * The menu kind chooses the constructor setup and the branch taken in getView, isEnabled and
	 * the view-type methods.
	 */
	public static final byte MENU_TYPE_MAIN = 0;
	public static final byte MENU_TYPE_OPEN_PRESET = 1;
	public static final byte MENU_TYPE_STORE = 2;
	public static final byte MENU_TYPE_RECORDS = 3;
	public static final byte MENU_TYPE_VIDEO_FEED = 4;
	private ArrayList<HashMap<String, String>> mData;
	/**
	 * Icons keyed by row position, shown in place of the bound icon on the main menu.
	 */
	private SparseArray<Bitmap> customItems;
	/**
	 * The store row at this position is a non-clickable remark: it is disabled and gets view type
	 * 1.
	 */
	private static final int storeRemarkNum = 4;
	private boolean isClickable = true;
	private String[] videoLinks;
	private ArrayList<Boolean> listenedStates;
	private ArrayList<Short> prices;
	/**
	 * Parallel to the rows: paidIds holds -1 for a free preset and otherwise the id checked for
	 * unlocks, and prices gives the number shown on locked rows.
	 */
	private ArrayList<Short> paidIds;
	private SharedPreferences prefs;
	/**
	 * Ids the server reports as unlocked; while null, unlock state is read from the
	 * paidIdUnlocked_<id> preference.
	 */
	private HashMap<Short, Boolean> unlockedPresets;
	private OnRenderedNativeAdsListener onRenderedNativeAdsListener;
	
	// Video Feed
	private LruCache<Integer, Bitmap> mMemoryCache;
	
	public MenuSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, byte type){
		
		super(context, data, resource, from, to);
		
		this.type = type;
		switch(type){
		case MENU_TYPE_MAIN:
			mData = (ArrayList<HashMap<String, String>>) data;
			this.context = context;
			break;
		case MENU_TYPE_STORE:
			// Store menus must be built with an Activity, whose inflater creates the inactive row.
			activity = (Activity) context;
			break;
		case MENU_TYPE_VIDEO_FEED:
			// Cache budget in kilobytes, e.g. a 256 MB heap gives 262144 KB and a 65536 KB cache.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/4th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 4;

			// Only video-feed adapters create a cache, so the cache methods need that type.
			// Entries weigh their pixel memory in KB, e.g. a 480×360 bitmap at 4 bytes per pixel
			// counts 675.
			mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(Integer key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
				
					return (Build.VERSION.SDK_INT >= 19 ? bitmap.getAllocationByteCount() / 1024 : 
						(Build.VERSION.SDK_INT >= 12 ? bitmap.getByteCount() / 1024 : bitmap.getRowBytes() * bitmap.getHeight() / 1024));
				}
			};
			break;
		}
		
		prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Keeps the first bitmap stored for a position, and a later download for the same row is
	 * dropped.
	 */
	public void addBitmapToMemoryCache(int key, Bitmap bitmap) {
	       if (getBitmapFromMemCache(key) == null) {
	           mMemoryCache.put(key, bitmap);
	       }
	}

	public Bitmap getBitmapFromMemCache(int key) {
	       return mMemoryCache.get(key);
	}
	
	/**
	 * An icon registered for a position makes getView show it and notify the native-ads listener
	 * for that row.
	 */
	public void addCustomItem(int pos, Bitmap icon){
		if (customItems == null){
			customItems = new SparseArray<Bitmap>(1);
		}
		customItems.put(pos, icon);
	}
	
	public void setVideoLinks(String[] linksArray){
		videoLinks = linksArray;
	}
	
	public String getVideoLink(int position){
		return videoLinks[position];
	}
	
	public void setListenedStates(ArrayList<Boolean> list){
		listenedStates = list;
	}
	
	/**
	 * Ignored until a list is set, and the index must fall inside that list.
	 */
	public void setListenedState(int presetNumInAdapter, boolean isListened){
		if (listenedStates != null){
			listenedStates.set(presetNumInAdapter, isListened);
		}
	}
	
	public void setPrices(ArrayList<Short> list){
		prices = list;
	}
	
	public void setPaidIds(ArrayList<Short> list){
		paidIds = list;
	}
	
	public void setUnlockedPresets(HashMap<Short, Boolean> list){
		unlockedPresets = list;
	}
	
	/**
	 * Rows past the end of paidIds count as paid; inside the list, only -1 means free.
	 */
	public boolean isPresetPaid(int position){
		if (paidIds.size() > position){
			return paidIds.get(position) != -1;
		}
		else{
			return true;
		}
	}
	
	public boolean isUnlockedPresetsListAcquired(){
		return unlockedPresets != null;
	}
	
	/**
	 * Rows past paidIds count as locked and free rows are always unlocked, e.g. paid id 7 with no
	 * server map reads the preference paidIdUnlocked_7.
	 */
	public boolean isPresetUnlocked(int position){
		if (paidIds.size() > position){
			short paidId = paidIds.get(position);
			if (paidId == -1){
				return true;
			}
			else{
				if (unlockedPresets == null){
					return prefs.getBoolean("paidIdUnlocked_" + Short.toString(paidId), false);
				}
				else{
					if (unlockedPresets.containsKey(paidId)){
						return true;
					}
					else{
						return false;
					}
				}
			}
		}
		else{
			return false;
		}
	}
	
	
	public short getPresetPrice(int position){
		if (prices.size() > position){
			return prices.get(position);
		}
		else{
			return -1;
		}
	}
	
	/**
	 * Returns -1 for rows past the list, the same value used to mark free presets.
	 */
	public short getPresetPaidId(int position){
		if (paidIds.size() > position){
			return paidIds.get(position);
		}
		else{
			return -1;
		}
	}
	
	public void setOnRenderedNativeAdsListener(OnRenderedNativeAdsListener onRenderedNativeAdsListener){
		this.onRenderedNativeAdsListener = onRenderedNativeAdsListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// SimpleAdapter inflates or reuses the row and binds the mapped fields before the per-type
		// changes below.
		View view = super.getView(position, convertView, parent);
		
		switch (type){
		case MENU_TYPE_MAIN:
			// Show number of new presets
			TextView newPresetsCounter = (TextView) view.findViewById(R.id.newIndicator);
			// Only the first main-menu row shows the counter, and the other rows hide it so
			// recycled views don't keep it.
			if (position == 0){
				int unopenedPresets = Tools.getNewPresetsAmount(context);
				if (unopenedPresets > 0){
					newPresetsCounter.setVisibility(View.VISIBLE);
					newPresetsCounter.setText(Integer.toString(unopenedPresets));
				} else {
					newPresetsCounter.setVisibility(View.INVISIBLE);
				}
			} else {
				newPresetsCounter.setVisibility(View.INVISIBLE);
			}
			
			ImageView icon = (ImageView) view.findViewById(R.id.pic);
			if (customItems != null){
				Bitmap iconBitmap = customItems.get(position, null); 
				if (iconBitmap != null){
					icon.setImageBitmap(iconBitmap);
					// The listener gets the row view each time a custom-icon row is drawn, so it
					// can run many times for one row.
					if (onRenderedNativeAdsListener != null){
						onRenderedNativeAdsListener.onNativeAdsRendered((ViewGroup)view);
					}
				}
			}
			break;
		case MENU_TYPE_OPEN_PRESET:
			// The size checks let rows past the supplied lists keep the layout's default
			// indicators.
			if (listenedStates.size() > position){
				View newIndicator = view.findViewById(R.id.newIndicator);
				if (listenedStates.get(position)){
					newIndicator.setVisibility(View.INVISIBLE);
				}
				else{
					newIndicator.setVisibility(View.VISIBLE);
				}
			}
			if (paidIds.size() > position){
				short paidId = paidIds.get(position);
				TextView priceTW = (TextView) view.findViewById(R.id.priceIndicator);

				if (paidId == -1){
					priceTW.setVisibility(View.INVISIBLE);
				}
				else{
					boolean isUnlocked;
					if (unlockedPresets != null){
						isUnlocked = unlockedPresets.containsKey(paidId);
					}
					else{
						isUnlocked = prefs.getBoolean("paidIdUnlocked_" + Short.toString(paidId), false);
					}
					if (isUnlocked){
						priceTW.setVisibility(View.INVISIBLE);
					}
					else{
						priceTW.setVisibility(View.VISIBLE);
						// For every paid row, prices must have an entry at that position.
						short price = prices.get(position);
						priceTW.setText(Short.toString(price));
					}
					
				}
			}
			break;
		case MENU_TYPE_STORE:
			if (position == storeRemarkNum){
				// The inactive row is inflated fresh each time, replacing the bound view.
				view = activity.getLayoutInflater().inflate(R.layout.list_inactive_item, null);
			}
			break;
		case MENU_TYPE_RECORDS:
			break;
		case MENU_TYPE_VIDEO_FEED:
			// The video id is whatever follows the fixed watch-URL prefix, e.g. a link ending in
			// "?v=abc" gives "abc", so every link must start with exactly that prefix.
			final String videoId = videoLinks[position].substring("http://www.youtube.com/watch?v=".length());
			final String imageLink = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
			final PreviewImageView imageView = (PreviewImageView) view.findViewById(R.id.videoImage);
			// Hidden until a bitmap is set, so a recycled view never shows the previous row's
			// thumbnail.
			imageView.setVisibility(View.INVISIBLE);
			// Tags the view with its row, so a download that finishes after the view has been
			// reused for another row does not draw into it.
			imageView.setPos(position);
			
			Bitmap bitmap = getBitmapFromMemCache(position);
			if (bitmap == null){
				new Thread(new Runnable() {
					public void run() {
						int reqPos = position;
						try {
							URL url = new URL(imageLink); 
							// Each uncached row downloads and decodes on its own thread, and a
							// failure leaves the image hidden.
							final Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
							if (bitmap == null) return;
							// Cached even if the view has moved on to another row, so the next
							// bind of this row uses the cached bitmap.
							addBitmapToMemoryCache(reqPos, bitmap);
							imageView.post(new Runnable() {
								public void run() {
									if (imageView.getPos() == position){
										imageView.setVisibility(View.VISIBLE);
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
					}
				}).start();
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
			}

			break;
		}
		
		return view;
	}

    @Override
    public boolean isEnabled(int position) {
    	// With clicks off, every row is disabled; otherwise the store disables only its remark
    	// row.
    	if (isClickable){
    		if (type == MENU_TYPE_STORE){
        		switch(position){
        		case storeRemarkNum:
        			return false;
    			default:
    				return true;
        		}
        	}
    	    return super.areAllItemsEnabled();
    	}
    	else{
    		return false;
    	}
    }
    
    @Override
    public int getViewTypeCount() {
    	// The store's second view type keeps its inflated remark row from being passed back as
    	// convertView for ordinary rows.
    	if (type != MENU_TYPE_STORE){
    		return super.getViewTypeCount();
    	}
    	else{
    		return 2;
    	}
    }

    @Override
    public int getItemViewType(int position) {
    	if (type == MENU_TYPE_STORE){
    		if (position == storeRemarkNum){
    			return 1; // inactive item
    		}
    		else{
    			return 0;
    		}
    	}
    	else{
    		return super.getItemViewType(position);
    	}
    }
    
    public void setClickable(boolean isClickable){
    	this.isClickable = isClickable;
    }
    
    
    /**
     * Callback for rows that carry a custom icon; it receives the row view.
     */
    public static interface OnRenderedNativeAdsListener{
    	public void onNativeAdsRendered(ViewGroup window);
    }

}
