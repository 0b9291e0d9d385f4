package com.obledor.customkeykeyboard.util;

import android.text.TextUtils;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.obledor.customkeykeyboard.TextComposer;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryInterface;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;

/**
 * A helper class to provide utility functions relevant to the cursor handling
 */
public class CursorUtil {

    private CursorUtil() {
        // prevent instantiation
    }

    /**
     * get the text before and after cursor
     * put them together and make the string as the composing text for dictionary look-up purpose
     * if ignoreAfter is set as true, only text before cursor will be used
     *
     * @param inputConnection           pass InputConnection to access the text
     * @param dictionaryInterface       pass DictionaryInterface to provide delimiter sets
     * @param outTextComposer           assign the composing text to outTextComposer
     * @param cursorStart               cursor start position
     * @param ignoreAfter               ignore the text after cursor position for composing text
     * @return                          returns true if composing text length is valid and set inside @outTextComposer; false otherwise
     */
    public static boolean getComposingText(final InputConnection inputConnection, final DictionaryInterface dictionaryInterface, final TextComposer outTextComposer, final int cursorStart, final boolean ignoreAfter) {

        // Word separators serve as the delimiter set that cuts the word at the cursor.
        String delim = dictionaryInterface.mWordSeparators;

        int maxComposingTextLength = dictionaryInterface.getMaxComposingTextLength();

        // One character more than the limit is requested, so a word longer than the limit shows up
        // as too long instead of appearing to fit.
        CharSequence preText = StringUtil.truncatePreText(inputConnection.getTextBeforeCursor(maxComposingTextLength + 1, 0), delim);
        int preTextLength = preText.length();

        // Nothing before cursor
        if (preTextLength == 0) {
            // Empty result still records the cursor position.
            outTextComposer.setEmpty(cursorStart);
            return false;
        }
        // preTextLength could exceed maxComposingTextLength if text extends more than that
        // check again and reject if so
        else if (preTextLength > maxComposingTextLength) {
            outTextComposer.setEmpty(cursorStart);
            return false;
        }

        CharSequence postText = "";

        // When ignoreAfter is set, the text after the cursor stays empty and only the part before
        // counts.
        if ( ignoreAfter ) {
            // nothing else to do here
        } else {
            postText = StringUtil.truncatePostText(inputConnection.getTextAfterCursor(maxComposingTextLength, 0), delim);
        }

        int totalTextLength = preTextLength+postText.length();
        // Before plus after must fit the limit; for example with a limit of 20, 15 before and 6
        // after is rejected.
        if (totalTextLength > maxComposingTextLength) {
            outTextComposer.setEmpty(cursorStart);
            return false;
        }

        // if text before and after cursor fulfilled constraints, set the outTextComposer
        outTextComposer.set(preText.toString() + postText.toString());

        //setup the cursor and text start/end positions
        outTextComposer.setCursorStart(cursorStart)
                .setCursorEnd(cursorStart)
                .setTextStart(cursorStart - preTextLength)
                .setTextEnd(cursorStart + postText.length());

        return true;
    }

    /**
     * get selected text.
     *
     * @param inputConnection           pass InputConnection to access the text
     * @param outTextComposer           assign selected text to outTextComposer
     * @param cursorStart            cursor start position
     * @param cursorEnd              cursor end position
     */
    public static void getSelectedText(final InputConnection inputConnection, final TextComposer outTextComposer, final int cursorStart, final int cursorEnd) {

        // A selection that is empty, reversed, or 60 or more characters long is not taken as
        // composing text.
        if((cursorStart >= cursorEnd) || ((cursorEnd - cursorStart) >= 60)) {
            outTextComposer.setEmpty(cursorStart, cursorEnd);
            return;
        }

        CharSequence selectedText = inputConnection.getSelectedText(0);
        if (TextUtils.isEmpty(selectedText)) {
            outTextComposer.setEmpty(cursorStart, cursorEnd);
            return;
        }

        // set the outTextComposer
        outTextComposer.set(selectedText.toString());

        //setup the cursor and text start/end positions
        outTextComposer.setCursorStart(cursorStart)
                .setCursorEnd(cursorEnd)
                .setTextStart(cursorStart)
                .setTextEnd(cursorEnd);
    }

    // set composing region between text start and end, if non-empty
    public static void setComposingRegion(final InputConnection inputConnection, final TextComposer outTextComposer) {
        // An empty composer leaves the editor's composing region as it is.
        if(!outTextComposer.isEmpty()) {
            inputConnection.setComposingRegion(outTextComposer.getTextStart(), outTextComposer.getTextEnd());
        }
    }

    /**
     * get both start and end position of the cursor inside the outTextComposer
     *
     * @param inputConnection           pass InputConnection to access the text
     * @param outTextComposer           assign the composing text to outTextComposer
     */
    public static void getCursorPosition(final InputConnection inputConnection, final TextComposer outTextComposer) {

        // Get both start and end position of the cursor - a set selection might have selected some text
        final ExtractedTextRequest etr = new ExtractedTextRequest();
        // Only the selection offsets are needed, so the amount of text requested is kept small.
        etr.hintMaxChars = 10;
        etr.hintMaxLines = 1;
        final ExtractedText et = inputConnection.getExtractedText(etr, 0);
        // Without extracted text or with negative offsets the composer is left unchanged.
        if((et == null) || (et.selectionStart < 0) || (et.selectionEnd < 0)) {
            return;
        }

        // Selection offsets are relative to the extracted text, so startOffset turns them into
        // absolute positions.
        outTextComposer.setEmpty(et.selectionStart + et.startOffset, et.selectionEnd + et.startOffset);

    }

