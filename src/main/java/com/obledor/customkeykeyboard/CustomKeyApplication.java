package com.obledor.customkeykeyboard;

import android.app.Application;

import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.EmojiManager;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.SoundManager;

/**
 * Sets up what every screen and the keyboard read, before any of them starts: the application
 * context, the stored settings, the key sounds, the emoji tables and the ads.
 */
public class CustomKeyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so every call below can read the application context through ContextHolder.
        ContextHolder.set(getApplicationContext());
        // Stored settings are read before the sounds, emoji tables and ads are set up.
        KeyMaster.init();
        SoundManager.get().loadAudioFiles();
        EmojiManager.get().parse();
        AdLoader.init();
        AdInterstitial.init();
    }
}
