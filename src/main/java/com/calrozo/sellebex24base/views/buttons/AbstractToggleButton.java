/*
 * Base for toggle views that belong to a group: each button keeps its own list of peer buttons,
 * and a subclass calls unCheckOtherButtons before changing its own state so that every listed peer
 * is unchecked. The auto-uncheck flag decides whether those peers' unCheck calls notify their
 * listeners.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

public abstract class AbstractToggleButton extends RelativeLayout{

    private boolean mAutoUnCheckOtherButtons = false;
    /**
     * Filled by addViewsToGroup, and membership is one-way: adding B to A's list does not add A to
     * B's, so each button must list its own peers. Duplicates are kept and are unchecked once per
     * entry.
     */
    ArrayList<AbstractToggleButton> groupViews = new ArrayList<>();

    public AbstractToggleButton(Context context) {
        super(context);
    }

    public AbstractToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAutoUnCheckOtherButtons(boolean autoUnCheckOtherButtons){
        mAutoUnCheckOtherButtons = autoUnCheckOtherButtons;
    }

    public void addViewsToGroup(AbstractToggleButton... views){

        Collections.addAll(groupViews, views);
    }

    protected void unCheckOtherButtons(){

        for(int i = 0; i < groupViews.size(); i++){
            groupViews.get(i).unCheck(mAutoUnCheckOtherButtons);
        }
    }

    public abstract void unCheck(boolean notifyListener);
}
