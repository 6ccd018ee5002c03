package com.calrozo.myutillibrary;

import android.util.Log;

public class TextUtils {

    //  making sure that description have no more than 'maxSymbols' symbols, without trailing off paragraphs
    public static String truncateDescription(String description, int maxSymbols) {
        String outText = "";
        String line;
        // Text with no blank line is only cut to maxSymbols.
        int firstPos = description.indexOf("\n\n");
        int endPos = firstPos;
        if (firstPos != -1) {
            // Stops when no "\n\n" remains, so the part after the last blank line is never added.
            // A leading "\n\n" gives 0 and ends the loop at once.
            while (endPos > 0) {
                line = description.substring(0, endPos);
                // Strict "<": a paragraph reaching exactly maxSymbols is dropped. Kept paragraphs
                // are joined with their "\n\n" removed.
                if (outText.length() + line.length() < maxSymbols) {
                    outText = outText + line;
                } else {
                    break;
                }

                Log.e("TAG", "endPos: " + endPos + ", inital: " + description);
                description = description.substring(endPos + 2, description.length());
                endPos = description.indexOf("\n\n");
                Log.e("TAG", "endPos: " + endPos + ", last part: " + description);
            }
        } else {
            outText = description;
        }
        if(outText.length() > maxSymbols) {
            outText = outText.substring(0, maxSymbols);
        }

        return outText;
    }
}
