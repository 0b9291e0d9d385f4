package com.obledor.customkeykeyboard.dictionary;

/**
 * Where a word list lies inside a file: the file's name, and the offset and length of the list's
 * bytes in it, e.g. a raw resource stored inside a dictionary pack APK.
 */
public final class AssetFileAddress {
    public final String mFilename;
    public final long mOffset;
    public final long mLength;

    private AssetFileAddress(final String filename, final long offset, final long length) {
        mFilename = filename;
        mOffset = offset;
        mLength = length;
    }

    /**
     * No check is made; readers seek to offset and read length bytes from there.
     */
    public static AssetFileAddress makeFromFileNameAndOffset(final String filename,
            final long offset, final long length) {
        return new AssetFileAddress(filename, offset, length);
    }
}
