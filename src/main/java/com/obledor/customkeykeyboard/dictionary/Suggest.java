package com.obledor.customkeykeyboard.dictionary;

import com.obledor.customkeykeyboard.dictionary.SuggestedWords.SuggestedWordInfo;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the words to offer for the typed word in the lists of a DictionaryFacilitator: words that
 * the typed letters spell with a few slips (corrections) or begin (completions), ranked by their
 * frequency and by how near each typed key lies to the letter it stands for.
 */
public class Suggest {
    /**
     * A score is a word's frequency times this, weighted by how well the word matches.
     */
    static final int SCORE_PER_FREQUENCY = 10000;
    /**
     * The highest score a match reaches: a correction with no slips weighs 1. The typed word
     * always gets it, so it ranks above every match.
     */
    static final int MAX_SCORE = Dictionary.MAX_FREQUENCY * SCORE_PER_FREQUENCY;
    private static final int MAX_SUGGESTIONS = 18;
    /**
     * The least normalized score (see BinaryDictionaryUtils) with which a correction replaces the
     * typed word. One slip in a common word passes; a rare word or two slips in a short word do
     * not.
     */
    private static final float AUTO_CORRECTION_THRESHOLD = 0.15f;

    // What each slip costs; a word is offered while its slips cost at most a third of the typed
    // length, and never more than 2.
    private static final float ACCENT_COST = 0.1f;
    /** Per width of a key between the touched key and the key of the letter in the word. */
    private static final float PROXIMITY_COST = 0.4f;
    /** A letter typed too many or too few. */
    private static final float SKIP_COST = 0.7f;
    /** Two letters typed the wrong way round. */
    private static final float SWAP_COST = 0.5f;
    /** A completion counts half of a correction as well matched. */
    private static final float COMPLETION_WEIGHT = 0.5f;

    private final DictionaryFacilitator mDictionaryFacilitator;
    /**
     * One entry per distinct code point seen, kept for the life of this Suggest.
     */
    private final Map<Integer, Integer> mBaseLetters = new HashMap<>();

    public Suggest(final DictionaryFacilitator dictionaryFacilitator) {
        mDictionaryFacilitator = dictionaryFacilitator;
    }

    public interface OnGetSuggestedWordsCallback {
        void onGetSuggestedWords(SuggestedWords suggestedWords);
    }

    /**
     * Hands the suggestions to callback before it returns. With letters typed: the typed word
     * first (KIND_TYPED), then the best matches; mWillAutoCorrect is set when correction is
     * enabled, no list holds the typed word, and the best match is a correction above the
     * threshold. With nothing typed: the words the history has seen after the previous word.
     * Typing is the only input style and each lookup answers at once, so inputStyle and
     * sequenceNumber change nothing.
     */
    public void getSuggestedWords(final WordComposer wordComposer, final NgramContext ngramContext,
            final long proximityInfoHandle, final SettingsValuesForSuggestion settingsValuesForSuggestion,
            final boolean isCorrectionEnabled, final int inputStyle, final int sequenceNumber,
            final OnGetSuggestedWordsCallback callback) {
        final String typedWord = wordComposer.getTypedWord();
        // Nothing typed never auto-corrects.
        if (typedWord.isEmpty()) {
            callback.onGetSuggestedWords(new SuggestedWords(
                    best(mDictionaryFacilitator.getPredictions(ngramContext)), false));
            return;
        }
        final ProximityInfo proximityInfo = ProximityInfo.fromHandle(proximityInfoHandle);
        final String lowerCaseTypedWord = typedWord.toLowerCase(Locale.ROOT);
        Dictionary typedWordSource = null;
        final Map<String, SuggestedWordInfo> matches = new HashMap<>();
        for (Dictionary dictionary : mDictionaryFacilitator.getDictionaries()) {
            for (Map.Entry<String, Integer> entry : dictionary.mWords.entrySet()) {
                final String word = entry.getKey();
                // The typed word is valid as typed, or as a capitalised form of a listed word.
                if (word.equals(typedWord) || word.equals(lowerCaseTypedWord)) {
                    // Keeps the first list, in getDictionaries() order, that holds the typed word.
                    if (typedWordSource == null) {
                        typedWordSource = dictionary;
                    }
                    continue;
                }
                final SuggestedWordInfo match = rate(wordComposer.mEvents, typedWord, word,
                        entry.getValue(), dictionary, proximityInfo);
                // match.mWord already has the typed word's case, so a list word that only differs
                // in case from the typed word is dropped here, and the typed word is never listed
                // twice.
                if (match != null && !match.mWord.equals(typedWord)) {
                    // The same word from several lists keeps the higher score; on equal scores the
                    // one found first stays.
                    matches.merge(match.mWord, match, (a, b) -> b.mScore > a.mScore ? b : a);
                }
            }
        }
        final List<SuggestedWordInfo> suggestions = best(new ArrayList<>(matches.values()));
        // Decided before the typed word is put first, so get(0) is the best match.
        final boolean willAutoCorrect = isCorrectionEnabled && typedWordSource == null
                && !suggestions.isEmpty() && AutoCorrectionUtils.suggestionExceedsThreshold(
                        suggestions.get(0), typedWord, AUTO_CORRECTION_THRESHOLD);
        // Added after ranking, so the list can hold MAX_SUGGESTIONS + 1 entries.
        suggestions.add(0, new SuggestedWordInfo(typedWord, "", MAX_SCORE,
                SuggestedWordInfo.KIND_TYPED,
                typedWordSource == null ? Dictionary.DICTIONARY_USER_TYPED : typedWordSource));
        callback.onGetSuggestedWords(new SuggestedWords(suggestions, willAutoCorrect));
    }

