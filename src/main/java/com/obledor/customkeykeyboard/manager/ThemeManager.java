/*
 * Keeps the keyboard's active color theme in one lazily created instance and hands out colors,
 * drawables and styled views built from it. setTheme turns a theme name into a KeyboardTheme and
 * uses its ordinal as the index into many resource typed arrays, caching colors and drawable IDs
 * in fields. It then picks the functional key codes and may replace the button drawables with
 * those of a button style read from KeyMaster. The getters read the cached fields; overloads that
 * take a key code return the functional variant when that code is in the functional set. Every
 * caller shares the one instance, so callers see a theme change once setTheme has run.
 */
package com.obledor.customkeykeyboard.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThemeManager {

    private static final String TAG = ThemeManager.class.getSimpleName();

    // Singleton instance.
    private static ThemeManager instance;

    // The styles for a theme.
    public enum ThemeButtonStyle {
        /**
         * The numeric values have gaps, so they cannot be used as indexes; valueOf(int) maps them
         * back through valueMap.
         */
        DEFAULT(0),
        TRADITIONAL_ROUND(1),
        TRADITIONAL_SQUARE(2),
        FLAT_SQUARE(5),
        FLAT_SQUARE_BORDER(6),
        FLAT_SQUARE_HALO(7),
        FLAT_ROUND(10),
        FLAT_ROUND_BORDER(11),
        FLAT_ROUND_HALO(12),
        VOID(15);

        /**
         * Filled by the static block below, so it has one entry per constant, keyed by its numeric
         * value.
         */
        private static Map<Integer, ThemeButtonStyle> valueMap = new HashMap<>();

        private final int value;

        // This block must be after the enum list to work.
        static {
            for (ThemeButtonStyle style : ThemeButtonStyle.values()) {
                valueMap.put(style.value, style);
            }
        }

        ThemeButtonStyle(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Overloads the name-based Enum.valueOf with a lookup by numeric value; it returns null
         * for any number not listed above, such as 3 or 8.
         */
        public static ThemeButtonStyle valueOf(int buttonStyle) {
            return valueMap.get(buttonStyle);
        }

        /**
         * Resolves the string through ContextHolder, so a context must already be available.
         * DEFAULT and the BORDER and HALO variants fall to the default branch and get an empty
         * title.
         */
        public String getTitle() {
            switch (valueOf(value)) {
                case TRADITIONAL_ROUND:
                    return ContextHolder.get().getString(R.string.settings_themes_btn_style_trad_rnd);
                case TRADITIONAL_SQUARE:
                    return ContextHolder.get().getString(R.string.settings_themes_btn_style_trad_sq);
                case FLAT_ROUND:
                    return ContextHolder.get().getString(R.string.settings_themes_btn_style_flat_rnd);
                case FLAT_SQUARE:
                    return ContextHolder.get().getString(R.string.settings_themes_btn_style_flat_sq);
                case VOID:
                    return ContextHolder.get().getString(R.string.settings_themes_btn_style_ghost);
                default:
                    return "";
            }
        }
    }

    // Theme list.
    public enum KeyboardTheme {
        /**
         * The ordinal of each constant is the index read from every theme typed array in setTheme,
         * so these constants must stay in the same order as the array entries. For example,
         * THEME_W0 is ordinal 3 and reads entry 3.
         */
        THEME_D0 ("theme_d0"),
        THEME_D1 ("theme_d1"),
        THEME_D2 ("theme_d2"),
        THEME_W0 ("theme_w0"),
        THEME_W1 ("theme_w1"),
        THEME_W2 ("theme_w2"),
        THEME_E0 ("theme_e0"),
        THEME_E1 ("theme_e1"),
        THEME_E2 ("theme_e2"),
        THEME_F0 ("theme_f0"),
        THEME_W3 ("theme_w3"),
        THEME_W4 ("theme_w4"),
        THEME_E3 ("theme_e3"),
        THEME_D3 ("theme_d3");


        private final String name;

        KeyboardTheme(String name) {
            this.name = name;
        }

        /**
         * Returns the lowercase resource-style name, for example "theme_d0"; themeStyleMap is
         * keyed by this string, while setTheme(String) upper-cases it to match the constant name.
         */
        public String toString() {
            return this.name;
        }
    }

    // The default theme.
    public static final String DEFAULT_THEME = KeyboardTheme.THEME_W0.toString();

    // The theme style for a theme.
    public class ThemeStyle {
        /**
         * Pairs one button style with the drawable for ordinary keys and the drawable for
         * functional keys.
         */
        private final ThemeButtonStyle buttonStyle;
        private final int fcnButtonResId;
        private final int buttonResId;

        /**
         * With a single resource, ordinary and functional keys share one drawable.
         */
        ThemeStyle(ThemeButtonStyle buttonStyle, int buttonResId) {
            this.buttonStyle = buttonStyle;
            this.fcnButtonResId = buttonResId;
            this.buttonResId = buttonResId;
        }

        ThemeStyle(ThemeButtonStyle buttonStyle, int buttonResId, int fcnButtonResId) {
            this.buttonStyle = buttonStyle;
            this.buttonResId = buttonResId;
            this.fcnButtonResId = fcnButtonResId;
        }

        public ThemeButtonStyle getStyle() {
            return buttonStyle;
        }

        public int getButtonResId() {
            return buttonResId;
        }

        public int getFcnButtonResId() {
            return fcnButtonResId;
        }
    }

    /**
     * Ordinal of the active KeyboardTheme; it is the index passed to the typed-array readers, not
     * a resource ID.
     */
    private int theme;
    private int previewKeyTextColor;
    private int previewKeyBorderColor;
    private int previewKeyBackgroundColor;
    private int miniKeyboardPressedColor;
    private int frontKeyTextColor;
    private int frontKeyFcnTextColor;
    private int backKeyTextColor;
    private int backKeyFcnTextColor;
    private int keyboardBackgroundColor;
    /**
     * These two drawable IDs first come from the theme typed arrays and may then be replaced by
     * setButtonStyle.
     */
    private int keyboardButtonResId;
    private int keyboardButtonFcnResId;
    private int candidateViewTextColor;
    private int candidateViewRecommendTextColor;
    private int candidateViewLineColor;
    private int candidateViewPressedColor;
    private int languageIconActiveTextColor;
    private int languageIconInactiveTextColor;
    private int gestureTrailColor;
    private int secKeyboardSelTabTextColor;
    private int secKeyboardUnselTabTextColor;
    private int secKeyboardSelTabBkColor;
    private int secKeyboardUnselTabBkColor;
    private int emojiKeyboardButtonColor;
    private int emojiKeyboardSelTabColor;
    private int emojiKeyboardUnselTabColor;
    private int emojiKeyboardPressedColor;
    private int menuIconWindowBkgndGradColorStart;
    private int menuIconWindowBkgndGradColorEnd;
    private int menuIconWindowTextColor;
    private int menuIconBackgroundResId;
    /**
     * Replaced with a new set on every setTheme call; isFunctionalKey reads it to choose the
     * functional color or drawable.
     */
    private Set<Integer> fcnKeyCodes = new HashSet<>();

    /**
     * Built with anonymous subclasses in an instance initializer, which lets it create the inner
     * ThemeStyle objects. Only W0, D0, D1, D3 and F0 have entries; any other theme name gives null
     * here.
     */
    private Map<String, List<ThemeStyle>> themeStyleMap = new HashMap<String, List<ThemeStyle>>() {{
        put(KeyboardTheme.THEME_W0.toString(), new ArrayList<ThemeStyle>() {{
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_ROUND, R.drawable.w0_kb_button));
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_SQUARE, R.drawable.w0_kb_button_square));
            add(new ThemeStyle(ThemeButtonStyle.FLAT_ROUND, R.drawable.w0_kb_button_flat_round));
            add(new ThemeStyle(ThemeButtonStyle.FLAT_SQUARE, R.drawable.w0_kb_button_flat_square));
        }});
        put(KeyboardTheme.THEME_D0.toString(), new ArrayList<ThemeStyle>() {{
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_ROUND, R.drawable.d0_kb_button));
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_SQUARE, R.drawable.d0_kb_button_square));
            add(new ThemeStyle(ThemeButtonStyle.FLAT_ROUND, R.drawable.d0_kb_button_flat_round));
            add(new ThemeStyle(ThemeButtonStyle.FLAT_SQUARE, R.drawable.d0_kb_button_flat_square));
            add(new ThemeStyle(ThemeButtonStyle.VOID, R.drawable.d0_kb_button_ghost, R.drawable.d0_kb_fcn_button_ghost));
        }});
        put(KeyboardTheme.THEME_D1.toString(), new ArrayList<ThemeStyle>() {{
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_ROUND, R.drawable.d1_kb_button));
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_SQUARE, R.drawable.d1_kb_button_square,
                    R.drawable.d1_kb_fcn_button_square));
        }});
        put(KeyboardTheme.THEME_D3.toString(), new ArrayList<ThemeStyle>() {{
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_ROUND, R.drawable.d3_kb_button));
            add(new ThemeStyle(ThemeButtonStyle.VOID, R.drawable.d0_kb_button_ghost, R.drawable.d3_kb_fcn_button_ghost));
        }});
        put(KeyboardTheme.THEME_F0.toString(), new ArrayList<ThemeStyle>() {{
            add(new ThemeStyle(ThemeButtonStyle.TRADITIONAL_ROUND, R.drawable.f0_kb_button));
            add(new ThemeStyle(ThemeButtonStyle.VOID, R.drawable.f0_kb_button_ghost, R.drawable.f0_kb_fcn_button_ghost));
        }});
    }};

    private ThemeManager() {}

    /**
     * The first call creates the instance and applies the theme that KeyMaster.getTheme() returns.
     * Later calls return that same instance without reading the theme again, so a change needs an
     * explicit setTheme call.
     */
    public static ThemeManager get() {
        if (instance == null) {
            instance = new ThemeManager();
            instance.setTheme(KeyMaster.getTheme());
        }

        return instance;
    }

    /**
     * Inflates and returns a layout to display a large keyboard key that's styled according to the
     * theme.
     *
     * @return the layout for a large keyboard key styled according to the theme.
     */
    public TextView getMainKeyboardKeyPreviewLayout() {
        // The layout is inflated without a parent, so no layout params from a parent apply.
        LayoutInflater inflater = (LayoutInflater) ContextHolder.get().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        TextView keyPreviewLayout = (TextView) inflater.inflate(
                R.layout.main_keyboard_preview_key_layout, null
        );
        keyPreviewLayout.setTextColor(previewKeyTextColor); // Text
        int previewBorderWidth = ContextHolder.get().getResources().getDimensionPixelSize(
                R.dimen.preview_key_border_width
        );
        // The cast needs the layout's background to be a GradientDrawable; any other drawable type
        // would throw a ClassCastException here.
        GradientDrawable previewBackground = (GradientDrawable) keyPreviewLayout.getBackground();
        previewBackground.setColor(previewKeyBackgroundColor); // Background
        previewBackground.setStroke(previewBorderWidth, previewKeyBorderColor); // Border

        return keyPreviewLayout;
    }

    /**
     * Returns the Drawable to render the background of the mini keyboard.
     *
     * @return the Drawable to render the background of the mini keyboard.
     */
    public Drawable getMiniKeyboardBackground() {
        // Uses the same fill, border color and border width as the key preview, so the mini
        // keyboard frame matches the preview bubble.
        int previewBorderWidth = ContextHolder.get().getResources().getDimensionPixelSize(
                R.dimen.preview_key_border_width
        );
        GradientDrawable previewBackground = (GradientDrawable) ContextHolder.get().getResources()
                .getDrawable(R.drawable.preview_key_background);
        previewBackground.setColor(previewKeyBackgroundColor);
        previewBackground.setStroke(previewBorderWidth, previewKeyBorderColor);

        return previewBackground;
    }

    /**
     * Returns the mini keyboard key text color.
     *
     * @return the mini keyboard key text color.
     */
    public int getMiniKeyboardKeyTextColor() {
        return previewKeyTextColor;
    }

    /**
     * Returns the Drawable to render the background of a key on the mini keyboard.
     *
     * @return the Drawable to render the background of a key on the mini keyboard.
     */
    public Drawable getMiniKeyboardKeyBackground() {

        // ColorStateList uses the first spec that matches the view state; all three specs here map
        // to the same pressed color.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_focused }, // focused
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { android.R.attr.state_pressed } // pressed
        };

        int[] colors = new int[] {
                miniKeyboardPressedColor, // focused
                miniKeyboardPressedColor, // selected
                miniKeyboardPressedColor // pressed
        };

        Drawable keyBackground = ContextHolder.get().getResources().getDrawable(
                R.drawable.mini_keyboard_key_background
        );
        keyBackground.setTintList(new ColorStateList(states, colors));

        return keyBackground;
    }

    /**
     * Sets the color of the candidate view elements to the theme default.
     *
     * @param v the candidate view to set the color to.
     */
    public void setCandidateViewColor(@NonNull ViewGroup v) {
        // Reads the colors for the theme ordinal stored by the last setTheme call.
        setCandidateViewColor(v, ContextHolder.get().getResources(), this.theme);
    }

    /**
     * Returns the key codes that are drawn as functional keys in the current theme.
     *
     * @return the functional key codes.
     */
    public Set<Integer> getFcnKeyCodes() { return fcnKeyCodes; }

    /**
     * Overloads that take a key code return the functional color when that code is in fcnKeyCodes.
     * For example, under THEME_D1 the enter key code gets frontKeyFcnTextColor; under THEME_W0 the
     * set is empty, so every key gets frontKeyTextColor.
     */
    public int getFrontKeyTextColor() { return frontKeyTextColor; }
    public int getFrontKeyTextColor(int keyCode) {
        return isFunctionalKey(keyCode)? frontKeyFcnTextColor : frontKeyTextColor;
    }

    public int getBackKeyTextColor() { return backKeyTextColor; }
    public int getBackKeyTextColor(int keyCode) {
        return isFunctionalKey(keyCode)? backKeyFcnTextColor : backKeyTextColor;
    }
    public int getKeyboardBackgroundColor() { return keyboardBackgroundColor; }
    public int getCandidateViewTextColor() { return candidateViewTextColor; }
    public int getCandidateViewRecommendTextColor() { return candidateViewRecommendTextColor; }
    public int getCandidateViewLineColor() { return candidateViewLineColor; }
    public int getLanguageIconActiveTextColor() { return languageIconActiveTextColor; }
    public int getLanguageIconInactiveTextColor() { return languageIconInactiveTextColor; }
    public int getMenuIconWindowTextColor() { return menuIconWindowTextColor; }
    public int getGestureTrailColor() { return gestureTrailColor; }
    public int getSecKeyboardSelTabTextColor() { return secKeyboardSelTabTextColor; }
    public int getSecKeyboardUnselTabTextColor() { return secKeyboardUnselTabTextColor; }
    public int getEmojiKeyboardButtonColor() { return emojiKeyboardButtonColor; }
    /**
     * Wraps the color in a state list that matches only the pressed state.
     */
    public ColorStateList getEmojiKeyboardPressedColor() {
        return getPressedColor(emojiKeyboardPressedColor);
    }
    public int getEmojiKeyboardSelTabColor() { return emojiKeyboardSelTabColor; }
    public int getEmojiKeyboardUnselTabColor() { return emojiKeyboardUnselTabColor; }

    /**
     * Returns the keyboard button Drawable of the current theme.
     *
     * @return the keyboard button Drawable.
     */
    public Drawable getButtonDrawable() {
        return ContextCompat.getDrawable(ContextHolder.get(), keyboardButtonResId);
    }

    /**
     * Under THEME_D0 only the space key code is functional, so it gets keyboardButtonFcnResId and
     * every other key gets keyboardButtonResId.
     */
    public Drawable getButtonDrawable(int keyCode) {
        return isFunctionalKey(keyCode)?
                ContextCompat.getDrawable(ContextHolder.get(), keyboardButtonFcnResId) :
                ContextCompat.getDrawable(ContextHolder.get(), keyboardButtonResId);
    }

    public Drawable getFcnButtonDrawable() {
        return ContextCompat.getDrawable(ContextHolder.get(), keyboardButtonFcnResId);
    }

    /**
     * Returns the candidate view pressed Drawable.
     *
     * @return the candidate view pressed Drawable.
     */
    public Drawable getCandidateViewPressedDrawable() {
        // Creates a new ColorDrawable on each call from the cached color.
        return new ColorDrawable(candidateViewPressedColor);
    }

    public Drawable getMenuIconWindowBkgndDrawable() {
        // Creates a new vertical gradient on each call, running from the start color at the top to
        // the end color at the bottom.
        return new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { menuIconWindowBkgndGradColorStart, menuIconWindowBkgndGradColorEnd}
        );
    }

    public Drawable getMenuIconBackgroundDrawable() {
        return ContextCompat.getDrawable(ContextHolder.get(), menuIconBackgroundResId);
    }

    public Drawable getSecKeyboardTabDrawable() {
        // The two specs both need the pressed state absent: unselected gets the unselected color
        // and selected gets the selected color.
        ColorStateList csl = getSecKeyboardTabBkgndColorList(
            secKeyboardSelTabBkColor, secKeyboardUnselTabBkColor
        );

        Drawable bkgndDrawable = ContextCompat.getDrawable(
            ContextHolder.get(), R.drawable.sec_keyboard_tab_bkgnd
        );
        // The tint is applied only when the drawable resolves; a null result is returned
        // unchanged.
        if (bkgndDrawable != null) {
            bkgndDrawable.setTintList(csl);
        }

        return bkgndDrawable;
    }

    /**
     * Emoji tabs reuse the secondary keyboard tab colors; the emoji-specific tab fields are not
     * used here.
     */
    public Drawable getEmojiKeyboardTabDrawable() { return getSecKeyboardTabDrawable(); }

    /**
     * Returns the theme style list that matches the given theme name.
     *
     * @param theme theme name to get the theme style list for.
     * @return the theme style list that matches the given theme name.
     */
    public List<ThemeStyle> getThemeStyleList(String theme) {
        // Takes the lowercase name, for example "theme_d1"; it returns null for themes that have
        // no entry in themeStyleMap.
        return themeStyleMap.get(theme);
    }


    /**
     * Initializes the ThemeManager with the given theme.
     *
     * @param theme the theme to initialize the ThemeManager with.
     */
    public void setTheme(String theme) {
        // Upper-casing maps "theme_w0" to the constant name THEME_W0. A name with no matching
        // constant makes Enum.valueOf throw IllegalArgumentException, and a null name throws
        // NullPointerException.
        setTheme(KeyboardTheme.valueOf(theme.toUpperCase()));
    }


    private void setTheme(@NonNull KeyboardTheme theme) {
        final Resources res = ContextHolder.get().getResources();

        // Stored first because both typed-array readers and the later public setCandidateViewColor
        // use this index.
        this.theme = theme.ordinal();

        TypedArrayColor themeColor = new TypedArrayColor(res, this.theme);

        frontKeyTextColor = themeColor.get(R.array.frontKeyTextColor);
        frontKeyFcnTextColor = themeColor.get(R.array.frontKeyFcnTextColor);
        backKeyTextColor = themeColor.get(R.array.backKeyTextColor);
        backKeyFcnTextColor = themeColor.get(R.array.backKeyFcnTextColor);
        keyboardBackgroundColor = themeColor.get(R.array.keyboardBackgroundColor);
        previewKeyTextColor = themeColor.get(R.array.previewKeyTextColor);
        previewKeyBorderColor = themeColor.get(R.array.previewKeyBorderColor);
        previewKeyBackgroundColor = themeColor.get(R.array.previewKeyBackgroundColor);
        miniKeyboardPressedColor = themeColor.get(R.array.miniKeyboardPressedColor);
        candidateViewTextColor = themeColor.get(R.array.candidateViewTextColor);
        candidateViewRecommendTextColor = themeColor.get(R.array.candidateViewRecommendTextColor);
        candidateViewLineColor = themeColor.get(R.array.candidateViewLineColor);
        languageIconActiveTextColor = themeColor.get(R.array.languageIconActiveTextColor);
        languageIconInactiveTextColor = themeColor.get(R.array.languageIconInactiveTextColor);
        menuIconWindowTextColor = themeColor.get(R.array.menuIconWindowTextColor);
        gestureTrailColor = themeColor.get(R.array.gestureTrailColor);
        secKeyboardSelTabTextColor = themeColor.get(R.array.secKeyboardSelTabTextColor);
        secKeyboardUnselTabTextColor = themeColor.get(R.array.secKeyboardUnselTabTextColor);
        secKeyboardSelTabBkColor = themeColor.get(R.array.secKeyboardSelTabBkColor);
        secKeyboardUnselTabBkColor = themeColor.get(R.array.secKeyboardUnselTabBkColor);
        emojiKeyboardButtonColor = themeColor.get(R.array.emojiKeyboardButtonColor);
        emojiKeyboardPressedColor = themeColor.get(R.array.emojiKeyboardPressedColor);
        // The emoji tab colors read the same arrays as the secondary keyboard tab text colors, so
        // the two stay equal.
        emojiKeyboardSelTabColor = themeColor.get(R.array.secKeyboardSelTabTextColor);
        emojiKeyboardUnselTabColor = themeColor.get(R.array.secKeyboardUnselTabTextColor);

        // Reads resource IDs instead of colors from the same entry index, for example entry 3 of
        // keyboardButtonDrawable for THEME_W0.
        TypedArrayResId themeResId = new TypedArrayResId(res, this.theme);

        keyboardButtonResId = themeResId.get(R.array.keyboardButtonDrawable);
        keyboardButtonFcnResId = themeResId.get(R.array.keyboardButtonFcnDrawable);

        candidateViewPressedColor = themeColor.get(R.array.candidateViewPressedColor);

        menuIconWindowBkgndGradColorStart = themeColor.get(
                R.array.menuIconWindowBkgndGradColorStart
        );

        menuIconWindowBkgndGradColorEnd = themeColor.get(R.array.menuIconWindowBkgndGradColorEnd);

        menuIconBackgroundResId = themeResId.get(R.array.menuIconBackgroundDrawable);

        // This must stay after the drawable IDs are read: setButtonStyle overwrites them, and
        // running it earlier would let the typed-array values undo the chosen style.
        setFunctionalKeyCodes(theme);
        setButtonStyle(theme);
    }

    /**
     * Only the listed themes have functional keys. Any other theme gets an empty set, so no key
     * counts as functional.
     */
    private void setFunctionalKeyCodes(KeyboardTheme theme) {
        switch (theme) {
            case THEME_D1:
            case THEME_W1:
            case THEME_E0:
            case THEME_E2:
                fcnKeyCodes =  new HashSet<>(Arrays.asList(
                    new Integer[]{
                        Constants.SHIFT_KEYCODE,
                        Constants.DELETE_KEYCODE,
                        Constants.MODE_CHANGE_KEYCODE,
                        Constants.ENTER_KEYCODE
                    })
                );
                break;

            case THEME_D0:
            case THEME_D3:
            case THEME_E3:
            case THEME_F0:
                // Space is the only functional key for these themes, so only it gets the
                // functional color and drawable.
                fcnKeyCodes =  new HashSet<>(Arrays.asList(new Integer[] { Constants.SPACE_KEYCODE }));
                break;

            default:
                fcnKeyCodes = new HashSet<>();
                break;
        }
    }

    private void setButtonStyle(KeyboardTheme theme) {
        // The themes with no style list, and the DEFAULT style, keep the drawables from the typed
        // arrays.
        List<ThemeStyle> themeStyleList = themeStyleMap.get(theme.toString());
        ThemeButtonStyle buttonStyle = KeyMaster.getThemeButtonStyle();

        if (themeStyleList == null || buttonStyle == ThemeButtonStyle.DEFAULT) {
            return;
        }

        // The first style that matches wins. If none matches, the array drawables stay; for
        // example FLAT_ROUND under THEME_D1 finds no entry. With TRADITIONAL_SQUARE, D1 uses
        // d1_kb_button_square for ordinary keys and d1_kb_fcn_button_square for functional keys.
        for (ThemeStyle themeStyle : themeStyleList) {
            if (themeStyle.getStyle() == buttonStyle) {
                keyboardButtonResId = themeStyle.getButtonResId();
                keyboardButtonFcnResId = themeStyle.getFcnButtonResId();
                return;
            }
        }
    }

    /**
     * Sets the text/icon color for the elements in the candidate view that matches the given theme.
     *
     * @param v     view to update with the specific theme colors.
     * @param res   resources object.
     * @param theme the theme to set to.
     */
    private void setCandidateViewColor(@NonNull ViewGroup v, Resources res, int theme) {
        // The group must contain all nine IDs; a missing one leaves a null that fails at its
        // setColorFilter call below.
        ImageButton extensionIcon = v.findViewById(R.id.extension_icon);
        ImageButton closeIcon = v.findViewById(R.id.keyboard_close_icon);
        ImageButton cutIcon = v.findViewById(R.id.cut_icon);
        ImageButton copyIcon = v.findViewById(R.id.copy_icon);
        ImageButton pasteIcon = v.findViewById(R.id.paste_icon);
        ImageButton extPasteIcon = v.findViewById(R.id.ext_paste_icon);
        ImageButton menuIcon = v.findViewById(R.id.menu_icon);
        ImageButton undoIcon = v.findViewById(R.id.undo_icon);
        ImageButton redoIcon = v.findViewById(R.id.redo_icon);

        TypedArrayColor themeColor = new TypedArrayColor(res, theme);

        // The variable first holds the strip background color, then it is reused for the icon
        // color and the pressed color.
        int iconColor = themeColor.get(R.array.candidateViewBkgndColor);
        v.setBackground(new ColorDrawable(iconColor));

        // Set icons to match the current theme.
        iconColor = themeColor.get(R.array.candidateViewIconColor);
        extensionIcon.setColorFilter(iconColor);
        closeIcon.setColorFilter(iconColor);
        cutIcon.setColorFilter(iconColor);
        copyIcon.setColorFilter(iconColor);
        pasteIcon.setColorFilter(iconColor);
        extPasteIcon.setColorFilter(iconColor);
        menuIcon.setColorFilter(iconColor);
        undoIcon.setColorFilter(iconColor);
        redoIcon.setColorFilter(iconColor);

        iconColor = themeColor.get(R.array.candidateViewIconPressedColor);
        // One state list is shared by all nine icons, so each shows the pressed color only while
        // pressed.
        ColorStateList pressedList = getPressedColor(iconColor);
        extensionIcon.setBackgroundTintList(pressedList);
        closeIcon.setBackgroundTintList(pressedList);
        cutIcon.setBackgroundTintList(pressedList);
        copyIcon.setBackgroundTintList(pressedList);
        pasteIcon.setBackgroundTintList(pressedList);
        extPasteIcon.setBackgroundTintList(pressedList);
        menuIcon.setBackgroundTintList(pressedList);
        undoIcon.setBackgroundTintList(pressedList);
        redoIcon.setBackgroundTintList(pressedList);
    }

    private ColorStateList getPressedColor(final int pressedColor) {
        // A single spec that matches only the pressed state.
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_pressed }
        };

        int[] colors = new int[] { pressedColor };

        return new ColorStateList(states, colors);
    }

    private ColorStateList getSecKeyboardTabBkgndColorList(int selTabColor, int unselTabColor) {
        // A negative attribute means the state must be absent. A pressed tab matches neither spec.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed }
        };

        int[] colors = new int[] { unselTabColor, selTabColor };

        return new ColorStateList(states, colors);
    }

    /**
     * Goes through getFcnKeyCodes, so it always reads the set from the most recent setTheme call.
     */
    private boolean isFunctionalKey(int keyCode) { return getFcnKeyCodes().contains(keyCode); }

    /**
     * Reads one color at a fixed index, the theme ordinal, from any color array. Each get opens
     * the array and recycles it after the read; a missing entry yields 0.
     */
    private class TypedArrayColor {
        private final Resources res;
        private final int index;

        TypedArrayColor(Resources res, int index) {
            this.res = res;
            this.index = index;
        }

        int get(int resId) {
            TypedArray colors = res.obtainTypedArray(resId);
            int color = colors.getColor(index, 0);
            colors.recycle();

            return color;
        }
    }

    private class TypedArrayResId {
        private final Resources res;
        private final int index;

        TypedArrayResId(Resources res, int index) {
            this.res = res;
            this.index = index;
        }

        /**
         * Same pattern as TypedArrayColor but returns a resource ID; a missing or non-reference
         * entry yields 0, which is not a valid drawable ID.
         */
        int get(int resId) {
            TypedArray resArray = res.obtainTypedArray(resId);
            int resourceId = resArray.getResourceId(index, 0);
            resArray.recycle();

            return resourceId;
        }
    }

}
