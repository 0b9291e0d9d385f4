package com.obledor.customkeykeyboard.dictionary;

import java.util.Locale;

public final class BinaryDictionaryUtils {
    private BinaryDictionaryUtils() {
    }

    /**
     * Scales a suggestion's score to 0..1 against Suggest.MAX_SCORE and weights it by how much of
     * the word the change leaves: 1 - edit distance / length of the longer word, letter case
     * aside. For example "teh" to "the" (distance 2) keeps a third of the score.
     */
    public static float calcNormalizedScore(final String before, final String after, final int score) {
        final int length = Math.max(before.length(), after.length());
        // Two empty strings would divide by zero below.
        if (length == 0) {
            return 0f;
        }
        final int distance = editDistance(before.toLowerCase(Locale.ROOT), after.toLowerCase(Locale.ROOT));
        // A score above MAX_SCORE counts as 1 and a negative score gives a negative result; the
        // distance never exceeds length, so the second factor stays within 0 to 1.
        return Math.min(1f, (float) score / Suggest.MAX_SCORE) * (1f - (float) distance / length);
    }

    /**
     * The number of characters to insert, delete or replace to turn a into b.
     */
    private static int editDistance(final String a, final String b) {
        // Only two rows are kept: previous[j] is the distance from the first i - 1 characters of a
        // to the first j of b.
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int replace = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(replace, Math.min(previous[j], current[j - 1]) + 1);
            }
            // The old row is reused and fully overwritten in the next pass.
            final int[] swap = previous;
            previous = current;
            current = swap;
        }
        // When a is empty, the first row is returned, giving b's length.
        return previous[b.length()];
    }
}