    private static List<SuggestedWordInfo> best(final List<SuggestedWordInfo> infos) {
        // Highest score first; equal scores by word, so the order does not depend on HashMap
        // iteration.
        infos.sort(Comparator.comparingInt((SuggestedWordInfo info) -> -info.mScore)
                .thenComparing(info -> info.mWord));
        // The input list is sorted in place; the copy lets the caller insert into the result.
        return new ArrayList<>(infos.subList(0, Math.min(MAX_SUGGESTIONS, infos.size())));
    }

    /**
     * Rates word against the typed keys, as a correction (the whole word) and as a completion (a
     * start of it), with the cheapest set of slips (a weighted edit distance); returns the better
     * of the two in the typed word's case, or null when both cost too much.
     */
    private SuggestedWordInfo rate(final List<Event> events, final String typedWord,
            final String word, final int frequency, final Dictionary dictionary,
            final ProximityInfo proximityInfo) {
        final int[] letters = word.codePoints().toArray();
        final int m = letters.length;
        // One typed key allows 0.33, three allow 1, six or more allow 2.
        final float maxCost = Math.min(2f, events.size() / 3f);
        // Rows i - 2, i - 1 and i of the costs of typed keys 0..i against letters 0..j.
        float[] twoBack = new float[m + 1];
        float[] previous = new float[m + 1];
        float[] current = new float[m + 1];
        for (int j = 0; j <= m; j++) {
            // Matching j letters against no typed keys costs j skips.
            previous[j] = j * SKIP_COST;
        }
        float previousRowMin = 0f;
        for (int i = 1; i <= events.size(); i++) {
            final Event event = events.get(i - 1);
            // i typed keys against no letters costs i skips.
            current[0] = i * SKIP_COST;
            float rowMin = current[0];
            for (int j = 1; j <= m; j++) {
                // previous[j] drops typed key i (a letter too many); current[j - 1] skips letter j
                // of the word (a letter too few).
                float cost = Math.min(previous[j], current[j - 1]) + SKIP_COST;
                cost = Math.min(cost, previous[j - 1] + substitutionCost(event, letters[j - 1], proximityInfo));
                // Typed key i matches letter j - 1 and key i - 1 matches letter j; twoBack is row
                // i - 2 here, since the rows rotate below.
                if (i > 1 && j > 1 && sameLetter(event.mCodePoint, letters[j - 2])
                        && sameLetter(events.get(i - 2).mCodePoint, letters[j - 1])) {
                    cost = Math.min(cost, twoBack[j - 2] + SWAP_COST);
                }
                current[j] = cost;
                rowMin = Math.min(rowMin, cost);
            }
            // No later row can cost less than this row, or than a swap from the row before.
            if (rowMin > maxCost && previousRowMin + SWAP_COST > maxCost) {
                return null;
            }
            previousRowMin = rowMin;
            // The three arrays rotate instead of allocating a row per key; the oldest row becomes
            // current and is fully overwritten.
            final float[] oldest = twoBack;
            twoBack = previous;
            previous = current;
            current = oldest;
        }
        float completionCost = Float.MAX_VALUE;
        // A completion matches the typed keys against a proper start of the word, 1 to m - 1
        // letters; a one-letter word has none, and completionCost stays Float.MAX_VALUE.
        for (int j = 1; j < m; j++) {
            completionCost = Math.min(completionCost, previous[j]);
        }
        // Cost 0 weighs 1, one slip to a key one width away (0.4) weighs 0.56, one skip (0.7)
        // weighs 0.42.
        final float correction = previous[m] <= maxCost ? 1f / (1f + 2f * previous[m]) : 0f;
        final float completion = completionCost <= maxCost
                ? COMPLETION_WEIGHT / (1f + 2f * completionCost) : 0f;
        if (correction == 0f && completion == 0f) {
            return null;
        }
        // Frequency 100 at weight 0.5 scores 500000; on equal weights the word counts as a
        // correction.
        return new SuggestedWordInfo(matchCase(typedWord, word), "",
                (int) (frequency * SCORE_PER_FREQUENCY * Math.max(correction, completion)),
                correction >= completion ? SuggestedWordInfo.KIND_CORRECTION
                        : SuggestedWordInfo.KIND_COMPLETION, dictionary);
    }

