/*
 * Interprets the int bit fields an editor reports to an input method: the inputType word, with the
 * class in the low four bits, the variation in the next byte and the flags above, and the
 * imeOptions word, with an action byte plus flags. The public predicates mask out the part they
 * need and compare it with class|variation constants built once as fields; isWebInputType strips
 * the flags first and then delegates to the private exact-match helpers. printInputType and
 * printIMEOptions decode the same fields into debug log lines only and change no state.
 */
package com.obledor.customkeykeyboard.util;

import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

/**
 * Implementing InputType only brings its constants into scope unqualified, as the field
 * initializers use them; the private constructor keeps the class from being instantiated.
 */
public class InputTypeUtil implements InputType
{
    /**
     * Each constant is one class ORed with one variation and no flag bits, so helpers comparing
     * against them with == match only values whose flags were masked off or never set.
     */
    private static final int TEXT_PASSWORD_INPUT_TYPE =
            TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD;
    private static final int TEXT_VISIBLE_PASSWORD_INPUT_TYPE =
            TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    private static final int WEB_TEXT_PASSWORD_INPUT_TYPE =
            TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD;
    private static final int WEB_TEXT_EMAIL_ADDRESS_INPUT_TYPE =
            TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    private static final int NUMBER_PASSWORD_INPUT_TYPE =
            TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD;

    private InputTypeUtil()
    {
    }

