/*
 * Static helper that reads the text of the first item in the system clipboard's primary clip.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the system clipboard.
 */
public class ClipboardUtils {

    /**
     * The text of the clipboard's first item, or null when there is no text.
     */
    public static String getTextFromClipboard(Context context) {
        // context must not be null, since it is used right away.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns an item holding a uri or an intent into text, so such items
        // return text too.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        // Empty text is also reported as null, so callers need only one check.
        if (text == null || text.length() == 0) {
            return null;
        }
        return text.toString();
    }
}