    /**
     * get current caps state
     * @param inputConnection           pass InputConnection to access the text
     * @param localeStr                 locale whose abbreviations do not end a sentence
     * @return                          the caps state at the cursor
     */

    public static LatinKeyboardView.CapsState getCapsStateAtCursor(final InputConnection inputConnection, final String localeStr) {

        // Six characters are enough to see the last sentence end plus the spaces after it.
        CharSequence preTextStr = inputConnection.getTextBeforeCursor(6, 0);
        // Start of the field: capitalise.
        if(preTextStr == null || preTextStr.length() == 0) {
            return LatinKeyboardView.CapsState.CAPS_ON;
        }

        // Strip trailing spaces
        int n = preTextStr.length() - 1;
        // Stops at index 0, so text that is all spaces keeps n at 0.
        while( (n > 0) && (preTextStr.charAt(n) == ' ') ) {
            n--;
        }

        // Don't touch abbreviation eg. dr.
        if( StringUtil.isAbbreviation(preTextStr.toString().substring(0, n+1), localeStr) ) {
            return LatinKeyboardView.CapsState.CAPS_OFF;
        }

        char lastChar = preTextStr.charAt(n);
        // Newline turns caps on. A sentence end turns it on only when at least one space follows,
        // and off when it sits right at the cursor. A space still left at n (all spaces) turns it
        // on when fewer than 6 characters exist and keeps it the same otherwise. Anything else
        // turns it off.
        return  ( lastChar == 10 ) || ( lastChar == 13 ) ? LatinKeyboardView.CapsState.CAPS_ON :
                ((( lastChar == '.' )) || (( lastChar == '?' )) || (( lastChar == '!' ))) ?
                        ((n == preTextStr.length()-1) ? LatinKeyboardView.CapsState.CAPS_OFF : LatinKeyboardView.CapsState.CAPS_ON) :
                        ( lastChar == ' ' ) ?  ( (preTextStr.length() < 6) ? LatinKeyboardView.CapsState.CAPS_ON : LatinKeyboardView.CapsState.CAPS_SAME ) :
                                LatinKeyboardView.CapsState.CAPS_OFF;

    }

    /**
     * get the position of the last word before cursor
     *
     * @param inputConnection           pass InputConnection to access the text
     * @param dictionaryInterface       pass DictionaryInterface to provide delimiter sets
     * @param outTextComposer           assign the composing text to outTextComposer
     * @return                          returns true if position could be determined; false otherwise
     */
    public static boolean getLastWordPosition(final InputConnection inputConnection, final DictionaryInterface dictionaryInterface, final TextComposer outTextComposer) {

        // No last-word position is computed while text is selected.
        if (outTextComposer.isTextSelection()) {
            return false;
        }

        int maxComposingTextLength = dictionaryInterface.getMaxComposingTextLength();

        CharSequence preText = inputConnection.getTextBeforeCursor(maxComposingTextLength, 0);
        if((preText == null) || (preText.length() == 0)) {
            return false;
        }

        // Strip trailing spaces
        String preTextStr = StringUtil.trimTrailingSpaces(preText.toString());
        // Trailing spaces are counted so the range also covers them.
        int spcCnt = preText.length() - preTextStr.length();
        if(preTextStr.length() == 0) {
            return false;
        }

        // Treat '@', '\', '/' and newlines as word boundaries, then take the last word before cursor
        preTextStr = preTextStr.replaceAll("[@\\\\/\n]", " ");
        int lBlank = preTextStr.lastIndexOf(' ');
        int preTextLen = preTextStr.length();
        int end = outTextComposer.getCursorEnd();
        // Start is counted back from the cursor end: for "hello world  " the word has 5 chars and
        // 2 spaces, giving end-7. With no blank, lBlank is -1 and the whole text is taken.
        outTextComposer.setTextStart(end - ((preTextLen - lBlank - 1)+spcCnt)).setTextEnd(end);

        return true;

    }

    // handle auto-insertion of '.' and 2 SPC key-press
    public static boolean processAutoPeriod(final InputConnection inputConnection) {

        // see if there are at least two characters before the cursor
        CharSequence textBeforeCursor = inputConnection.getTextBeforeCursor(3, 0);
        if(null == textBeforeCursor) {
            return false;
        }

        // Applies only when the character just before the cursor is a space.
        if( textBeforeCursor.length() >= 2 && textBeforeCursor.charAt(textBeforeCursor.length() - 1) == ' ') {

            char lastCh;
            int delCnt;
            // For "x " or "x  " the character is at 0; for "ab " it is at 1. The deleted count
            // covers the spaces between it and the cursor.
            if(textBeforeCursor.length() == 2) {
                delCnt = 1;
                lastCh = textBeforeCursor.charAt(0);
            } else if (textBeforeCursor.charAt(1) == ' ') {
                delCnt = 2;
                lastCh = textBeforeCursor.charAt(0);
            } else {
                delCnt = 1;
                lastCh = textBeforeCursor.charAt(1);
            }

            // Replace two spaces with '. ' following sentence
            if( StringUtil.isAlphaNumeric(lastCh, "'-") || (lastCh == ')') || (lastCh == '"') || (lastCh == '\u00bb') || (lastCh == '\u201c') ) {
                inputConnection.deleteSurroundingText(delCnt, 0);
                inputConnection.commitText(".", 1);
            }

            // Returns true whenever a trailing space was found, whether or not a period was
            // inserted.
            return true;

        } else {
            return false;
        }
    }

}
