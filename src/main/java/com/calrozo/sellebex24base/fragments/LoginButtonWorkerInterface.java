/*
 * Contract for wiring login button behavior onto a given view.
 */
package com.calrozo.sellebex24base.fragments;

import android.view.View;

public interface LoginButtonWorkerInterface {
    void setupLoginButtons(View view);
}
