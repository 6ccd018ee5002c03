/*
 * Callback for a tapped chooser item, returning a result Bundle.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.os.Bundle;

public interface OnFileSelectedListener {
    public Bundle OnFileSelected(String path, int fileType);
}
