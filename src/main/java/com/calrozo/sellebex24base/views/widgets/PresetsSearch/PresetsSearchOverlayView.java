/*
 * Shows a full-screen preset search overlay. Inflation switches the window to resize for the
 * keyboard, opens a toolbar SearchView and shows stored recent queries. Text shorter than two
 * characters shows the recents again; longer text asks the search worker for suggestions, which
 * are ranked by score, capped and listed over a tappable underlay. Submitting or picking a
 * suggestion runs a full search: its hit keys become a filter for the presets adapter, applied on
 * the UI thread, and the query is saved as a recent. initFields must run before typing or
 * searching, because those paths use the worker and adapter it sets; closing restores the
 * soft-input mode and makes late search results be ignored.
 */
package com.calrozo.sellebex24base.views.widgets.PresetsSearch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.CustomSearchEngine.CustomSearchWorker;
import com.calrozo.CustomSearchEngine.RecentSuggestionsWorker;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.views.adapters.NewOpenPresetListAdapter;
import com.calrozo.sellebex24base.views.widgets.CustomLinearLayoutManager;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PresetsSearchOverlayView extends LinearLayout {
    /**
     * Upper bound on the length of the array built by sortSuggestionsResult; lower-scored
     * suggestions past it are dropped.
     */
    private final static int MAX_SUGGESTIONS_TO_SHOW = 100;
    /**
     * Name of the preferences file holding recent queries, read by showRecents and written after
     * each completed search.
     */
    private final static String SHARED_PREFS_RECENT_SUGGESTIONS = "SHARED_PREFS_RECENT_SUGGESTIONS";
    private CustomSearchWorker mSearchWorker;
    private Toolbar mToolbar;
    private SearchView mSearchView;
    private AutoCompleteTextView mAutoCompleteTextView;
    private View mNoResultsView;
    private RecyclerView mSuggestionsRecyclerView;
    private PresetsSearchSuggestionsAdapter mSuggestionsAdapter;
    private View mSuggestionsUnderlay;
    private View mSuggestionsContainer;
    /**
     * Last visible window frame, compared on every global layout to detect the keyboard opening or
     * closing; it starts empty, so the first non-empty frame always counts as a change.
     */
    private Rect mLastDisplayRect = new Rect(0,0,0,0);
    private RecyclerView mResultsRecyclerView;
    private NewOpenPresetListAdapter mPresetsAdapter;
    private PresetsDataSet mInitialDataSet;
    /**
     * Custom preset files; a fresh copy is handed to the adapter before each custom-preset search
     * is filtered.
     */
    private ArrayList<File> mCustomPresets;
    private boolean mIsForCustomPresets;
    /**
     * Set by commitSuggestion so the change event caused by its own setQuery call is swallowed
     * instead of reopening the suggestions list.
     */
    private boolean mCancelNextChangeEvent = false;
    private RecentSuggestionsWorker mRecentSuggestionsWorker;
    private OnCloseListener mOnCloseListener;
    /**
     * Window soft-input mode from before init replaced it, written back by callOnCloseListener.
     */
    private int mOldSoftInputMode;
    /**
     * Set on close; search callbacks that arrive afterwards return without touching the views.
     */
    private boolean mIsClosed = false;

    public PresetsSearchOverlayView(Context context) {
        super(context);
        init(context);
    }

    public PresetsSearchOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PresetsSearchOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PresetsSearchOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    /**
     * Must be called after construction; it sets the search worker and data sets and builds the
     * results list, which stays hidden until the first search finishes. isForCustomPresets selects
     * whether searches are filtered to the initial data set's IDs or left unfiltered.
     */
    public void initFields(CustomSearchWorker searchWorker, PresetsDataSet normalPresetsDataSet,
                           ArrayList<File> customPresets, boolean isForCustomPresets)
    {
        mSearchWorker = searchWorker;
        mInitialDataSet = normalPresetsDataSet;
        mCustomPresets = customPresets;
        mResultsRecyclerView = (RecyclerView)findViewById(R.id.preset_list_search_results);
        CustomLinearLayoutManager layoutManager
                = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mResultsRecyclerView.setLayoutManager(layoutManager);

        // The context is cast to MainActivity, so the overlay only works when hosted by that
        // activity.
        mPresetsAdapter = new NewOpenPresetListAdapter(
                0,
                mInitialDataSet,
                mCustomPresets,
                (MainActivity)getContext(),
                null,
                false
                );
        mPresetsAdapter.setIsForSearch();
        mResultsRecyclerView.setAdapter(mPresetsAdapter);
        mResultsRecyclerView.setVisibility(GONE);
        mIsForCustomPresets = isForCustomPresets;
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the SearchView's own submit handling in place after the
            // search starts.
            search(query, false);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // One-shot skip: the flag is cleared here, so only the first change after
            // commitSuggestion is ignored.
            if(mCancelNextChangeEvent){
                mCancelNextChangeEvent = false;
                return true;
            }
            showSuggestions(newText);
            return true;
        }
    };

    /**
     * Reads the current soft-input mode before overriding it with adjust-resize, which makes the
     * visible frame shrink when the keyboard opens.
     */
    private void init(Context context){
        inflate(context, R.layout.search_presets_layout, this);

        //Save old soft-input mode, so we can restore it when search activity will be closed
        mOldSoftInputMode = ((Activity)context).getWindow().getAttributes().softInputMode;

        ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mToolbar = (Toolbar)findViewById(R.id.preset_list_search_toolbar);
        mToolbar.inflateMenu(R.menu.toolbar_menu_search_presets);

        mSearchView = (SearchView) mToolbar.getMenu().findItem(R.id.search_button).getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.toolbar_menu_title_search));

        final MenuItem item = mToolbar.getMenu().findItem(R.id.search_button);
        // Expanding at once shows the search field open, with no extra tap.
        item.expandActionView();

        // Collapsing the search action view is treated as closing the overlay; returning true lets
        // the collapse proceed.
        final MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                MiscUtils.hideSoftKeyboard(PresetsSearchOverlayView.this, (Activity) getContext());
                callOnCloseListener();
                return true;
            }
        };
        mSuggestionsRecyclerView = (RecyclerView)findViewById(R.id.preset_list_search_suggestions);
        LinearLayoutManager suggestionsLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mSuggestionsRecyclerView.setLayoutManager(suggestionsLayoutManager);
        mSuggestionsAdapter = new PresetsSearchSuggestionsAdapter();
        mSuggestionsRecyclerView.setAdapter(mSuggestionsAdapter);

        mSuggestionsUnderlay = findViewById(R.id.preset_list_search_suggestions_underlay);
        mSuggestionsContainer = findViewById(R.id.preset_list_suggestion_container);
        // Tapping the dimmed area hides suggestions and the keyboard but keeps the typed query.
        mSuggestionsUnderlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSuggestionsVisibility(false);
                MiscUtils.hideSoftKeyboard(PresetsSearchOverlayView.this, (Activity) getContext());
            }
        });

        mSuggestionsAdapter.setOnSuggestionClickListener(new PresetsSearchSuggestionsAdapter.OnSuggestionClickListener() {
            @Override
            public void onClick(int position, String query) {
                // Picking a suggestion fills the field and searches with isFullQuery false.
                commitSuggestion(query, false);
            }
        });

        item.setOnActionExpandListener(expandListener);
        mToolbar.setNavigationOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                callOnCloseListener();
            }
        });

        // search_plate is the SearchView's internal input background; clearing it removes the
        // default underline.
        mSearchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        mAutoCompleteTextView = (AutoCompleteTextView)mSearchView.findViewById(R.id.search_src_text);
        // Threshold 0 lets the field react from the first character.
        mAutoCompleteTextView.setThreshold(0);
        mAutoCompleteTextView.setTypeface(CachedTypeface.GetCachedTypefaceMedium(getContext()));

        mSearchView.setActivated(true);
        // Removes the SearchView's default width cap so it can fill the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        mRecentSuggestionsWorker = new RecentSuggestionsWorker();

        mSearchView.setOnQueryTextListener(onQueryTextListener);
        // Regaining focus reopens suggestions for whatever text is already in the field.
        mSearchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    showSuggestions(mSearchView.getQuery().toString());
                }
            }
        });

        mNoResultsView = findViewById(R.id.preset_list_search_no_results_view);

        // One-element array because the anonymous listener can only capture effectively final
        // locals, yet the flag must change.
        final boolean isInitialRecentsWasShown[]  = {false};
        //Detecting soft keyboard opening
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //Show initial recents after view is ready
                if (!isInitialRecentsWasShown[0]) {
                    // Recents are first shown here, not in init, because their text margin is read
                    // from the laid-out position of the search field.
                    showRecents();
                    isInitialRecentsWasShown[0] = true;
                }

                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);

                // With adjust-resize the frame height changes when the keyboard shows or hides,
                // which triggers a resize of the suggestions container.
                if(r.height() != mLastDisplayRect.height() || r.width() != mLastDisplayRect.width()){
                    onScreenSizeChanged(r.width(), r.height());
                }

                mLastDisplayRect = r;
            }
        });
    }

    /**
     * Sets the query text without submitting, then searches directly; isFullQuery is passed
     * through to the search worker.
     */
    public void commitSuggestion(String query, boolean isFullQuery){
        mCancelNextChangeEvent = true;
        mSearchView.setQuery(query, false);
        search(query, isFullQuery);
    }

    /**
     * Reachable from the navigation button and from collapsing the search item; marks the overlay
     * closed so pending search callbacks drop their results.
     */
    private void callOnCloseListener(){
        if(mOnCloseListener != null){
            mOnCloseListener.onClose();
        }
        //Restoring soft-input mode
        ((Activity)getContext()).getWindow().setSoftInputMode(mOldSoftInputMode);
        mIsClosed = true;
    }

    private void showSuggestions(String query){
        // Fewer than two characters, including empty text, shows recents; "ab" or longer queries
        // the worker.
        if(query.length() < 2){
            //Show entire recents list
            showRecents();
        }
        else{
            //Generate suggestion based on possible query
            runGetSuggestionsQuery(query);
        }
    }

    private void setSuggestionsVisibility(boolean visible){
        mSuggestionsContainer.setVisibility(visible ? VISIBLE : GONE);
        mSuggestionsUnderlay.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Screen x of the query field plus the space dimension, used as the suggestion text's left
     * margin so suggestions line up with the typed text.
     */
    private int getSearchTextViewMarginLeft(){
        View searchEditText = mSearchView.findViewById(R.id.search_src_text);
        int[] location = new int[2];
        searchEditText.getLocationOnScreen(location);
        int space = getResources().getDimensionPixelSize(R.dimen.space);
        return location[0] + space;
    }

    /**
     * Reloads recents from preferences on every call and switches the adapter to the recents
     * layout; the list is shown even when empty.
     */
    private void showRecents(){
        SharedPreferences prefs = getContext().getSharedPreferences(
                SHARED_PREFS_RECENT_SUGGESTIONS, Context.MODE_PRIVATE);
        ArrayList<String> recents = mRecentSuggestionsWorker.loadSuggestions(prefs);

        mSuggestionsAdapter.setNewDataSet(recents.toArray(new String[recents.size()]), true, getSearchTextViewMarginLeft());
        setSuggestionsVisibility(true);
    }

    /**
     * An empty result hides both the list and its underlay rather than showing an empty panel.
     */
    private void displaySuggestions(String[] suggestions){
        mSuggestionsAdapter.setNewDataSet(suggestions, false, getSearchTextViewMarginLeft());
        if(suggestions.length > 0){
            setSuggestionsVisibility(true);
        }
        else {
            setSuggestionsVisibility(false);
        }
    }

    private void runGetSuggestionsQuery(String query){
        // Sorting runs in the callback, and runOnUiThread moves the adapter update to the main
        // thread, whichever thread delivers the result.
        mSearchWorker.getSuggestions(query, new CustomSearchWorker.OnSearchResultsReadyListener() {

            @Override
            public void onSearchResultsReady(final HashMap<String, CustomSearchWorker.SearchResult> searchIndexesResult) {
                MiscUtils.log("[SEARCH ENGINE] Search done! Result count: " + searchIndexesResult.size(), false);
                final String[] dataSet = sortSuggestionsResult(searchIndexesResult);
                ((Activity)(getContext())).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displaySuggestions(dataSet);
                    }
                });
            }}
        , getFilterForCurrentDataSet());
    }

    /**
     * Orders hits by score, highest first, and keeps only the keys. Scores a=0.2, b=0.9, c=0.5
     * give [b, c, a]; 150 hits yield an array of 100.
     */
    private String[] sortSuggestionsResult(HashMap<String, CustomSearchWorker.SearchResult> unsorted){
        List<Map.Entry<String, CustomSearchWorker.SearchResult>> unsortedList
                = new ArrayList<>(unsorted.entrySet());
        Collections.sort(unsortedList, new Comparator<Map.Entry<String, CustomSearchWorker.SearchResult>>()
        {
            public int compare(Map.Entry<String, CustomSearchWorker.SearchResult> o1,
                               Map.Entry<String, CustomSearchWorker.SearchResult> o2)
            {
                // o2 before o1 gives descending order.
                return Float.compare(o2.getValue().score, o1.getValue().score);
            }
        });

        String[] result = new String[unsorted.size() < MAX_SUGGESTIONS_TO_SHOW ? unsorted.size() : MAX_SUGGESTIONS_TO_SHOW];
        int counter = 0;
        for (Map.Entry<String, CustomSearchWorker.SearchResult> entry : unsortedList) {
            result[counter++] = entry.getKey();

            // Stops at the cap so counter never indexes past the array, which is sized to at most
            // 100.
            if(counter >= MAX_SUGGESTIONS_TO_SHOW){
                break;
            }
        }

        return result;
    }

    /**
     * Hides suggestions and the keyboard and clears field focus before the worker call, so the
     * results list becomes the only visible content.
     */
    private void search(final String searchQuery, boolean isFullQuery){
        setSuggestionsVisibility(false);
        MiscUtils.hideSoftKeyboard(this, (Activity)getContext());
        mAutoCompleteTextView.clearFocus();

        mSearchWorker.search(searchQuery, new CustomSearchWorker.OnSearchResultsReadyListener() {
            @Override
            public void onSearchResultsReady(HashMap<String, CustomSearchWorker.SearchResult> searchIndexesResult) {
                // Only hit keys are kept; scores are discarded, and the adapter filters its own
                // data set by membership in this set.
                final HashSet<String> filter = new HashSet<>();
                List<Map.Entry<String, CustomSearchWorker.SearchResult>> unsortedList
                        = new ArrayList<>(searchIndexesResult.entrySet());

                for (Map.Entry<String, CustomSearchWorker.SearchResult> entry : unsortedList) {
                    filter.add(entry.getKey());
                }

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay may close while the search runs; nothing is saved or shown
                        // after that.
                        if (mIsClosed) {
                            return;
                        }
                        setSuggestionsVisibility(false);
                        SharedPreferences prefs = getContext().getSharedPreferences(
                                SHARED_PREFS_RECENT_SUGGESTIONS, Context.MODE_PRIVATE);
                        // The query becomes a recent only after a search completes while the
                        // overlay is open.
                        mRecentSuggestionsWorker.addNewRecent(searchQuery, prefs);

                        mResultsRecyclerView.setVisibility(VISIBLE);

                        // Custom presets are recopied before every filter, so the adapter filters
                        // the current contents of the list.
                        if(mIsForCustomPresets){
                            mPresetsAdapter.updateCustomPresetsDataSet(new ArrayList<>(mCustomPresets));
                        }
                        // The adapter returns how many presets survive the filter, which drives
                        // the no-results view.
                        int resultsCount = mPresetsAdapter.applyFilterToDataSetAndUpdate(filter, mIsForCustomPresets);

                        if(resultsCount == 0){
                            mNoResultsView.setVisibility(VISIBLE);
                        }
                        else{
                            mNoResultsView.setVisibility(GONE);
                        }
                    }
                });
            }
        }, getFilterForCurrentDataSet(), isFullQuery);

    }

    /**
     * Null for custom presets, so the worker gets no ID restriction; otherwise builds a fresh set
     * of every preset ID in the initial data set on each call.
     */
    private HashSet<String> getFilterForCurrentDataSet(){
        if(mIsForCustomPresets){
            //Return null as filter - we don't need to filter files obtained from file system,
            // because they already exists and ready to use
            return null;
        }
        HashSet<String> filter = new HashSet<>();
        for(int i = 0; i < mInitialDataSet.getSize(); i++){
            filter.add(mInitialDataSet.getPresetConfigInfo(i).getId());
        }

        return filter;
    }

    /**
     * Fits the suggestions panel to the visible frame minus the toolbar; a 1200 px frame with a
     * 150 px toolbar gives 1050 px, keeping the list above the keyboard.
     */
    private void onScreenSizeChanged(int width, int height){
        mSuggestionsContainer.getLayoutParams().height = height - mToolbar.getHeight();
        mSuggestionsContainer.requestLayout();
        mSuggestionsContainer.invalidate();
    }

    /**
     * Callback fired when the overlay closes, before the soft-input mode is restored.
     */
    public interface OnCloseListener { public void onClose();}
}
