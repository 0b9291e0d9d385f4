/*
 * Supplies the secondary keyboard's pages to a ViewPager from a list of titled layouts. Page 0 is
 * a complete layout that is styled and wired up when it is created. Every other page starts from
 * stubs that asyncLoadButtons inflates one row per task, each row styled and wired as it appears.
 * Button size and font depend on the keyboard size setting for the current orientation, and a
 * button with a set id shows the currency symbol for the language. ABC and return taps are sent as
 * key codes to the static main keyboard reference.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.DisplayUtil;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;

public class SecondaryPagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Page order here is the ViewPager and tab order; getCount and getPageTitle read it directly.
     */
    private ArrayList<PageElement> mPageElements = new ArrayList<>();
    private String mLanguage;
    private final boolean mIsPortraitOrientation;
    private final float mButtonFontSize;

    /**
     * subIds is null for pages whose layout is complete, which tells asyncLoadButtons there is
     * nothing to inflate.
     */
    private class PageElement {
        private final String title;
        private final int mainId;
        private final ArrayList<Integer> subIds;

        PageElement(String title, int mainId) {
            this.title = title;
            this.mainId = mainId;
            this.subIds = null;
        }

        PageElement(String title, int mainId, ArrayList<Integer> subIds) {
            this.title = title;
            this.mainId = mainId;
            this.subIds = subIds;
        }

        String getTitle() {
            return title;
        }

        int getMainId() {
            return mainId;
        }

        ArrayList<Integer> getSubIds() {
            return subIds;
        }
    }

    private Context mContext;

    public SecondaryPagerAdapter(Context context) {
        mContext = context;
        mLanguage = KeyMaster.getLocaleString(1);
        mIsPortraitOrientation = DisplayUtil.isPortraitOrientation();
        // Each 4 units of size value add 1 pixel, capped at 2: size 6 adds 1, size 12 would add 3
        // but adds 2. The cap does not bound negative values, so size -4 subtracts 1.
        int fontSizeIncrease = KeyMaster.getKbdSizeValue(mIsPortraitOrientation) / 4;
        mButtonFontSize = context.getResources().getDimension(R.dimen.secondary_kb_button_font_size) + Math.min(fontSizeIncrease, 2);
    }

    public void addPage(String title, int mainLayoutId) {
        mPageElements.add(new PageElement(title, mainLayoutId));
    }

    public void addPage(String title, int mainLayoutId, ArrayList<Integer> subLayouts) {
        mPageElements.add(new PageElement(title, mainLayoutId, subLayouts));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, then added by hand, since PagerAdapter expects
        // instantiateItem to add the page to the container and return the key that
        // isViewFromObject matches.
        ViewGroup inflatedView = (ViewGroup)LayoutInflater.from(mContext).inflate(mPageElements.get(position).getMainId(), container, false);
        container.addView(inflatedView);
        if (position == 0) {    // The first pager has all the views loaded ...
            setButtonBkgndAndTextColor(inflatedView, getButtonMinHeight(findButton(inflatedView)));
            setupOnClickListeners(inflatedView);
        } else
            new asyncLoadButtons(inflatedView, mPageElements.get(position).getSubIds(), 0).execute();
        return inflatedView;
    }

    /**
     * Depth-first search that stops at the first child group: whatever that group's search
     * returns, including null, is the result.
     */
    private Button findButton(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup)
                return findButton((ViewGroup)v);
            else if (v instanceof Button)
                return (Button)v;
        }
        return null;
    }

    /**
     * A size value of 0 or less keeps the button's own minimum height. Otherwise the button is
     * measured with unspecified specs and the size value is added in pixels, e.g. measured 40 plus
     * size 5 gives 45.
     */
    private int getButtonMinHeight(Button btn) {
        int sizeValue = KeyMaster.getKbdSizeValue(mIsPortraitOrientation);
        if (sizeValue <= 0)
            return btn.getMinimumHeight();
        else {
            btn.measure(0, 0);
            return btn.getMeasuredHeight() + sizeValue;
        }
    }

    private void setButtonBkgndAndTextColor(ViewGroup viewGroup, int minHeight) {
        for (int i = 0; i < viewGroup.getChildCount(); i++){
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup)
                setButtonBkgndAndTextColor((ViewGroup)view, minHeight);
            else if (view instanceof Button) {
                Button b = (Button)view;
                // The button's tag holds its key type as a string, which picks its theme color and
                // background.
                int type = StringUtil.stringToNumber((String)b.getTag());
                b.setMinimumHeight(minHeight);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, mButtonFontSize);
                b.setTextColor(ThemeManager.get().getFrontKeyTextColor(type));
                b.setBackground(ThemeManager.get().getButtonDrawable(type));
                // The currency symbol is set after styling, so the theme type used above comes
                // from the tag in the layout, not the one written by setCurrencySymbol.
                if (b.getId() == R.id.currency_sign_number_page)
                    setCurrencySymbol(b);
            } else if (view instanceof ImageButton) {
                ImageButton b = (ImageButton)view;
                int type = StringUtil.stringToNumber((String)b.getTag());
                b.setMinimumHeight(minHeight);
                b.setColorFilter(ThemeManager.get().getFrontKeyTextColor(type));
                b.setBackground(ThemeManager.get().getButtonDrawable(type));
            }
        }
    }

    private void setCurrencySymbol(Button b) {
        String sign = LanguageManager.getCurrency(mLanguage);
        // An empty result keeps the layout's default symbol and tag.
        if (!sign.isEmpty()) {
            b.setText(sign);
            // The tag becomes the symbol's first code point in hex, e.g. "€" gives "0x20AC".
            b.setTag(String.format("0x%X", sign.codePointAt(0)));
        }
    }

    /**
     * Each of the three keys may be missing from a given row, so each is checked for null.
     * Backspace gets a touch listener instead of a click listener.
     */
    private void setupOnClickListeners(ViewGroup viewGroup) {
        View abc = viewGroup.findViewById(R.id.sec_keyboard_abc);
        View ret = viewGroup.findViewById(R.id.sec_keyboard_return);
        View bs = viewGroup.findViewById(R.id.sec_keyboard_backspace);
        if (abc != null)
            abc.setOnClickListener(this);
        if (ret != null)
            ret.setOnClickListener(this);
        if (bs != null)
            bs.setOnTouchListener(CommonKeyboardView.createOnTouchListener());
    }

    /**
     * Only ABC and return are registered for clicks, and any other id returns without sending a
     * key.
     */
    @Override
    public void onClick(View view) {
        int code;
        int id = view.getId();
        if (id == R.id.sec_keyboard_abc)
            code = Constants.MAIN_KEYBOARD_KEYCODE;
        else if (id == R.id.sec_keyboard_return)
            code = Constants.ENTER_KEYCODE;
        else
            return;
        // Relies on SecondaryKeyboardView.init having set the static main keyboard reference.
        CommonKeyboardView.mMainKeyboard.sendKey(code);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public int getCount() {
        return mPageElements.size();
    }

    @Override
    public String getPageTitle(int position) {
        return mPageElements.get(position).getTitle();
    }

    /**
     * Does no background work; the row is inflated in onPostExecute on the UI thread. Splitting
     * rows into chained tasks lets other UI work run between them.
     */
    private class asyncLoadButtons extends AsyncTask<Void, Void, Void> {
        ViewGroup mParentLayout;
        ArrayList<Integer> mSubIds;
        int mRowIndex;

        public asyncLoadButtons(ViewGroup parent, ArrayList<Integer> subIds, int rowIndex) {
            mParentLayout = parent;
            mSubIds = subIds;
            mRowIndex = rowIndex;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... items) {
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Pages with no stubs have nothing to inflate.
            if (mSubIds == null)
                return;

            int subId = mSubIds.get(mRowIndex);
            ViewStub stub = mParentLayout.findViewById(subId);
            LinearLayout inflatedLayout = (LinearLayout) stub.inflate();
            int minHeight = getButtonMinHeight(findButton(inflatedLayout));
            setButtonBkgndAndTextColor(inflatedLayout, minHeight);
            setupOnClickListeners(inflatedLayout);
            // Moves on to the next stub id until all rows in the list are inflated.
            if (++mRowIndex < mSubIds.size())
                new asyncLoadButtons(mParentLayout, mSubIds, mRowIndex).execute();
        }
    }
}
