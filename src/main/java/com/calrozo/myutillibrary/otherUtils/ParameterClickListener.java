/*
 * Abstract click listener that holds one arbitrary object, stored by setParam and read back
 * through getParam.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.view.View;

public abstract class ParameterClickListener implements View.OnClickListener {

    private Object mParam;

    public void setParam(Object param)
    {
        mParam = param;
    }

    public Object getParam()
    {
        return mParam;
    }
}
