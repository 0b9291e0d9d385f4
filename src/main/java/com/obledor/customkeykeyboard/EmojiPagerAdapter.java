/*
 * Pager adapter that fills each emoji category page a row at a time. Pages are registered with
 * addPage; instantiateItem inflates the page, measures a sample emoji button to find how many fit
 * in mKeyboardWidth, and starts a chain of AsyncTasks. Each task adds one row in onPostExecute and
 * starts the next, until the category's glyph source reports its end and is reset. The glyph
 * sources come from EmojiManager and hand out emojis one after another, so mLoadTasks holds each
 * page's latest task, letting destroyItem stop a partial fill and rewind its source. Pages past
 * the end of the category list stay empty.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;

import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.manager.EmojiManager;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.manager.emoji.EmojiGlyphUtil;
import com.obledor.customkeykeyboard.util.DisplayUtil;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final LatinKeyboardView mMainKeyboard;
    private final List<EmojiGlyphUtil> mEmojiGlyphList;
    private final List<PageElement> mPageElements = new ArrayList<>();
    // The row task of each page that is filling now, or the last one it ran.
    private final SparseArray<asyncLoadButtons> mLoadTasks = new SparseArray<>();
    /**
     * Zero until setKeyboardWidth is called; with zero, numButtons is 0 and pages get no rows.
     */
    private int mKeyboardWidth = 0;
    private final boolean mIsPortraitOrientation;

    public EmojiPagerAdapter(Context context, LatinKeyboardView mainKeyboard) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMainKeyboard = mainKeyboard;
        // Indexed by page position: page i reads category i.
        mEmojiGlyphList = EmojiManager.get().getEmojiCategoryList();
        mIsPortraitOrientation = DisplayUtil.isPortraitOrientation();
    }

    public void addPage(String caption, int layoutId) {
        mPageElements.add(new PageElement(caption, layoutId));
    }

    @Override
    public int getCount() {
        return mPageElements.size();
    }

    @Override
    public String getPageTitle(int position) {
        return mPageElements.get(position).getTitle();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // A page destroyed while it fills stops its rows and rewinds its category, so the rebuilt
        // page starts from the first emoji again.
        asyncLoadButtons loadTask = mLoadTasks.get(position);
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(false);
            mEmojiGlyphList.get(position).resetTable();
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without attaching, and added to the container once rows have been scheduled.
        ViewGroup pageView = (ViewGroup) mInflater.inflate(mPageElements.get(position).getId(), container, false);

        // Positions with no category get only the empty inflated layout.
        if (position < mEmojiGlyphList.size()) {
            LinearLayout parentLayout = pageView.findViewById(R.id.emoji_stub_page);
            ButtonMeasurements btnMeasurements = measureButton(parentLayout);
            asyncLoadButtons loadTask = new asyncLoadButtons(position, parentLayout, btnMeasurements);

            // With no room for one button, no row is added.
            if (btnMeasurements.numButtons > 0) {
                mLoadTasks.put(position, loadTask);
                loadTask.execute();
            }
        }

        container.addView(pageView);
        return pageView;
    }

    public void setKeyboardWidth(int keyboardWidth) {
        mKeyboardWidth = keyboardWidth;
    }

    /*
     * Add one button row to the parent layout; returns true once the category has no more emojis
     */
    private boolean addOneButtonRow(EmojiGlyphUtil emojiUtil, final LinearLayout parentLayout, int numBtns, float btnFontSize) {
        // Pulls up to numBtns emojis from the source and adds them as one centred row. With 8 per
        // row and 3 left, it adds a row of 3 and returns true; if the last row was exactly full,
        // the next call hits the end at i == 0, adds no empty row and returns true.
        int[] nextUnicodeArr;
        LinearLayout horLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        horLayout.setLayoutParams(llParam);
        horLayout.setOrientation(LinearLayout.HORIZONTAL);
        horLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        for (int i = 0; i < numBtns; i++) {
            nextUnicodeArr = emojiUtil.getNextUnicode();

            // A first value of zero or less from the source marks the end of the category.
            if (nextUnicodeArr[0] <= 0) {
                if (i > 0) {
                    parentLayout.addView(horLayout);
                }
                return true;
            }
            String emojiStr = StringUtil.convertUnicodeIntToString(nextUnicodeArr);
            AppCompatButton emojiBtn = (AppCompatButton) mInflater.inflate(R.layout.emoji_button_template, null);

            emojiBtn.setText(emojiStr);
            emojiBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnFontSize);
            emojiBtn.setTextColor(ThemeManager.get().getEmojiKeyboardButtonColor());
            emojiBtn.setBackgroundTintList(ThemeManager.get().getEmojiKeyboardPressedColor());
            // The tag keeps the emoji text, and the click handler sends it to the main keyboard.
            emojiBtn.setTag(emojiStr);
            emojiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMainKeyboard.sendEmojiKey((String) v.getTag());
                }
            });
            horLayout.addView(emojiBtn);
        }

        parentLayout.addView(horLayout);
        return false;
    }


    /**
     * The font size is the base dimension plus a quarter of the keyboard size value, e.g. 60 px +
     * 40 / 4 = 70 px. The sample's width sets how many buttons fit, e.g. 1080 / 100 = 10 per row.
     */
    private ButtonMeasurements measureButton(LinearLayout parentLayout) {
        int fontSizeIncrease = KeyMaster.getKbdSizeValue(mIsPortraitOrientation) / 4;
        float btnFontSize = mContext.getResources().getDimension(R.dimen.emoji_kb_emoji_font_size) + fontSizeIncrease;
        ButtonMeasurements btnMeasurements = new ButtonMeasurements();
        AppCompatButton sampleEmojiBtn = (AppCompatButton) mInflater.inflate(R.layout.emoji_button_template, null);
        // A single sample emoji is measured so the size matches real emoji buttons.
        sampleEmojiBtn.setText(new String(Character.toChars(0x1F600)));
        sampleEmojiBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnFontSize);
        sampleEmojiBtn.measure(0, 0);

        btnMeasurements.buttonWidth = sampleEmojiBtn.getMeasuredWidth();
        btnMeasurements.buttonHeight = sampleEmojiBtn.getMeasuredHeight();
        // Integer division drops the remainder, so a row never holds more buttons than fit in the
        // width.
        btnMeasurements.numButtons = mKeyboardWidth / btnMeasurements.buttonWidth;
        btnMeasurements.fontSize = btnFontSize;
        btnMeasurements.parentLayout = parentLayout;

        return btnMeasurements;
    }

    private class PageElement {
        private final String title;
        private final int id;

        PageElement(String pageTitle, int layoutId) {
            title = pageTitle;
            id = layoutId;
        }

        String getTitle() {
            return title;
        }

        int getId() {
            return id;
        }
    }

    /**
     * Sizes found once per page and shared by every row task of that page.
     */
    private class ButtonMeasurements {
        int numButtons;
        int buttonHeight;
        int buttonWidth;
        float fontSize;
        LinearLayout parentLayout;
    }

    /**
     * doInBackground does nothing, so each task only adds one row on the main thread after an
     * async hop, letting a page fill without blocking the thread for all its rows at once.
     */
    private class asyncLoadButtons extends AsyncTask<Void, Void, Void> {

        final int mPosition;
        LinearLayout mParentLayout;
        ButtonMeasurements mBtnMeasurements;

        public asyncLoadButtons(int position, LinearLayout parentLayout, ButtonMeasurements btnMeasurements) {
            mPosition = position;
            mParentLayout = parentLayout;
            mBtnMeasurements = btnMeasurements;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            //do nothing
        }

        @Override
        protected void onPreExecute() {
            //do nothing
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread; a cancelled task never gets here, which is how destroyItem
            // ends the chain.
            EmojiGlyphUtil emojiUtil = mEmojiGlyphList.get(mPosition);
            boolean noMoreBtnsToAdd = addOneButtonRow(emojiUtil, mParentLayout, mBtnMeasurements.numButtons, mBtnMeasurements.fontSize);

            if (!noMoreBtnsToAdd) {
                asyncLoadButtons nextTask = new asyncLoadButtons(mPosition, mParentLayout, mBtnMeasurements);
                // Replaces the finished task, so destroyItem always sees the one still running.
                mLoadTasks.put(mPosition, nextTask);
                nextTask.execute();
            } else {
                // The category is used up; resetting starts the next build of this page from its
                // first emoji.
                emojiUtil.resetTable();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

    }
}
