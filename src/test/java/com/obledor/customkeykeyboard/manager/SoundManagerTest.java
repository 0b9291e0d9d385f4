/*
 * For each sound type from 1 to 4, selects it in KeyMaster, reloads SoundManager's clips and plays
 * a key sound and a -5 sound, then reads the private SoundPool by reflection and asks
 * Robolectric's shadow which raw resources were played. It also reads the first 36 bytes of each
 * clip and checks its WAVE header fields at fixed offsets. Type 0 is skipped, matching the null
 * first row of the clip table.
 */
package com.obledor.customkeykeyboard.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.SoundPool;


import com.obledor.customkeykeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void eachOfferedSoundTypeLoadsAndPlaysItsTwoClips() throws IOException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Typing and backspace clips by type; the system default (0) plays no clip.
        int[][] clips = {null,
                {R.raw.typewriter_key_tap_48khz, R.raw.typewriter_key_backspace_48khz},
                {R.raw.single_keystroke_48khz, R.raw.camera_shutter_03_48khz},
                {R.raw.slap_48khz, R.raw.slap_backspace_48khz},
                {R.raw.click_hollow_48khz, R.raw.click_hollow_backspace_48khz}};
        // Keeps the table in step with the settings list: one row per offered type, type 0
        // included.
        assertEquals(clips.length, res.getStringArray(R.array.settings_sound_effect_types).length);

        SoundManager soundManager = SoundManager.get();
        // Turned on once before the loop; every type below is loaded and played with audio
        // enabled.
        soundManager.setAudioEnable(true);
        for (int type = 1; type < clips.length; type++) {
            KeyMaster.setSoundEffectType(type);
            soundManager.loadAudioFiles();
            soundManager.play();
            // play() should sound the typing clip and play(-5) the backspace clip, the two entries
            // checked for each type.
            soundManager.play(-5);
            // Read after loading this type, so the shadow answers for the pool those plays went
            // to.
            ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(soundManager, "mSoundPool"));
            for (int clip : clips[type]) {
                assertTrue(pool.wasResourcePlayed(clip));
                // What SoundPool takes: a RIFF WAVE file of 16-bit PCM at 48 kHz.
                byte[] header = new byte[36];
                try (InputStream in = res.openRawResource(clip)) {
                    // read must return all 36 bytes in one call; a shorter clip fails here.
                    assertEquals(header.length, in.read(header));
                }
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                assertArrayEquals("RIFF".getBytes(), new byte[] {header[0], header[1], header[2], header[3]});
                assertArrayEquals("WAVE".getBytes(), new byte[] {header[8], header[9], header[10], header[11]});
                // After the 12-byte RIFF header, the fmt chunk puts the audio format at offset 20
                // (1 is PCM), the sample rate at 24 and the bits per sample at 34, all
                // little-endian.
                assertEquals(1, b.getShort(20));
                assertEquals(48000, b.getInt(24));
                assertEquals(16, b.getShort(34));
            }
        }
    }
}
