package com.calrozo.myutillibrary.otherUtils;

import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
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
            // Stops after the part following the last blank line has been handled.
            // A leading "\n\n" gives 0 and ends the loop at once.
            while (endPos != 0) {
                line = endPos > 0 ? description.substring(0, endPos) : description;
                String separator = outText.isEmpty() ? "" : "\n\n";
                // Strict "<": a paragraph reaching exactly maxSymbols is dropped. Kept paragraphs
                // are joined with "\n\n".
                if (outText.length() + separator.length() + line.length() < maxSymbols) {
                    outText = outText + separator + line;
                } else {
                    break;
                }
                if (endPos < 0) {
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

    /**
     * A short text for the user: the exception's message, or its class name when it has none.
     */
    public static String getErrorMessageFromException(Throwable exception) {
        if (exception == null) {
            return "unknown error";
        }
        String message = exception.getLocalizedMessage();
        if (message == null || message.isEmpty()) {
            return exception.getClass().getSimpleName();
        }
        return message;
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Drops emoji and other symbol characters (surrogate pairs and "other symbol" chars) from the
     * typed text.
     */
    public static InputFilter getEmojiInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = null;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    int type = Character.getType(c);
                    boolean isEmoji = type == Character.SURROGATE || type == Character.OTHER_SYMBOL;
                    if (isEmoji) {
                        if (kept == null) {
                            kept = new StringBuilder(source.subSequence(start, i));
                        }
                    } else if (kept != null) {
                        kept.append(c);
                    }
                }
                // null keeps the source as typed
                return kept == null ? null : kept.toString();
            }
        };
    }
}
