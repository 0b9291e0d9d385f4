package com.obledor.customkeykeyboard.dictionary;

/**
 * The settings a suggestion lookup is made with. The shipped word lists mark no word as
 * offensive, so the flag blocks nothing yet.
 */
public class SettingsValuesForSuggestion {
    /**
     * Suggest never reads this flag, so lookups give the same words either way.
     */
    public final boolean mBlockPotentiallyOffensive;

    public SettingsValuesForSuggestion(final boolean blockPotentiallyOffensive) {
        mBlockPotentiallyOffensive = blockPotentiallyOffensive;
    }
}
