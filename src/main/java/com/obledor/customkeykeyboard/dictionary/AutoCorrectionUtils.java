/*
 * Decides whether a suggestion qualifies for auto-correction, checking kind, then appropriateness,
 * then normalized score against a threshold.
 */
package com.obledor.customkeykeyboard.dictionary;

public final class AutoCorrectionUtils {
    private static final boolean DBG = false;
    private static final String TAG = "AutoCorrectionUtils";

    private AutoCorrectionUtils() {
    }

    public static boolean suggestionExceedsThreshold(SuggestedWords.SuggestedWordInfo suggestion, String consideredWord, float autoCorrectionThreshold) {
        if (suggestion == null) {
            return false;
        }
        // A suggestion of kind 3 passes before the appropriateness and score checks.
        if (suggestion.isKindOf(3)) {
            return true;
        }
        if (!suggestion.isAppropriateForAutoCorrection()) {
            return false;
        }
        // The score is normalized against the typed word; a result equal to the threshold passes.
        if (BinaryDictionaryUtils.calcNormalizedScore(consideredWord, suggestion.mWord, suggestion.mScore) >= autoCorrectionThreshold) {
            return true;
        }
        return false;
    }
}
