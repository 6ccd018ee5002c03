/*
 * A fixed-aspect banner frame that shows a placeholder image until populateRecyclerView fills a
 * horizontal, snapping RecyclerView with cards from MainMenuImageFlipperAdapter. setActivity has
 * to come before populateRecyclerView because the adapter captures the activity when it is
 * created. Only the first populate call has any effect. scrollToNextPosition advances one card and
 * wraps to the first. checkScrollFlag reports and clears whether the list changed scroll state,
 * which lets the caller's timer skip an auto-advance.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;

public class MainMenuImageFlipperMaterial extends FrameLayout {
    private MainActivity mActivity;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private MainMenuImageFlipperAdapter mAdapter;

    private ImageView mEmptyImageView;
    /**
     * Makes sure the adapter, snap helper and scroll listener are attached only once.
     */
    private boolean mAreViewsPopulated = false;

    private LinearSnapHelper mLinearSnapHelper;

    /**
     * The number of cards, used as the wrap point in scrollToNextPosition.
     */
    private int mImagesCount = 0;

    /**
     * Set on every scroll-state change the RecyclerView reports and cleared only by
     * checkScrollFlag.
     */
    private boolean mScrollFlag = false;

    public MainMenuImageFlipperMaterial(Context context) {
        super(context);
        init();
    }

    public MainMenuImageFlipperMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainMenuImageFlipperMaterial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.main_menu_image_flipper_material, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.main_menu_image_flipper_recycler_view);
        // The list starts hidden and the placeholder image stays visible until
        // populateRecyclerView swaps them.
        mRecyclerView.setVisibility(View.GONE);
        mEmptyImageView = (ImageView) findViewById(R.id.main_menu_image_flipper_empty_image);
        mEmptyImageView.setVisibility(View.VISIBLE);
    }

    public void setActivity(MainActivity activity){
        this.mActivity = activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height is ignored and the height is derived from the width, e.g. width 1000
        // gives (int)(1000/2.962963) = 337. Both dimensions are then forced with EXACTLY.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // fixed banner aspect ratio (width / height)
        float ratio = 2.962963f;

        int w = width;
        int h = (int)(width/ratio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Clears the activity both here and inside the adapter, then drops this view's reference to
     * the adapter.
     */
    public void recycle(){
        this.mActivity = null;
        if(mAdapter!=null){
            mAdapter.recycle();
            mAdapter = null;
        }

    }

    public void populateRecyclerView(MainMenuImageFlipperConfig[] data){

        // Later calls are ignored even when they pass a different array.
        if(mAreViewsPopulated){
            return;
        }
        else{
            mAreViewsPopulated = true;
        }
        mLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MainMenuImageFlipperAdapter(mActivity, data);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyImageView.setVisibility(View.GONE);

        // The snap helper settles a fling on the card nearest the center. findSnapView later
        // reports that same card as the current one.
        mLinearSnapHelper = new LinearSnapHelper();
        mLinearSnapHelper.attachToRecyclerView(mRecyclerView);

        mImagesCount = data.length;

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mScrollFlag = true;
            }

        });
    }

    public void setHorizontalRecyclerViewTouchListener(View.OnTouchListener touchListener){
        mRecyclerView.setOnTouchListener(touchListener);
    }

    public void scrollToNextPosition(){
        // Does nothing before population, while the helper and layout manager are still null, and
        // when no child counts as snapped.
        if(mLinearSnapHelper!=null && mLayoutManager!=null){
            View snappedView = mLinearSnapHelper.findSnapView(mLayoutManager);
            if(snappedView==null){
                return;
            }

            // Example: with 4 images snapped at index 3, nextPos 4 reaches the count and wraps to
            // 0, so the list scrolls back to the first card.
            int nextPos = mLayoutManager.getPosition(snappedView)+1;

            if (nextPos >= mImagesCount){
                nextPos = 0;
            }
            mLayoutManager.smoothScrollToPosition(mRecyclerView, null, nextPos);
        }
    }

    /**
     * Read-and-reset: returns true once after any scroll-state change, then false until the next
     * change.
     */
    public boolean checkScrollFlag(){
        boolean result = mScrollFlag;
        mScrollFlag = false;
        return result;
    }
}
