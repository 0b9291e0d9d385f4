/*
 * Holds one key's label, key codes, priority, grid row and column, and currency flag. After
 * construction only the label and codes can be replaced.
 */
package com.obledor.customkeykeyboard.keyboard;

import com.obledor.customkeykeyboard.util.StringUtil;

/**
 * A key on the front or back layer with its label, key codes, priority and position.
 */
public final class MiKey {

    private String label;
    private int[] codes;
    private final int priority;
    private final int row;
    private final int col;
    private final boolean isCurrency;

    public MiKey(String label, int[] codes, int priority, int row, int col, boolean isCurrency) {
        this.label = label;
        this.codes = codes;
        this.priority = priority;
        this.row = row;
        this.col = col;
        this.isCurrency = isCurrency;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public void setCodes(int[] codes) {
        this.codes = codes;
    }

    /**
     * Replaces the codes with those StringUtil.convertStringToUnicodeInt builds from the string.
     */
    public void setCodes(String unicode) {
        this.codes = StringUtil.convertStringToUnicodeInt(unicode);
    }

    public String getLabel() {
        return label;
    }

    public int[] getCodes() {
        return codes;
    }

    /**
     * Needs at least one code; LatinKeyboardView uses this first code for its drawing and
     * long-press decisions.
     */
    public int getCode() {
        return codes[0];
    }

    public int getPriority() {
        return priority;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean isCurrency() {
        return isCurrency;
    }
}
