/*
 * Tracks the word being composed together with the editor's cursor range and the text range the
 * word covers, plus a record of the last committed word and the range it took. Callers feed
 * positions in through chainable, synchronized setters; the class itself changes them only in
 * delete and the setEmpty forms. The getters are not synchronized. hasLastComposing reports the
 * saved word as restorable only while the cursor end still equals the saved end.
 */
package com.obledor.customkeykeyboard;

import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryInterface;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.Locale;

public class TextComposer {

    /**
     * The last committed word with its separator appended, and the editor range it occupies.
     */
    private String lastComposingText = "";
    private int lastCursorStart, lastCursorEnd;
    private String composingText = "";
    private int cursorStart, cursorEnd;
    private int textStart, textEnd;

    public synchronized TextComposer set(String composingText){
        this.composingText = composingText;
        return this;
    }

    public synchronized TextComposer append(String text) {
        composingText = composingText + text;
        return this;
    }

    /**
     * With a selection, everything clears and the cursor collapses to its start. Otherwise the
     * cursor and the text end move back by one, e.g. "cat" with cursor 5/5 and text 2..5 becomes
     * "ca", cursor 4/4, text 2..4.
     */
    public synchronized TextComposer delete() {
        if(isTextSelection()){
            composingText = "";
            cursorEnd = cursorStart;
            textStart = textEnd = 0;
            return this;
        }

        if(cursorEnd>0){
            cursorStart--;
            cursorEnd--;
        }

        if (!composingText.isEmpty()) {
            composingText = composingText.substring(0, composingText.length() - 1);
            textEnd--;
        }else {
            // With nothing composed, the text range is reset to 0..0.
            textStart = textEnd = 0;
        }

        return this;
    }


    public synchronized TextComposer setCursorStart(int cursorStart){
        this.cursorStart = cursorStart;
        return this;
    }

    public synchronized TextComposer setCursorEnd(int cursorEnd){
        this.cursorEnd = cursorEnd;
        return this;
    }

    public synchronized TextComposer setTextStart(int textStart){
        this.textStart = textStart;
        return this;
    }

    public synchronized TextComposer setTextEnd(int textEnd){
        this.textEnd = textEnd;
        return this;
    }

    public synchronized TextComposer setEmpty(){
        composingText = "";
        cursorEnd = cursorStart;
        textStart = textEnd = 0;
        return this;
    }

    public synchronized TextComposer setEmpty(int cursorPos){
        composingText = "";
        cursorStart = cursorEnd = cursorPos;
        textStart = textEnd = 0;
        return this;
    }

    public synchronized TextComposer setEmpty(int cursorStart, int cursorEnd){
        composingText = "";
        this.cursorStart = cursorStart;
        this.cursorEnd = cursorEnd;
        textStart = textEnd = 0;
        return this;
    }

    /**
     * The range starts at textStart and spans the word plus one separator, e.g. textStart 10 and
     * "hello" give 10..16; the length comes from word, not from composingText.
     */
    public synchronized TextComposer saveLastComposing(String word, char separator){
        lastComposingText = composingText + separator;
        lastCursorStart = textStart;
        lastCursorEnd = lastCursorStart + word.length() + 1;
        return this;
    }

    public synchronized TextComposer clearLastComposing(){
        lastComposingText = "";
        lastCursorStart = lastCursorEnd = 0;
        return this;
    }

    public String get(){
        return composingText;
    }

    public String getLastComposingText() {
        return lastComposingText;
    }

    public int getLastCursorStart() {
        return lastCursorStart;
    }

    public int getLastCursorEnd() {
        return lastCursorEnd;
    }

    public int getCursorStart(){
        return cursorStart;
    }

    public int getCursorEnd(){
        return cursorEnd;
    }

    public int getTextStart(){
        return textStart;
    }

    public int getTextEnd(){
        return textEnd;
    }

    public boolean isEmpty(){
        return composingText.isEmpty();
    }

    public boolean isCursorAtMiddle(){
        // True only when nothing is selected, the word has a nonzero end and the cursor sits
        // before that end.
        if(textEnd>0 && cursorEnd<textEnd && cursorStart==cursorEnd){
            return true;
        }
        return false;
    }

    public boolean isTextSelection(){
        return cursorStart != cursorEnd;
    }

    public boolean hasLastComposing(){
        // Valid only while nothing has moved the cursor end since the word was saved.
        return !lastComposingText.isEmpty() && lastCursorEnd==cursorEnd;
    }


    /**
     * The case of the first letter in the trimmed text decides; text with no letters gives
     * CAPS_SAME.
     */
    public LatinKeyboardView.CapsState getTextCapState(){
        String text = composingText.trim();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(Character.isLetter(c)){
                return Character.isUpperCase(c)? LatinKeyboardView.CapsState.CAPS_ON: LatinKeyboardView.CapsState.CAPS_OFF;
            }
        }
        return LatinKeyboardView.CapsState.CAPS_SAME;
    }

    /**
     * CAPS_OFF lowercases and CAPS_LOCK uppercases the whole text. Any other state uppercases only
     * the first character of each run of alphabetic characters and leaves the rest as they are, so
     * "hELLO" becomes "HELLO".
     */
    public void changeTextCapState(LatinKeyboardView.CapsState newState,  DictionaryInterface dictionaryInterface){
        Locale locale = dictionaryInterface.mLocale;
        String wordSeparators= dictionaryInterface.mWordSeparators;

        // The locale and separators are read before this check, so dictionaryInterface must be
        // non-null even for empty text.
        if(isEmpty())
            return;

        if(newState == LatinKeyboardView.CapsState.CAPS_OFF){
            //to lower
            composingText = composingText.toLowerCase(locale);
            return;
        }

        if(newState == LatinKeyboardView.CapsState.CAPS_LOCK){
            //to upper
            composingText = composingText.toUpperCase(locale);
            return;
        }

        // capitalize
        StringBuilder builder = new StringBuilder(composingText);
        boolean inWord = false;
        for (int i = 0; i < builder.length(); i++) {
            char c = builder.charAt(i);
            if (StringUtil.isAlphabetic(c, wordSeparators)) {
                if(!inWord){
                    builder.setCharAt(i, Character.toUpperCase(c));
                    inWord = true;
                }
            }else {
                inWord = false;
            }
        }

        composingText = builder.toString();
    }

}
