package com.obledor.customkeykeyboard.dictionary;

/**
 * One key press fed to the WordComposer: the character, the key code, and where on the keyboard
 * the key lies (-1, -1 when unknown).
 */
public class Event {
    /**
     * The key code of the delete key; such an event takes the last character away.
     */
    static final int CODE_DELETE = -5;

    final int mCodePoint;
    final int mKeyCode;
    /**
     * -1 when unknown, which makes ProximityInfo.getDistance return -1.
     */
    final int mX;
    final int mY;

    /**
     * Made only through createSoftwareKeypressEvent.
     */
    private Event(final int codePoint, final int keyCode, final int x, final int y) {
        mCodePoint = codePoint;
        mKeyCode = keyCode;
        mX = x;
        mY = y;
    }

    /**
     * A repeated key is typed like any other, so isKeyRepeat changes nothing.
     */
    public static Event createSoftwareKeypressEvent(final int codePoint, final int keyCode,
            final int x, final int y, final boolean isKeyRepeat) {
        return new Event(codePoint, keyCode, x, y);
    }
}
