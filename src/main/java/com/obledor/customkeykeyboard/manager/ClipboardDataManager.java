/*
 * Reads and writes the system clipboard as plain strings. getClipData returns the first item's
 * text only when the clip declares a text/plain or text/html MIME type, and an empty string in
 * every other case; copy replaces the primary clip with unlabelled plain text.
 */
package com.obledor.customkeykeyboard.manager;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardDataManager {
    private static final String TAG = ClipboardDataManager.class.getSimpleName();
    private final ClipboardManager clipboardManager;

    public ClipboardDataManager(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public String getClipData() {
        // Empty is returned for no clip, zero items, no text MIME type or null text.
        String result = "";
        ClipData data = clipboardManager.getPrimaryClip();
        if (data != null && data.getItemCount() != 0) {
            ClipDescription clipDescription = data.getDescription();
            int index = 0;
            boolean hasText = false;
            // Scans the MIME types in order, stopping at the first text type or at the end.
            do {
                if (index >= clipDescription.getMimeTypeCount()) break;
                String mimeType = clipDescription.getMimeType(index);
                if ("text/plain".equalsIgnoreCase(mimeType) || "text/html".equalsIgnoreCase(mimeType)) {
                    hasText = true;
                    break;
                }
                ++index;
            } while (true);
            if (!hasText) {
                return result;
            }
            // Only the first item is read, even when the clip holds more.
            CharSequence charSequence = data.getItemAt(0).getText();
            if (charSequence != null) {
                result = charSequence.toString();
            }
        }
        return result;
    }

    public void copy(String data) {
        // The clip label is empty; only the text is kept.
        ClipData clip = ClipData.newPlainText("", data);
        clipboardManager.setPrimaryClip(clip);
    }
}