    public static boolean isPasswordInputType(int inputType) {
        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // is 0x80081; masking with TYPE_MASK_VARIATION (0xFF0) leaves 0x80, so the result is true
        // and flags never affect the answer.
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // A text URI shares its variation value with the number password variation
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && variation == InputType.TYPE_TEXT_VARIATION_URI) {
            return false;
        }
        // Apart from the text URI case the class is not consulted, so the variation alone decides;
        // a number field with the number password variation passes through the last comparison.
        return (
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        ||
                        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        ||
                        variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                        ||
                        variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public static boolean isNumberPasswordInputType(final int inputType) {
        // An exact comparison: TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD is 0x12 and
        // matches, but the same value with TYPE_NUMBER_FLAG_SIGNED (0x1000) added, 0x1012, does
        // not.
        return inputType == NUMBER_PASSWORD_INPUT_TYPE;
    }

    public static boolean isEmailVariation(final int inputType) {
        // Compares the whole argument with bare variation values, so it expects the variation
        // alone, such as inputType & TYPE_MASK_VARIATION: 0x20 (email address) matches, while the
        // unmasked TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0x21, does not.
        return (inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || isWebEmailAddressVariation(inputType);
    }

    /* Return true if any web-related input type is matched.
     */
    public static boolean isWebInputType(int inputType)
    {
        // Keeps class and variation and drops every flag, which the exact-match helpers below
        // need. Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD |
        // TYPE_TEXT_FLAG_AUTO_CORRECT is 0x80E1; masking with 0xFFF leaves 0xE1, equal to
        // WEB_TEXT_PASSWORD_INPUT_TYPE.
        inputType = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return (isWebEditTextInputType(inputType)
                || isWebPasswordInputType(inputType)
                || isWebEmailAddressInputType(inputType));
    }

    /**
     * Logs through Log.d under the tag InputTypeUtil: one line naming the class, then lines
     * prefixed with "-->" for each decoded part of it.
     */
    public static void printInputType(final int inputType)
    {
        // Switches on the class bits; each class then decodes only the parts it defines, so phone
        // and datetime fields log the class line alone.
        switch(inputType & InputType.TYPE_MASK_CLASS)
        {
            case InputType.TYPE_CLASS_NUMBER:
                Log.d("InputTypeUtil", "TYPE_CLASS_NUMBER");
                if((inputType & InputType.TYPE_MASK_VARIATION)
                        == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                {
                    Log.d("InputTypeUtil", "--> TYPE_NUMBER_VARIATION_PASSWORD");
                }
                switch(inputType & InputType.TYPE_MASK_FLAGS)
                {
                    case InputType.TYPE_NUMBER_FLAG_SIGNED:
                        Log.d("InputTypeUtil", "--> TYPE_NUMBER_FLAG_SIGNED");
                        break;
                    case InputType.TYPE_NUMBER_FLAG_DECIMAL:
                        Log.d("InputTypeUtil", "--> TYPE_NUMBER_FLAG_DECIMAL");
                        break;
                }
                break;
            case InputType.TYPE_CLASS_TEXT:
                Log.d("InputTypeUtil", "TYPE_CLASS_TEXT");
                // Variations are whole values rather than separate bits, so exactly one case logs;
                // TYPE_TEXT_VARIATION_NORMAL is 0 and catches a text field with no variation set,
                // and values not listed reach the default.
                switch (inputType & InputType.TYPE_MASK_VARIATION) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_URI");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_EMAIL_ADDRESS");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_EMAIL_SUBJECT");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_SHORT_MESSAGE");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_LONG_MESSAGE");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_PERSON_NAME");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_POSTAL_ADDRESS");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_PASSWORD");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_VISIBLE_PASSWORD");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_WEB_EDIT_TEXT");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_FILTER:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_FILTER");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_PHONETIC:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_PHONETIC");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_NORMAL:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_NORMAL");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS");
                        break;
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        Log.d("InputTypeUtil", "--> TYPE_TEXT_VARIATION_WEB_PASSWORD");
                        break;
                    default:
                        Log.d("InputTypeUtil", "--> UNKNOWN");
                        break;
                }
                // Text flags are independent bits, so each set flag gets its own line, unlike the
                // single variation line above.
                if((inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_AUTO_COMPLETE");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_AUTO_CORRECT");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_CAP_CHARACTERS");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_CAP_SENTENCES");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_CAP_WORDS");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_IME_MULTI_LINE");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_MULTI_LINE");
                }
                if((inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                        != 0)
                {
                    Log.d("InputTypeUtil", "--> TYPE_TEXT_FLAG_NO_SUGGESTIONS");
                }
                break;
            case InputType.TYPE_CLASS_PHONE:
                Log.d("InputTypeUtil", "TYPE_CLASS_PHONE");
                break;
            case InputType.TYPE_CLASS_DATETIME:
                Log.d("InputTypeUtil", "TYPE_CLASS_DATETIME");
                break;
            // TYPE_NULL is 0, so this case is reached whenever all four class bits are clear,
            // whatever the other bits hold.
            case InputType.TYPE_NULL:
                Log.d("InputTypeUtil", "TYPE_NULL, should run in limited generate key events mode.");
                break;
            default:
                Log.d("InputTypeUtil", "UNKNOWN");
                break;
        }
    }

    public static void printIMEOptions(final int imeOptions)
    {
        // IME_MASK_ACTION keeps the low byte; actions are whole values, so at most one action line
        // is logged and a value outside the listed cases logs nothing for the action.
        switch(imeOptions & EditorInfo.IME_MASK_ACTION)
        {
            case EditorInfo.IME_ACTION_NONE:
                Log.d("InputTypeUtil", "IME_ACTION_NONE");
                break;
            case EditorInfo.IME_ACTION_GO:
                Log.d("InputTypeUtil", "IME_ACTION_GO");
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                Log.d("InputTypeUtil", "IME_ACTION_SEARCH");
                break;
            case EditorInfo.IME_ACTION_SEND:
                Log.d("InputTypeUtil", "IME_ACTION_SEND");
                break;
            case EditorInfo.IME_ACTION_NEXT:
                Log.d("InputTypeUtil", "IME_ACTION_NEXT");
                break;
            case EditorInfo.IME_ACTION_DONE:
                Log.d("InputTypeUtil", "IME_ACTION_DONE");
                break;
            case EditorInfo.IME_ACTION_PREVIOUS:
                Log.d("InputTypeUtil", "IME_ACTION_PREVIOUS");
                break;
            // IME_ACTION_UNSPECIFIED is 0, so options with no action bits set land here.
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                Log.d("InputTypeUtil", "IME_ACTION_UNSPECIFIED");
                break;
        }
        // The flags sit above the action byte and are tested one by one, so several flag lines can
        // follow the action line.
        if((imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NO_PERSONALIZED_LEARNING");
        }
        if((imeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NO_FULLSCREEN");
        }
        if((imeOptions & EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NAVIGATE_PREVIOUS");
        }
        if((imeOptions & EditorInfo.IME_FLAG_NAVIGATE_NEXT) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NAVIGATE_NEXT");
        }
        if((imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NO_EXTRACT_UI");
        }
        if((imeOptions & EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NO_ACCESSORY_ACTION");
        }
        if((imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_NO_ENTER_ACTION");
        }
        if((imeOptions & EditorInfo.IME_FLAG_FORCE_ASCII) != 0)
        {
            Log.d("InputTypeUtil", "IME_FLAG_FORCE_ASCII");
        }
    }

    /**
     * Extracts the action part of the given ime options.
     *
     * @param originalImeOption the original ime options.
     * @return the ime action.
     */
    public static int getImeAction(final int originalImeOption) {
        // Example: IME_ACTION_SEARCH (3) combined with IME_FLAG_NO_EXTRACT_UI (0x10000000) yields
        // 3.
        return originalImeOption & EditorInfo.IME_MASK_ACTION;
    }

    /**
     * Exact match: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) matches, and any added
     * flag makes it false.
     */
    private static boolean isTextPasswordInputType(final int inputType) {
        return inputType == TEXT_PASSWORD_INPUT_TYPE;
    }

    /**
     * Like the other private matchers it compares the full value with ==, so callers pass class
     * and variation only; isWebInputType masks before calling it.
     */
    private static boolean isWebEditTextInputType(final int inputType) {
        return inputType
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
    }

    private static boolean isWebPasswordInputType(final int inputType) {
        return inputType == WEB_TEXT_PASSWORD_INPUT_TYPE;
    }

    /**
     * Compares with the bare web email variation and no class bits, the masked form that
     * isEmailVariation expects.
     */
    private static boolean isWebEmailAddressVariation(final int inputType) {
        return inputType == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    }

    /**
     * Needs the class bits as well, unlike isWebEmailAddressVariation; it is reached through
     * isWebInputType after the flags are masked off.
     */
    private static boolean isWebEmailAddressInputType(final int inputType) {
        return inputType == WEB_TEXT_EMAIL_ADDRESS_INPUT_TYPE;
    }
}