    /**
     * Nothing for the same letter, little for the same letter with another accent, else more the
     * farther the touched key lies from the letter's key; 1 when that is unknown.
     */
    private float substitutionCost(final Event event, final int letter, final ProximityInfo proximityInfo) {
        if (sameLetter(event.mCodePoint, letter)) {
            return 0f;
        }
        final int baseLetter = getBaseLetter(letter);
        // Case is already free by sameLetter; e typed for é costs 0.1.
        if (getBaseLetter(event.mCodePoint) == baseLetter) {
            return ACCENT_COST;
        }
        // The distance is in key widths, negative when unknown: one width costs 0.4, and 2.5 or
        // more cost 1, as much as an unknown key.
        final float distance = proximityInfo == null ? -1f
                : proximityInfo.getDistance(event.mX, event.mY, baseLetter);
        return distance < 0f ? 1f : Math.min(1f, PROXIMITY_COST * distance);
    }

    private static boolean sameLetter(final int a, final int b) {
        return Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * The lower-case letter without its accent, e.g. e for É.
     */
    private int getBaseLetter(final int codePoint) {
        // A letter with no decomposition maps to its own lower case.
        return mBaseLetters.computeIfAbsent(codePoint, c -> Character.toLowerCase(Normalizer.normalize(
                new String(Character.toChars(c)), Normalizer.Form.NFD).codePointAt(0)));
    }

    /**
     * An all upper-case typed word gives the word in upper case, a capitalised one the word
     * capitalised; otherwise the word keeps the case of its list.
     */
    private static String matchCase(final String typedWord, final String word) {
        // typedWord is not empty here, as rate runs only with letters typed.
        if (!Character.isUpperCase(typedWord.codePointAt(0))) {
            return word;
        }
        // A single upper-case letter counts as capitalised, not as all upper case.
        if (typedWord.codePointCount(0, typedWord.length()) > 1
                && typedWord.equals(typedWord.toUpperCase(Locale.ROOT))) {
            return word.toUpperCase(Locale.ROOT);
        }
        // The word must not be empty; offsetByCodePoints keeps a surrogate pair whole.
        return word.substring(0, word.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT)
                + word.substring(word.offsetByCodePoints(0, 1));
    }
}
