package com.obledor.customkeykeyboard.dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * The word being typed, as the key presses that made it. No combiners are used: each event is
 * applied as it comes, and a delete event takes the last character away.
 */
public class WordComposer {
    final List<Event> mEvents = new ArrayList<>();

    public Event processEvent(final Event event) {
        // Hands the event back unchanged; nothing is buffered or combined.
        return event;
    }

    public void applyProcessedEvent(final Event event) {
        if (event.mKeyCode != Event.CODE_DELETE) {
            mEvents.add(event);
        } else if (!mEvents.isEmpty()) {
            mEvents.remove(mEvents.size() - 1);
        }
    }

    /**
     * There are no combiners to restart, so this keeps the typed word as it is.
     */
    public void restartCombining(final String combiningSpec) {
    }

    String getTypedWord() {
        final StringBuilder typedWord = new StringBuilder();
        for (Event event : mEvents) {
            // Only non-delete events are stored, so each adds its code point.
            typedWord.appendCodePoint(event.mCodePoint);
        }
        return typedWord.toString();
    }
}
