/*
 * A row view that inflates artist_profile_tour_view into itself from every constructor. setParams
 * then fills it with a date text and a country text, and sets one click listener for the whole
 * row.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;

public class ArtistTourView extends LinearLayout {

    public ArtistTourView(Context context) {
        super(context);
        init();
    }

    public ArtistTourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArtistTourView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.artist_profile_tour_view, this);
    }

    /**
     * Both text views are looked up on every call. The listener is set on the row itself, not on
     * either text view.
     */
    public void setParams(String data, String country, View.OnClickListener listener){
        ((TextView)findViewById(R.id.artist_tour_date)).setText(data);
        ((TextView)findViewById(R.id.artist_tour_country)).setText(country);
        setOnClickListener(listener);
    }
}
