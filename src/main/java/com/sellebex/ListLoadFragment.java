/*
 * Shows one list screen whose rows and click behaviour depend on a type byte that setType must set
 * before the view is created: a main menu, the preset list, saved recordings, a coin store, more
 * games or a remote video feed. onCreateView builds a SimpleAdapter of name and pic maps for that
 * type. The video feed is fetched on a background thread and handed back through a Handler on the
 * main thread. onListItemClick dispatches on the same type and the clicked position; locked
 * presets open a purchase preview, and unlocked ones are checked on disk and then either opened or
 * downloaded. Results from the preview return in onActivityResult, which can buy, start sign-in or
 * open the preset. The adapter, the preset map and the purchase ids are fields shared between
 * these paths.
 */
package com.sellebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.inmobi.monetization.IMNative;
import com.calrozo.sellebex24.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several paths cast the host activity to MenuActivity, so the fragment has to be attached to one.
 */
public class ListLoadFragment extends ListFragment {
	/**
	 * Set in onCreateView to the application context. generateInternalPresetsList and openPreset
	 * cast it to ThisApplication, so it must be the application object.
	 */
	Context context;
	ViewGroup parentView;
    /**
     * The adapter that clicks consult. setPurchasesList stores a new adapter here without
     * installing it. setUnlockedPresetsList also stores one here while the list keeps the adapter
     * it already has.
     */
    SimpleAdapter adapter;
    /**
     * Picks the screen: 0 main menu, 1 presets, 2 records, 5 buy coins, 6 more games, 7 video
     * feed. It is read in onCreateView, onViewCreated and every click, so it has to be set first.
     */
    byte type;
    /**
     * Store product ids indexed by store row, filled by setPurchasesList. A buy-coins click at a
     * position at or past its length goes to promo code entry instead of a purchase.
     */
    private String[] purchasesIds;
    /**
     * Read together with moreGamesLinks by list position when type is 6: one supplies the name for
     * analytics, the other the link to open.
     */
    String[] moreGamesNames;
    String[] moreGamesLinks;
    private List<HashMap<String, String>> aList;
    /**
     * Preset JSON keyed by display name, rebuilt by createAdapterForPresetsList. Clicks find a
     * preset by the text of its row, so two presets with one name leave only the later one here.
     */
    private HashMap<String, JSONObject> presetsMap;
    /**
     * Assigned only on the records path of onCreateView; the records click builds the file path
     * from it.
     */
    File recordsDirectory;
    /**
     * -1 means no pending preset. It is only read and written through getPendingPreset and
     * setPendingPreset.
     */
    private int openPendingPreset = -1;
    /**
     * Request code for the BuyPresetActivity launch; onActivityResult ignores results with any
     * other code.
     */
    private static final int REQ_CODE_BUY_PRESET = 7520;
    /**
     * When BuyPresetActivity returns this result code, onActivityResult starts user-initiated
     * sign-in.
     */
    public static final int RESULT_CODE_NEED_SIGN_IN = 58286;
    /**
     * Detached in onDestroy; a click on a custom link row reports the click to it first.
     */
    private IMNative inmobiNativeAd;
    /**
     * Links for main-menu positions past 13, looked up in the default branch of the menu click.
     */
    private SparseArray<String> customItemsLinks;
    
