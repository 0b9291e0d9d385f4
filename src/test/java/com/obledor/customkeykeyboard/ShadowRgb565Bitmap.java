package com.obledor.customkeykeyboard;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Test helper, named in robolectric.properties: Robolectric's legacy Bitmap copies out only 4-byte
 * pixels, while EmojiGlyphUtil reads an RGB_565 bitmap on every emoji table load; this packs
 * RGB_565 pixels into the buffer as the device does. Native graphics mode keeps its own shadow.
 */
@Implements(value = Bitmap.class, shadowPicker = ShadowRgb565Bitmap.Picker.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowRgb565Bitmap.class, ShadowNativeBitmap.class);
        }
    }

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        int[] pixels = new int[getWidth() * getHeight()];
        getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        ByteBuffer bytes = (ByteBuffer) dst;
        for (int p : pixels) {
            bytes.putShort((short) (((p >> 8) & 0xF800) | ((p >> 5) & 0x07E0) | ((p >> 3) & 0x001F)));
        }
    }
}
