/*
 * A Runnable base that carries a Bundle of parameters; callers fill or replace it before running,
 * and it starts out empty.
 */
package com.calrozo.sellebex24soundlibrary;

import android.os.Bundle;

public abstract class BundleParameterRunnable implements Runnable {
    private Bundle params;

    public BundleParameterRunnable() {
        params = new Bundle();
    }

    public void setBundle(Bundle params) {
        this.params = params;
    }

    public Bundle getBundle() {
        return params;
    }
}
