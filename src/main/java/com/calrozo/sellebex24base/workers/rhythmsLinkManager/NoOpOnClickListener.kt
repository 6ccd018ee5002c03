/*
 * Dialog click listener that does nothing; the dialog's own dismissal is the only effect.
 */
package com.calrozo.sellebex24base.workers.rhythmsLinkManager

import android.content.DialogInterface

internal object NoOpOnClickListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface?, i: Int) {

  }
}
