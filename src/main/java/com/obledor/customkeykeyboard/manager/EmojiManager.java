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
     * though its work may still be running, and its categories are never added.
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

    private class LoadEmojiGlyphsTask extends AsyncTask<Void, Void, List<EmojiGlyphUtil>> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before loading, so the list is empty while glyphs are being
            // built again.
            mEmojiCategoryGlyphList.clear();
        }

        @Override
        protected List<EmojiGlyphUtil> doInBackground(Void ... params) {
            // When the "ShowAllEmoji" flag is not set, glyphs are checked for missing ones.
            boolean checkMissing = !KeyMaster.getPrefUpdateFlag("ShowAllEmoji");
            List<EmojiGlyphUtil> glyphList = new ArrayList<>();
            for (int i=0; i<mEmojiCategoryUnicodeList.size(); i++) {
                Log.d("LoadEmojiGlyphsTask", "Working on page " + i + "... check missing: " + checkMissing);
                // Categories are built in this task's own list; onPostExecute hands them to the
                // list that getEmojiCategoryList returns, on the main thread.
                glyphList.add(new EmojiGlyphUtil(mEmojiCategoryUnicodeList.get(i), checkMissing));
            }

            return glyphList;
        }

        @Override
        protected void onPostExecute(List<EmojiGlyphUtil> glyphList) {
            // A cancelled task never gets here, so its categories are dropped.
            mEmojiCategoryGlyphList.addAll(glyphList);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