    /**
     * Redraws the rows when the local broadcast "new-presets-updated" arrives. Only the main menu
     * registers it, and onDestroy unregisters it.
     */
    private BroadcastReceiver newPresetsAmountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The null check skips the redraw when there is no list view to refresh.
			ListView view = getListView();
			if (view != null) {
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}
	};
	
    /**
     * Inflates the layout and fills the list for the current type. For the video feed the method
     * returns with no adapter set, and the Handler installs one once the download finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	parentView = (ViewGroup) inflater.inflate(R.layout.load_list, container, false);
    	// Later casts to ThisApplication depend on this being the application context rather than
    	// the activity.
    	context = this.getActivity().getApplicationContext();
    	
    	switch (type) {
    	
    	case 0: // main menu
	        // These rows map one to one to click positions 0 to 8 in onListItemClick. The strings,
	        // the icons in menuImages and the click cases must keep the same order, and menuImages
	        // needs at least as many entries as menuItems.
	        String [] menuItems = {
	        		context.getString(R.string.open_preset),
	        		context.getString(R.string.store),
	        		context.getString(R.string.records),
	        		context.getString(R.string.tempo),
	        		context.getString(R.string.video_feed), 
	        		context.getString(R.string.pitch),		
	        		context.getString(R.string.facebook),
	        		context.getString(R.string.contact_us),
	        		context.getString(R.string.download_loop_pads_24)
	        		};
	        int [] menuImages = {R.drawable.icon_open, R.drawable.icon_store, R.drawable.icon_record, R.drawable.icon_tempo, R.drawable.icon_more_games, R.drawable.icon_pitch,R.drawable.icon_facebook,R.drawable.icon_contact_us,R.drawable.icon_more_games};
	        aList = new ArrayList<HashMap<String, String>>();
	        for(int i=0;i<menuItems.length;i++){
	            HashMap<String, String> hm = new HashMap<String, String>();
	            hm.put("name", menuItems[i]);
	            // The drawable id is stored as a string because SimpleAdapter treats a numeric
	            // string bound to an ImageView as an image resource id.
	            hm.put("pic", Integer.toString(menuImages[i]) );
	            aList.add(hm);
	        }
	        String[] from = { "name", "pic" };
	           int[] to = { R.id.name, R.id.pic};
	        // The final byte is the adapter mode. This class passes 0 for the menu, 1 for presets,
	        // 2 for the store, 3 for the single inactive placeholder and 4 for the video feed.
	        adapter = new MenuSimpleAdapter(context, aList, 
			R.layout.listview_item, from, to, (byte)0);
	           
	        setListAdapter(adapter);
	        // Registered with the activity; onDestroy unregisters it with the same manager.
	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
      			  newPresetsAmountReceiver, new IntentFilter("new-presets-updated"));
	    	break;
		case 1: // presets
			adapter = createAdapterForPresetsList();
	        setListAdapter(adapter);
	        break;	 
		case 2: // records
			// if external storage not available, show message
			String state = Environment.getExternalStorageState(); 
			// Both mounted and read-only states pass, because this screen only lists and plays
			// files.
			if (!Environment.MEDIA_MOUNTED.equals(state) &&
					!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				adapter = createEmptyAdapter(
						context.getResources().getString(R.string.ext_storage_not_available));
				setListAdapter(adapter);
				break;					
			}

			// The recordings folder is a public directory with this name on external storage.
			recordsDirectory = new File(Environment.getExternalStoragePublicDirectory(
					"Sellebex records").getPath());
			
			// if directory for records doesn't exist, show message
			if(!recordsDirectory.exists()) {
				adapter = createEmptyAdapter(
							context.getResources().getString(R.string.no_records));
				setListAdapter(adapter);
	    		break;
	    	}
			
			// if directory for records exists but it is empty, show message
	    	String[] filesRecords = recordsDirectory.list();	    	
			// File.list returns null when the path is not a directory or cannot be read. Both
			// cases show the same no-records row as an empty folder.
			if(filesRecords == null || filesRecords.length==0) {
				adapter = createEmptyAdapter(
							context.getResources().getString(R.string.no_records));
				setListAdapter(adapter);
	    		break;
			}

			// if files exists, add them to the list
			if(filesRecords!=null) {
				aList = new ArrayList<HashMap<String, String>>();
		        for(int i=0;i < filesRecords.length;i++){
		            HashMap<String, String> hm = new HashMap<String, String>();
		            // Each file name becomes a row label. The records click rebuilds the full path
		            // from recordsDirectory and this name, so the label must stay the bare file
		            // name.
		            hm.put("name", filesRecords[i]);
		            aList.add(hm);
		        }
		        
				adapter = new SimpleAdapter(context, aList, 
						R.layout.listview_item, new String[] {"name"}, new int[] {R.id.name});
			}
			
			setListAdapter(adapter);
			break;
				
		case 7: // video feed
			// Offline, a single inactive row with the no-connection message is shown and no
			// request is made.
			if (!Tools.isNetworkConnected(getActivity())) {
				adapter = createEmptyAdapter(getResources().getString(R.string.no_connection));
				setListAdapter(adapter);
				break;
			}

			// each feed entry is "link##title"
			final Handler videoFeedHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					// The error paths send an empty message. Message.getData then gives an empty
					// Bundle whose getInt returns 0, so the failure row is shown.
					if (data.getInt("status") == 200) {
						String[] feedEntries = data.getStringArray("response");
						ArrayList<HashMap<String, String>> feedList =
								new ArrayList<HashMap<String, String>>(feedEntries.length);
						String[] links = new String[feedEntries.length];
						for (int i = 0; i < feedEntries.length; i++) {
							// An entry "L##T" gives link "L" and label "T". An entry without "##"
							// keeps the whole text as the link and uses the fixed fallback label.
							String[] entryArray = feedEntries[i].split("##");
							HashMap<String, String> hm = new HashMap<String, String>();
							// links is indexed like the rows, so getVideoLink(position) in the
							// click handler finds the link of the tapped row.
							links[i] = entryArray[0];
							try {
								hm.put("name", entryArray[1]);
							} catch (ArrayIndexOutOfBoundsException e) {
								hm.put("name", "Drum Pads 24");
							}
							feedList.add(hm);
						}
						adapter = new MenuSimpleAdapter(context, feedList, 
								R.layout.video_feed_item, new String[] {"name"}, new int[] {R.id.name}, (byte)4);
						((MenuSimpleAdapter) adapter).setVideoLinks(links);
					} else {
						adapter = createEmptyAdapter(getResources().getString(R.string.can_not_load_video_feed));
					}
					setListAdapter(adapter);
				}
			};

			// The HTTP request runs off the main thread, and every outcome ends in one message to
			// videoFeedHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpResponse response = httpClient.execute(
								new HttpGet("http://203.0.113.10/server/videofeed_android.php"));
						int statusCode = response.getStatusLine().getStatusCode();
						Bundle bundle = new Bundle();
						if (statusCode == 200) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							response.getEntity().writeTo(out);
							out.close();
							// The body is split on "####" followed by a line break with an
							// optional carriage return. "a##A####\nb##B####\n" gives ["a##A",
							// "b##B"], because String.split drops the trailing empty piece.
							bundle.putStringArray("response", out.toString().split("####\\r?\\n"));
						} else {
							// For a status other than 200 the body is closed unread, and the
							// Bundle then carries only the status.
							response.getEntity().getContent().close();
						}
						bundle.putInt("status", statusCode);
						Message msg = Message.obtain();
						msg.setData(bundle);
						videoFeedHandler.sendMessage(msg);
					} catch (ClientProtocolException e) {
						// Both exception types end up as the same empty message, which
						// handleMessage reads as a failure.
						videoFeedHandler.sendEmptyMessage(0);
					} catch (IOException e) {
						videoFeedHandler.sendEmptyMessage(0);
					}
				}
			}).start();
			break;
	    default:
	    	break;
		} // end switch
    	    	
    	return parentView;
    } 
    
    @Override
	public void onDestroy() {
        // Unregistered for every type, though only the main menu registers it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
      		newPresetsAmountReceiver);
		super.onDestroy();
		// The native ad is detached after super.onDestroy.
		if (inmobiNativeAd != null) {
			inmobiNativeAd.detachFromView();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		switch (type) {
		case 7: // video feed
			// Only the video feed removes the row dividers; every other type keeps the default
			// ones.
			getListView().setDivider(null);
			break;
		default:
			break;
		}
	}
    
    /**
     * Builds a single inactive row with the given message, bound to itemName in the inactive
     * layout. setClickable(false) is passed so the adapter can treat the row as not clickable.
     */
    private MenuSimpleAdapter createEmptyAdapter(String emptyLabel) {
    	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("name", emptyLabel);
        aList.add(hm);
        
        String[] from = { "name" };
        int[] to = { R.id.itemName };
        
        MenuSimpleAdapter adapter = new MenuSimpleAdapter(context, aList, 
        		R.layout.list_inactive_item, from, to, (byte)3);
        adapter.setClickable(false);
        
        return adapter;
    }

	/**
	 * Turns the store's product JSON strings into four rows fixed by product id, then adds the
	 * remove-ads note and the promo code row. The adapter is only stored, and setAdapter must be
	 * called to show it. In the type 5 click, positions 0 to 3 buy, while positions 4 and 5 both
	 * go to promo code entry because they are not below purchasesIds.length.
	 */
	public void setPurchasesList(ArrayList<String> purchasesList) {
    	int totalItems = 4;
		try {
    		String[] purchasesNames = new String[totalItems];
    		String[] purchasesPrices = new String[totalItems];
    		purchasesIds = new String[totalItems];

	    	int num = 0;
	    	for (String thisPurchase : purchasesList) {
	    		// Each string must hold productId, description and price. A missing key throws
	    		// JSONException, which abandons the whole update with a toast and keeps the
	    		// previous adapter.
	    		JSONObject jPurchase = new JSONObject(thisPurchase);
	    		String id = jPurchase.getString("productId");
	    		if (id.equals("sellebex24.buy200coins"))
    				num = 0;
	    		else if (id.equals("sellebex24.buy450coins"))
	    			num = 1;
	    		else if (id.equals("sellebex24.buy1000coins"))
	    			num = 2;
	    		else if (id.equals("sellebex24.buy2200coins"))
	    			num = 3;
	    		purchasesNames[num] = jPurchase.getString("description");
	    		purchasesPrices[num] = jPurchase.getString("price");
	    		purchasesIds[num] = id;
	    	}
	    	
    		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    		// Rows for products that are not in the list keep null name and price, and their ids
    		// in purchasesIds stay null.
    		for (int i = 0; i < totalItems; i++) {
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("name", purchasesNames[i]);
                hm.put("price", purchasesPrices[i]);
                aList.add(hm);
    		}
    		
    		
    		HashMap<String, String> hm = new HashMap<String, String>();
    		String lZero = context.getResources().getString(R.string.any_purchase_will_remove_ads);
    		hm.put("name", lZero);
    		hm.put("price", "");
    		aList.add(hm);
    		HashMap<String, String> hm2 = new HashMap<String, String>();
    		String lOne = context.getResources().getString(R.string.enter_promo_code);
    		hm2.put("name", lOne);
    		hm2.put("price", "");
    		aList.add(hm2);
    		
    		String[] from = { "name", "price" };
    		int[] to = { R.id.name, R.id.inAppPrice };
    		// A detached fragment gets no new adapter, but purchasesIds has already been replaced
    		// by then.
    		if (this.getActivity() == null) {
    			return;
    		}
    		adapter = new MenuSimpleAdapter(this.getActivity(), aList, R.layout.listview_item, from, to, 
    				(byte)2);
    		
    	} catch (JSONException e) {
    		Toast.makeText(getActivity(), "Play Store reported error", Toast.LENGTH_SHORT).show();
    		Log.e(getActivity().getPackageName(), "JSONException while parsing of purchases list from Play Store");
    		return;
    	}    	
    }
    
    
    
    /**
     * Installs whatever adapter the field holds; it pairs with setPurchasesList, which builds one
     * without installing it.
     */
    public void setAdapter(){
    	setListAdapter(adapter);
    }
    
    /**
     * Reads preset JSON keyed by consecutive ids "1", "2" and on, stopping at the first gap. It
     * sorts the presets by descending orderBy and builds row names plus side lists of opened
     * flags, prices and paid ids aligned with the rows. On malformed or missing JSON the rows fall
     * back to the built-in preset names, and the side lists keep only what was added before the
     * failure.
     */
    private MenuSimpleAdapter createAdapterForPresetsList() {
    	ArrayList<JSONObject> presetsByOrder = new ArrayList<JSONObject>();
    	JSONObject jPresets = Tools.getJSONPresets(context);
        ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        ArrayList<Boolean> openedState = new ArrayList<Boolean>();
        ArrayList<Short> prices = new ArrayList<Short>();
        ArrayList<Short> paidIds = new ArrayList<Short>();
        
        MenuActivity activity = (MenuActivity) this.getActivity();
        
        
        // We assume, that there're consecutive, starting from 1 preset_ids
    	// We establish the order, if found
    	presetsMap = new HashMap<String, JSONObject>();
    	try {
    		SharedPreferences prefs = this.getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    		int curNum = 1;
    		String curNumStr = Integer.toString(curNum);
            // The loop stops at the first missing key: with keys 1, 2 and 4 only presets 1 and 2
            // are listed.
            while (true) {
	    		JSONObject jPreset;
	    		if (jPresets.has(curNumStr))
	    			jPreset = jPresets.getJSONObject(curNumStr);
	    		else 
	    			break;
	    		
	    		// throws if the price isn't numeric
	    		try {
	    			Short.parseShort(jPreset.getString("price"));
	    		} catch (JSONException e) {}
	    		
    			// A preset without orderBy sorts as 0.
    			int orderBy = 0;
	    		try {orderBy = Integer.parseInt(jPreset.getString("orderBy"));} 
				catch (JSONException e) {}	
	    		
	    		// keep presets sorted by descending orderBy
	    		boolean inserted = false;
	    		// The new preset goes in front of the first entry whose orderBy is no greater than
	    		// its own, so ties put later ids first. With orderBy 5, 3 and 5 for ids 1, 2 and
	    		// 3, the order is id 3, id 1, id 2.
	    		for (int i = 0; i < presetsByOrder.size(); i++) {
	    			JSONObject object = presetsByOrder.get(i);
	    			int curOrderBy = 0; 
	    			try {curOrderBy = Integer.parseInt(object.getString("orderBy"));}
	    			catch (JSONException e) {}
	    			if (orderBy >= curOrderBy) {
	    				presetsByOrder.add(i,jPreset);
	    				inserted = true;
	    				break;
	    			}
	    		}
	    		if (!inserted) {
	    			presetsByOrder.add(jPreset);
	    		}
	    		
	    		curNum++;
	    		curNumStr = Integer.toString(curNum);
	    	}

        	for (JSONObject jPreset : presetsByOrder) {
                HashMap<String, String> hm = new HashMap<String, String>();
	        	String presetName = jPreset.getString("name");
				presetsMap.put(presetName, jPreset);
				hm.put("name", presetName);
	            aList.add(hm);
            	
            	// The opened flag is kept in preferences under "opened " plus the preset name.
            	boolean isOpenedBefore = prefs.getBoolean("opened " + presetName, false);
            	openedState.add(isOpenedBefore);
            	
	    		// Without paidPresetId the preset counts as free, with paid id -1 and price 0.
	    		// Otherwise the price comes from the preset and stays 0 when the key is absent.
	    		short paidId = -1;
	    		try {
	    			paidId = Short.parseShort(jPreset.getString("paidPresetId"));
	    		} catch (JSONException e1) {}
	    		short price = 0;
	    		if (paidId == -1) {
	    			price = 0;
	    		}
	    		else {
	    			try {
	    				price = Short.parseShort(jPreset.getString("price"));
	    			} catch (JSONException e) {}
	    		}
	    		
	    		// These lists stay index-aligned with aList, which the adapter's getPresetPrice
	    		// and getPresetPaidId depend on.
	    		paidIds.add(paidId);
	    		prices.add(price);
        	}
    	} catch (JSONException e) {
    		// broken presets json => use internal presets
    		aList = generateInternalPresetsList();
    	} catch (NullPointerException e2) {
    		// A null JSON from Tools.getJSONPresets also lands here, because calling has on null
    		// throws NullPointerException.
    		aList = generateInternalPresetsList();
    	}
        
        String[] from = { "name" };
        int[] to = { R.id.name };
        MenuSimpleAdapter adapter = new MenuSimpleAdapter(context, aList, R.layout.listview_item,
        				from, to, (byte)1);
        // Position-indexed lookups in the adapter, such as isPresetUnlocked, getPresetPrice and
        // getPresetPaidId, read from these lists.
        adapter.setListenedStates(openedState);
        adapter.setPrices(prices);
        adapter.setPaidIds(paidIds);
        return adapter;
    }
    
	/**
	 * Rebuilds the preset adapter and gives it the unlocked map keyed by paid id. The field then
	 * holds the new adapter, which later clicks consult, while notifyDataSetChanged goes to the
	 * adapter already installed in the list.
	 */
	public void setUnlockedPresetsList(HashMap<Short,Boolean> unlockedPresets) {
		adapter = createAdapterForPresetsList();
		((MenuSimpleAdapter) adapter).setUnlockedPresets(unlockedPresets);

		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
    
    /**
     * Builds one row per preset name from the application object; it is used as the fallback when
     * the preset JSON cannot be read.
     */
    private ArrayList<HashMap<String, String>> generateInternalPresetsList()
    {
    	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        String[] presets = ((ThisApplication) context).getPresetNames();
        for (int i = 0; i < presets.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("name", presets[i]);
            aList.add(hm);
        }
        return aList;
    }
  	
  	/**
  	 * Dispatches first on type and then on position or row content. Every branch except records
  	 * and video feed may use the MenuActivity cast.
  	 */
  	@SuppressLint("NewApi")
	@Override
    public void onListItemClick(ListView l, View v, final int position, long id) {	
  		final MenuActivity menuActivity = (MenuActivity) getActivity();
  		
  		switch (type) {
  		case 0: // main menu
  			// Positions 0 to 8 follow the order of menuItems in onCreateView.
  			switch (position) {
	        case 0:
	        	Intent intent = new Intent(context, MenuActivity.class);
	            // Opens a new MenuActivity with the screen type as a byte extra: 1 presets, 2
	            // records, 3 tempo and 7 video feed.
	            intent.putExtra("type", (byte)1);
	            this.startActivity(intent);
	        	break;
	        case 1:
	        	menuActivity.openStore();
	        	break;				 
	        case 2:
	        	intent = new Intent(context, MenuActivity.class);
	            intent.putExtra("type", (byte)2);
	            this.startActivity(intent);
	        	break;
	        case 3:
	        	intent = new Intent(context, MenuActivity.class);
	            intent.putExtra("type", (byte)3);
	            this.startActivity(intent);
	        	break;
	        case 4:
	        	intent = new Intent(context, MenuActivity.class);
	            intent.putExtra("type", (byte)7);
	            this.startActivity(intent);
	        	break;
	        case 5:
	        	SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean("pitch_mode", true);
	        	// commit writes synchronously, so the pitch_mode flag is stored before
	        	// MainActivity is started.
	        	editor.commit();

	        	// open MainActivity
	        	intent = new Intent(context, MainActivity.class);
        		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, finishing
        		// the activities above it, and delivers the intent to that instance instead of
        		// creating a new one.
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
	        	break;
  			case 6:
  				// The event is logged to both analytics services before the page opens. With no
  				// app to handle the view intent, an info popup is shown instead.
  				FlurryAgent.logEvent("go_to_facebook");
  				GoogleAnalytics ganalytics = GoogleAnalytics.getInstance(getActivity());
				Tracker gatracker = ganalytics.getTracker("UA-00000000-0");
				gatracker.sendEvent("user_action", "user_go_to_facebook", "from_menu",
						(long)0);
	        	Intent goToFBLink=new Intent("android.intent.action.VIEW");
	        	goToFBLink.setData(Uri.parse("http://www.facebook.com/example"));
				try {startActivity(goToFBLink);}
				catch (ActivityNotFoundException e) {
					Tools.showPopupMessage(getActivity(), R.string.info, R.string.please_install_web_browser_or_facebook_app, -1, R.string.ok, -1, false, -1);
		    	}
	        	break;
	        case 7:
	        	// If signed in, check if we already have history.
	        	if(menuActivity.isSignedIn() && menuActivity.getFinancialHistory() == null){
	    			menuActivity.setNeedToSentReport();
	    			menuActivity.showSyncDialog(menuActivity.getResources().getString(
	    					R.string.composing_email), false);
	        	} else { 
	        		menuActivity.sendEmailToDevs();
	        	}
				break;
	        case 8:
	        	HashMap<String, String> FlurryParams = new HashMap<String, String>();
	              
				FlurryAgent.logEvent("dubstep_launchpad_clicked");
				ganalytics = GoogleAnalytics.getInstance(getActivity());
				gatracker = ganalytics.getTracker("UA-00000000-0");
				gatracker.sendEvent("user_action", "dubstep_launchpad_clicked", "",
						(long)0);
	    	    
	    	    Intent marketLink = new Intent("android.intent.action.VIEW");
	    	    marketLink.setData(Uri.parse("market://details?id=com.example.dubsteplaunchpad24"));
	    	    startActivity(marketLink);
				break;
	        case 9:
	        	break;
	        case 10: // lock all presets
	        	// After all presets are locked, the activity is asked to refresh its data.
	        	menuActivity.lockAllPresets();
    			menuActivity.updateData();
			break;
	        case 11: //deleteAllCloudData
	        {
	        			((MenuActivity) getActivity()).deleteAllCloudData();
	        }
        	break;
	        case 12: //signOutFromCloudServices
	        {
	        			((MenuActivity) getActivity()).signOut();
	        }
	    	break;
            case 13: //get ODIN1
            {
                // From API 11 the content ClipboardManager is used and a toast shows the copied
                // value. Older releases use the text ClipboardManager and show no toast.
                String ODIN1 = Tools.getODIN1(getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Device ID", ODIN1);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "ODIN1 copied to clipboard" +
                            System.getProperty("line.separator") + ODIN1, Toast.LENGTH_LONG).show();
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(ODIN1);
                }
            }
            break;
            default:
                // Other positions look up a link by position, and a position without a link does
                // nothing. The native ad is told about the click before the link opens.
                String link = customItemsLinks.get(position, null);
                if (link != null) {
                    if (inmobiNativeAd != null) {
                        inmobiNativeAd.handleClick(null);
                    }
                    Intent showCustomLink= new Intent("android.intent.action.VIEW");
                    showCustomLink.setData(Uri.parse(link));
                    startActivity(showCustomLink);
                }
            break;
	        }
			break;
		case 1: // presets
			// The preset is found by the text shown in the row rather than by position, because
			// the rows were reordered by orderBy.
			TextView presetNameTW = (TextView)v.findViewById(R.id.name);
			final JSONObject preset = presetsMap.get(presetNameTW.getText());
			// With no match, for example when the list fell back to internal names, the
			// application's first preset is opened.
			if (preset == null) {
				ThisApplication app = (ThisApplication) context.getApplicationContext();
				openPreset(app.getPresetIds()[0], app.getPresetNames()[0]);
				break;
			}
			try {
				final String presetId = preset.getString("dir");
				final String presetName = preset.getString("name");
				
				
				// Internal presets open directly. Others are either previewed for purchase when
				// locked or checked and downloaded when unlocked.
				if (!Tools.isPresetInternal(presetId))
				{
					// locked presets show the purchase preview first
					if (!(((MenuSimpleAdapter) adapter).isPresetUnlocked(position))) {
						// Before a rich preview opens, its picture must be cached: the file name
						// is kept in preferences under pr_cache_img_ plus the preset dir, and it
						// is downloaded first when missing.
						if (preset.has("richPreview")) {
							if (!Tools.isNetworkConnected(this.getActivity())) {
								Toast.makeText(this.getActivity(), 
										R.string.no_connection, Toast.LENGTH_LONG).show();
								break;
							}
							
							// what 0 means the picture is cached and the preview opens. what 1
							// means a download or commit failure, and then only the dialog is
							// closed.
							final Handler previewDownloadedHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 0:
										menuActivity.hideSyncDialog();
										openPresetPreview(preset, position, presetId, presetName);
										break;
									case 1:
										// preview download failed
										menuActivity.hideSyncDialog();
										break;
									}
								}
							};
							
							final SharedPreferences prefs = this.getActivity()
									.getSharedPreferences("prefs", Context.MODE_PRIVATE);
							final String pictureKey = "pr_cache_img_" + presetId;

							// download the preview picture if it isn't cached yet
							if (prefs.getString(pictureKey, null) == null) {
								menuActivity.showSyncDialog(this.getResources().
										getString(R.string.loading), false);
								new Thread(new Runnable() {
									@SuppressLint("CommitPrefEdits")
									@Override
									public void run() {
										try {
											String pictureUrl = preset.getString("imagePreviewURL");
											InputStream is = (InputStream) new URL(pictureUrl).getContent();
											// The extension comes from the last dot of the URL, so
											// ".../a.png" for dir 7 is saved as
											// richImgPreview7.png in app-private storage.
											String postfix = pictureUrl.substring(
													pictureUrl.lastIndexOf("."));
											
											SharedPreferences.Editor editor = prefs.edit();
											
											String imgField = "richImgPreview" + preset.getString("dir"); 
											String imgFileName = imgField + postfix;

											FileOutputStream fos = ListLoadFragment.this.
													getActivity().
													openFileOutput(imgFileName, Context.MODE_PRIVATE);
											// The stream is copied in 100 KB chunks until read
											// returns -1.
											byte[] b = new byte[1024*100];
											int count;
											while ((count = is.read(b)) != -1)
										        fos.write(b, 0, count);
									        fos.close();

											editor.putString(pictureKey, imgFileName);
														
											// The cache key is committed only after the whole
											// picture is written. Once the key exists, later clicks
											// skip the download and open the preview directly.
											boolean isCommitted = editor.commit();
											// The handler gets 0 only when the key was stored; a
											// failed commit reports failure even though the file
											// was written.
											if ( isCommitted ) {
										        previewDownloadedHandler.sendEmptyMessage(0);
											}
											else {
												previewDownloadedHandler.sendEmptyMessage(1);
											}
										} catch (JSONException e) {
											previewDownloadedHandler.sendEmptyMessage(1);
										} catch (MalformedURLException e) {
											previewDownloadedHandler.sendEmptyMessage(1);
										} catch (IOException e) {
											previewDownloadedHandler.sendEmptyMessage(1);
										}
								}
								}).start();
							}
							else {
								// The picture is already cached, so the preview opens without a
								// download.
								openPresetPreview(preset, position, presetId, presetName);
							}
						}
						else {
							openPresetPreview(preset, position, presetId, presetName);
						}
					}
					else {
						// Unlocked presets go through the version and file checks before opening.
						tryToOpenPreset(preset);
					}
				} // end if (!Tools.isPresetInternal(presetId))
				else {
					openPreset(presetId, presetName);
				}
			} catch (JSONException e) {
				// A preset missing dir or name falls back to the application's first preset.
				String newPresetName = ((ThisApplication) context.getApplicationContext()).getPresetNames()[0];
				String newPresetId = ((ThisApplication) context.getApplicationContext()).getPresetIds()[0];
				openPreset(newPresetId, newPresetName);
			}
			
			break;
		case 2: // records
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(recordsDirectory.getPath() + "/" + 
					(String) ((HashMap<?, ?>) adapter.getItem(position)).get("name"))), "audio/*");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Tools.showPopupMessage(getActivity(), R.string.info, R.string.please_install_player, -1, R.string.ok, -1, false, -1);
			}
			break;
		case 5: // buy coins
			// Once financial data is loaded, the purchase or promo code entry starts at once.
			// Otherwise the choice is stored on the activity, a sync dialog is shown and user
			// sign-in begins.
			if (menuActivity.getFinancialData() != null)
			{
				if (position < purchasesIds.length) {
					menuActivity.makePurchase(purchasesIds[position]);
				}
				else {
					menuActivity.enterPromoCode();
				}
			}
			else {
				showSyncDialog(false);
				if (position < purchasesIds.length) {
					menuActivity.setNeedToBuyInApp(purchasesIds[position]);
				}
				else {
					menuActivity.setNeedToEnterPromoCode();
				}
				menuActivity.beginUserInitiatedSignIn();
			}
			break;
			
		case 6: // more games
			Intent sendLink= new Intent("android.intent.action.VIEW");
            // moreGamesLinks and moreGamesNames are indexed by the clicked position.
            sendLink.setData(Uri.parse(moreGamesLinks[position]));
            HashMap<String, String> FlurryParams = new HashMap<String, String>();
            FlurryParams.put("GameName", moreGamesNames[position]);
			FlurryAgent.logEvent("more_games_picked", FlurryParams);
			GoogleAnalytics ganalytics = GoogleAnalytics.getInstance(getActivity());
			Tracker gatracker = ganalytics.getTracker("UA-00000000-0");
			gatracker.sendEvent("user_action", "more_games_picked", 
					moreGamesNames[position], (long)0);
            startActivity(sendLink);
		break;
		
		// video feed is clicked
		case 7:
			MenuSimpleAdapter mAdapter = (MenuSimpleAdapter)adapter;
			// The link index equals the row index, because both came from the same feed entry in
			// the Handler.
			String link = mAdapter.getVideoLink(position);
			Intent playVideo = new Intent(context, VideoViewerActivity.class);
			playVideo.putExtra("video_link", link);
			this.startActivity(playVideo);
			break;
		default:
			break;
		}
		
		
	}
  	
  	/**
  	 * Starts BuyPresetActivity for a result with the preset's name, id, price and paid id, taking
  	 * the price and paid id from the adapter by position. itemPos is passed so onActivityResult
  	 * can find the row again. A present but mistyped field throws JSONException, which abandons
  	 * the launch without a message.
  	 */
  	private void openPresetPreview(JSONObject preset, int position, 
  			String presetId, String presetName) {
		short price = ((MenuSimpleAdapter) adapter).getPresetPrice(position);
		Intent intent;
		String previewPath = "";
		try {
			if (preset.has("previewPath"))
				previewPath = preset.getString("previewPath");
			intent = new Intent(this.getActivity(), BuyPresetActivity.class);
			intent.putExtra("isSignedIn", ((MenuActivity)this.getActivity()).isSignedIn());
			intent.putExtra("name", presetName);
			intent.putExtra("id", presetId);
			intent.putExtra("cost", Short.toString(price));
			intent.putExtra("previewPath", previewPath);
			intent.putExtra("presetPaidId", ((MenuSimpleAdapter) adapter).getPresetPaidId(position));
			intent.putExtra("itemPos", position);
			
			// Rich previews also carry a description, numbered extra buttons, a social link and
			// the older single extra button fields.
			if (preset.has("richPreview")) {
				intent.putExtra("richPreview", preset.getBoolean("richPreview"));
				// Description string.
				if (preset.has("description")) {
					intent.putExtra("description", preset.getString("description"));
				}
				// And now the intriguing part: step by step adding all information
				// related to extra buttons.
				// They are named extraButtonXName, extraButtonXLink,
				// extraButtonXColor, where X is a number from 1 and up.
				int num = 1;
				String str = "1";
				String field = "extraButton1Name";
				// Copies numbered button fields while extraButtonNName exists. With buttons 1 and
				// 2 named, it copies Name, Link and Color for both and stops at 3. A missing Name
				// ends the loop even if higher numbers exist, while Link and Color are optional.
				while (preset.has(field)) {
					intent.putExtra(field, preset.getString(field));
					field = "extraButton" + str + "Link";
					if (preset.has(field)) {
						intent.putExtra(field, preset.getString(field));
					}
					field = "extraButton" + str + "Color";
					if (preset.has(field)) {
						intent.putExtra(field, preset.getString(field));
					}
					num++;
					str = Integer.toString(num);
					field = "extraButton" + str + "Name";
				}
				if (preset.has("facebookLink")) {
					intent.putExtra("facebookLink", preset.getString("facebookLink"));
				}
				// legacy single extra button fields
				if (preset.has("extraButtonName")) {
					intent.putExtra("extraButtonName", preset.getString("extraButtonName"));
				}
				if (preset.has("extraButtonLink")) {
					intent.putExtra("extraButtonLink", preset.getString("extraButtonLink"));
				}
			}

			if (preset.has("allowTryForFree")) {
				// allowTryForFree is read as an int and passed through only when present.
				intent.putExtra("allowTryForFree", preset.getInt("allowTryForFree"));
			}
			
			// The result returns to onActivityResult under REQ_CODE_BUY_PRESET.
			this.startActivityForResult(intent, REQ_CODE_BUY_PRESET);
		} catch (JSONException e) {}		
  	}
  	
  	/**
  	 * Opens a downloadable preset when its samples are current and complete, and otherwise starts
  	 * a download. The saved version comes from a "version" file in the samples folder. A
  	 * "preset_downloaded" marker shows that a download finished, and all 24 sample files listed in
  	 * the JSON must exist.
  	 */
  	private void tryToOpenPreset(JSONObject preset) {
  		try {
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			String state = Environment.getExternalStorageState(); 
			 // Mounted means readable and writable, mounted read-only means readable only, and any
			 // other state means neither.
			 if (Environment.MEDIA_MOUNTED.equals(state)){
			     // We can read and write the media
			     mExternalStorageAvailable = mExternalStorageWriteable = true;
			 }
			 else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			     // We can only read the media
			     mExternalStorageAvailable = true;
			     mExternalStorageWriteable = false;
			 }
			 else {
			     // Something else is wrong. It may be one of many other states, but all we need
			     //  to know is we can neither read nor write
			     mExternalStorageAvailable = mExternalStorageWriteable = false;
			}
			
			if (mExternalStorageAvailable) {
				final String newPresetId = preset.getString("dir");
				final String newPresetName = preset.getString("name");
				
				String samplesPath = Tools.getSamplesDirectoryPath(this.getActivity(), newPresetId);
				// A null samples path stops here with an info popup.
				if (samplesPath == null) {
					Tools.showPopupMessage(getActivity(), R.string.info, 
							R.string.cannot_access_external_storage, -1, -1, -1, false, -1);
					return;
				}
				File samplesDir = new File(samplesPath);
				
				// get actual preset version
				int version = 1; // default preset version
				// A missing or non-numeric version counts as 1.
				try {
					version = Integer.parseInt(preset.getString("version"));
				} catch (JSONException e) {}
				catch (NumberFormatException e) {}
				
				// get already saved version of preset
				File versionFile = new File(samplesDir, "version");
				int versionOfSaved = Tools.getPresetVersion(versionFile);
				
				// A newer version always downloads, even when storage is read-only. JSON version 3
				// against saved version 2 downloads, while equal versions go on to the marker and
				// file checks.
				if (version > versionOfSaved) {
					JSONArray jURLs = preset.getJSONArray("path");
					String[] urls = new String[jURLs.length()];
					for (int i = 0; i < jURLs.length(); i++) {
						urls[i] = jURLs.getString(i);
					}
					downloadPreset(urls, samplesDir, newPresetId, Integer.toString(version));
				}
				else {
					// check if this preset was loaded at least once completely
							
					File downloadMarker = new File(samplesDir, "preset_downloaded");
					if ( downloadMarker.exists() ) {
						// Check if preset's files are all present

						boolean presetFilesAvailable = true;

						// Sample entries are keyed "1" to "24". A missing key or filename throws
						// JSONException, and the outer catch then opens a fallback preset.
						JSONObject jFiles = preset.getJSONObject("files");
						for (int i = 0; i < 24; i++) {
							JSONObject jFile = jFiles.getJSONObject(Integer.toString(i+1));
							String fileName = jFile.getString("filename");
							File sample = new File(samplesDir, fileName);
							if ( !sample.exists() ) {
								presetFilesAvailable = false;
								break;
							}
						} 
						
						if (presetFilesAvailable) {
							openPreset(newPresetId, newPresetName);
						}
						else {
							// The marker is deleted first, so a later click downloads again even
							// if this one cannot.
							downloadMarker.delete();
										
							// On writable storage the preset downloads again with its stored
							// version string, or "1" when there is none.
							if (mExternalStorageWriteable) {
								Toast.makeText(context, R.string.preset_corrupted_redownloading, Toast.LENGTH_LONG).show();
								JSONArray jURLs = preset.getJSONArray("path");
								String[] urls = new String[jURLs.length()];
								String presetVersion = "1";
								try {
									presetVersion = preset.getString("version");
								} catch (JSONException e) {}
								for (int i = 0; i < jURLs.length(); i++) {
									urls[i] = jURLs.getString(i);
								}
								downloadPreset(urls, samplesDir, newPresetId, presetVersion);
							}
							else {
								new AlertDialog.Builder(context)
								    .setMessage(R.string.preset_corrupted_sd_cart_not_writable)
								    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int which) {}
								    })
								    .show();
								}
						}
					}
					else {
						// Without the marker the preset has never finished downloading, so it
						// downloads only when storage is writable.
						if (mExternalStorageWriteable) {
							JSONArray jURLs = preset.getJSONArray("path");
							String[] urls = new String[jURLs.length()];
							String presetVersion = "1";
							try {
								presetVersion = preset.getString("version");
							} catch (JSONException e) {}
							for (int i = 0; i < jURLs.length(); i++) {
								urls[i] = jURLs.getString(i);
							}
							downloadPreset(urls, samplesDir, newPresetId, presetVersion);
						} else {
							Toast.makeText(getActivity(), 
									R.string.sd_card_not_writable, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else {
				Toast.makeText(this.getActivity(), 
						R.string.sd_card_not_available, Toast.LENGTH_LONG).show();
			}
  		} catch (JSONException e) {
			// On malformed preset JSON the application's first preset opens. If that id is not
			// internal, id "1" is used with the same name.
			String newPresetName = ((ThisApplication) context.getApplicationContext()).getPresetNames()[0];
			String newPresetId = ((ThisApplication) context.getApplicationContext()).getPresetIds()[0];
			if (!Tools.isPresetInternal(newPresetId)){
				newPresetId = "1";
			}
			openPreset(newPresetId, newPresetName);
		}
  	}
  	
  	/**
  	 * Forwards to the activity's dialog; false is passed from every call site in this class.
  	 */
  	private void showSyncDialog(boolean cancelable) {
  		((MenuActivity) this.getActivity()).showSyncDialog(cancelable);
  	}
  	
  	public int getPendingPreset() { return this.openPendingPreset; }
  	public void setPendingPreset(int pos) {
  		this.openPendingPreset = pos;
  	}
  	
  	@Override
  	public void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
  		if (requestCode == REQ_CODE_BUY_PRESET) {
  			if (data != null) {
  				// A haveListened result with a valid itemPos hides that row's new indicator and
  				// records the listened state in the adapter. The child index is itemPos minus the
  				// first visible position, so itemPos 5 with first visible 3 is child 2.
  				if (data.getBooleanExtra("haveListened", false) == true) {
  					// First, get the position of listened preset in a list
  		  			int itemPos = data.getIntExtra("itemPos", -1);
  		  			if (itemPos > -1) {
  		  				// Hide 'new' indicator for id
  				        int curViewPos = itemPos - getListView().getFirstVisiblePosition();
  				        View clickedView = getListView().getChildAt(curViewPos);
  				        
  				        View newIndicator = clickedView.findViewById(R.id.newIndicator);
  				        newIndicator.setVisibility(View.INVISIBLE);
  				        
  		  				((MenuSimpleAdapter) getListAdapter()).setListenedState(itemPos,true);
  		  			}
  		  		}
  			}  			
  			
  			// Every result except cancel first clears the preview cache when asked, then acts on
  			// the result code.
  			if (resultCode != Activity.RESULT_CANCELED){
  				// has clear cache needed
  				if ( data.hasExtra("needToCleanPreviewCache") ) {
  					SharedPreferences prefs = this.getActivity()
							.getSharedPreferences("prefs", Context.MODE_PRIVATE);
  					// Deleting both the file and its preference key makes the next rich preview of
  					// this preset download the picture again.
  					String presetId = data.getStringExtra("needToCleanPreviewCache");
  					String imgFileName = prefs.getString("pr_cache_img_" + presetId, null);
					this.getActivity().deleteFile(imgFileName);
  			    	SharedPreferences.Editor editor = prefs.edit();
  			    	editor.remove("pr_cache_img_" + presetId);
  			    	editor.apply();
  				}
                MenuActivity activity = (MenuActivity) this.getActivity();


                switch (resultCode) {
                	case Activity.RESULT_OK:
                		// A missing paid id arrives as -1.
                		short presetPaidId = data.getShortExtra("presetPaidId", (short)-1);

                		// With financial data loaded the preset is bought at once. Otherwise a
                		// dialog is shown, sign-in starts when needed and the purchase is stored
                		// as pending on the activity.
                		if (activity.getFinancialData() != null) {
                			// If we have reference on FinancialData object,
                			// go for the purchase right away.
                			activity.buyPreset(presetPaidId);
                		} else {
                			// Or, otherwise, set up pending purchase and
                			// begin sign in.
                			showSyncDialog(false);
                			if (!activity.isSignedIn()) {
                				activity.beginUserInitiatedSignIn();
                			}
                			activity.setNeedToBuyPreset(presetPaidId);
                		}
                		break;
                	case RESULT_CODE_NEED_SIGN_IN:
    					activity.beginUserInitiatedSignIn();
    					break;
    				// The returned name is looked up in presetsMap and passed to tryToOpenPreset,
    				// the same checks a click on an unlocked preset runs.
    				case 86646: // user pressed "open preset"
    					String presetName = data.getStringExtra("name");
    					JSONObject preset = presetsMap.get(presetName);
    					tryToOpenPreset(preset);
    					break;
    				default:

    					break;
                }
  			}
  		}
  	}
  	
  	/**
  	 * Passes the URLs, the absolute samples path, the preset id and the version to
  	 * LoadingPresetPopup; this fragment does not download anything itself.
  	 */
  	private void downloadPreset(String[] urls, File samplesDir, String presetId, String version) {
  		Intent intent = new Intent(this.getActivity(), LoadingPresetPopup.class);
  		intent.putExtra("presetUrl", urls);
  		intent.putExtra("samplesDir", samplesDir.getAbsolutePath());
  		intent.putExtra("presetId", presetId);
  		intent.putExtra("presetVersion", version);
    	this.startActivity(intent);
  	}
  	
  	/**
  	 * Stores the id under cur_preset_id with a synchronous commit and logs the choice to both
  	 * analytics services. It then hands the id to the application and brings MainActivity to the
  	 * front with the same flags the pitch menu item uses.
  	 */
  	private void openPreset(String presetId, String presetName) {
  		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("cur_preset_id", presetId);
    	editor.commit();		
    	HashMap<String, String> FlurryParams = new HashMap<String, String>();
		FlurryParams.put("Preset_Name", presetName);
		FlurryAgent.logEvent("user_picked_preset", FlurryParams);
		GoogleAnalytics ganalytics = GoogleAnalytics.getInstance(getActivity());
		Tracker gatracker = ganalytics.getTracker("UA-00000000-0");
		gatracker.sendEvent("user_action", "user_picked_preset", presetName,
			(long)0);
		
		((ThisApplication)context).setNewPresetId(presetId);
		
		// open the main activity
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
  	}
    
    /**
     * Must be called before onCreateView, since the view is filled according to this value.
     */
    public void setType(byte type) { this.type = type; }
    
}
