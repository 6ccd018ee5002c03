/*
 * Declares a callback that receives a file path and an integer mode and returns a Bundle.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.os.Bundle;

public interface OnFileSelectedListener {
  Bundle OnFileSelected(String filePath, int mode);
}
