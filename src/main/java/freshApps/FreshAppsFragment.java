package freshApps;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;

/**
 * Menu screen (fragment type 10) that lists fresh apps from the bundled list in a vertical list.
 */
public class FreshAppsFragment extends AbstractMenuFragment {

    private ImageButton mBtnBack;
    private RecyclerView mRecyclerView;
    private FreshAppsAdapter mFreshAppsAdapter;

    public FreshAppsFragment(Context context) {
        super(context);

        View v = inflate(context, R.layout.fragment_fresh_apps, this);

        mBtnBack = (ImageButton) v.findViewById(R.id.menu_title_button_back);
        //set title
        TextView textTitle = (TextView) v.findViewById(R.id.menu_title_text);
        textTitle.setText(getResources().getText(R.string.menu_fresh_apps));
        //init button listeners
        mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

        mRecyclerView = (RecyclerView) v.findViewById(R.id.fresh_apps_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // false: the full list with descriptions and prices, not the short menu strip.
        mFreshAppsAdapter = new FreshAppsAdapter(getMainActivity(), false);
        mRecyclerView.setAdapter(mFreshAppsAdapter);
    }

    /**
     * The adapter is released on every detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFreshAppsAdapter.onDestroy();
    }
}
