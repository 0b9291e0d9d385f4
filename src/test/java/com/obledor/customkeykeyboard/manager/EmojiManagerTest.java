package com.obledor.customkeykeyboard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.obledor.customkeykeyboard.manager.emoji.EmojiGlyphUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmojiManagerTest {

    @Test
    public void emojiTablesParseIntoTheirEightPagesInTabOrder() throws InterruptedException {
        waitForGlyphTasks();    // the parse started by the application
        // A parse while an earlier load still runs replaces that load: no page comes twice.
        EmojiManager.get().parse();
        EmojiManager.get().parse();
        waitForGlyphTasks();
        // Still eight pages after two parses in a row.
        assertEquals(8, EmojiManager.get().getEmojiCategoryList().size());

        // Without a real font every glyph counts as missing, so the missing-glyph check is off.
        KeyMaster.setPrefUpdateFlag("ShowAllEmoji", true);
        EmojiManager.get().parse();
        waitForGlyphTasks();

        List<EmojiGlyphUtil> pages = EmojiManager.get().getEmojiCategoryList();
        // The first code point of each page, in tab order.
        int[] firstOfPage = {0x1F600, 0x1F345, 0x1F3BD, 0x1F400, 0x1F451, 0x2764, 0x1F680, 0x23};
        assertEquals(firstOfPage.length, pages.size());
        for (int i = 0; i < firstOfPage.length; i++) {
            assertEquals(firstOfPage[i], pages.get(i).getNextUnicode()[0]);
        }
    }

    /**
     * AsyncTask runs one task at a time: this returns once every task queued before it is done and
     * the main thread has taken their results.
     */
    public static void waitForGlyphTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the earlier tasks, so the latch falls only after they have run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails after 60 s rather than hanging on a parse that never ends.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Delivers the results the tasks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }
}
