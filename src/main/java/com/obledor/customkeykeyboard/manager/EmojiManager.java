package com.obledor.customkeykeyboard.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.obledor.customkeykeyboard.manager.emoji.EmojiGlyphUtil;
import com.obledor.customkeykeyboard.manager.emoji.EmojiJsonParser;
import com.obledor.customkeykeyboard.manager.emoji.RangeInt;

import java.util.ArrayList;
import java.util.List;

public class EmojiManager {
    private static final String TAG = "EmojiManager";
    private static EmojiManager emojiManager;
    private List<List<RangeInt>> mEmojiCategoryUnicodeList = new ArrayList<>();
    private final List<EmojiGlyphUtil> mEmojiCategoryGlyphList = new ArrayList<>();
    private LoadEmojiGlyphsTask mLoadEmojiGlyphsTask;

    private EmojiManager() {

    }

    public static EmojiManager get() {
        if (emojiManager == null) {
            emojiManager = new EmojiManager();
        }
        return emojiManager;
    }

    /**
     * Each call re-reads the JSON and starts a new glyph load; an earlier task is cancelled,
     * though its work may still be running.
     */
    public void parse() {
        mEmojiCategoryUnicodeList = EmojiJsonParser.parseJson(ContextHolder.get());
        if (mLoadEmojiGlyphsTask == null) {
            mLoadEmojiGlyphsTask = new LoadEmojiGlyphsTask();
            mLoadEmojiGlyphsTask.execute();
        } else {
            mLoadEmojiGlyphsTask.cancel(true);
            mLoadEmojiGlyphsTask = new LoadEmojiGlyphsTask();
            mLoadEmojiGlyphsTask.execute();
        }
    }

    public List<EmojiGlyphUtil> getEmojiCategoryList() {
        return mEmojiCategoryGlyphList;
    }

    private class LoadEmojiGlyphsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before loading, so the list is empty while glyphs are being
            // built again.
            mEmojiCategoryGlyphList.clear();
        }

        @Override
        protected Void doInBackground(Void ... _void) {
            // When the "ShowAllEmoji" flag is not set, glyphs are checked for missing ones.
            boolean checkMissing = !KeyMaster.getPrefUpdateFlag("ShowAllEmoji");
            for (int i=0; i<mEmojiCategoryUnicodeList.size(); i++) {
                Log.d("LoadEmojiGlyphsTask", "Working on page " + i + "... check missing: " + checkMissing);
                // Categories are added from the background thread to the same list
                // getEmojiCategoryList returns, so readers may see a partial list while loading
                // runs.
                mEmojiCategoryGlyphList.add(new EmojiGlyphUtil(mEmojiCategoryUnicodeList.get(i), checkMissing));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void ignore) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
