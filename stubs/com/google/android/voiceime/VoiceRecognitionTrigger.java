/*
 * Starts the device's speech recognition activity with a PendingIntent that broadcasts the results
 * back to this package, keeps the best result from a one-shot receiver, and commits it the next
 * time the input view starts and an input connection is present.
 */
package com.google.android.voiceime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

/**
 * Small replacement for the voice input helper, which is not served by a registry: starts the
 * device's speech recognition activity and commits its best result when the keyboard's input view
 * comes back.
 */
public class VoiceRecognitionTrigger {
    private static final String ACTION_RESULT = "com.google.android.voiceime.RESULT";

    private final InputMethodService mInputMethodService;
    private String mPendingResult;

    public VoiceRecognitionTrigger(InputMethodService inputMethodService) {
        mInputMethodService = inputMethodService;
    }

    /** Tells whether an activity handles speech recognition on this device. */
    public boolean isInstalled() {
        return !mInputMethodService.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    public void startVoiceRecognition() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    mPendingResult = results.get(0);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mInputMethodService.registerReceiver(receiver, new IntentFilter(ACTION_RESULT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mInputMethodService.registerReceiver(receiver, new IntentFilter(ACTION_RESULT));
        }
        Intent result = new Intent(ACTION_RESULT).setPackage(mInputMethodService.getPackageName());
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, PendingIntent.getBroadcast(
                        mInputMethodService, 0, result, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mInputMethodService.startActivity(intent);
    }

    /** Commits the result that arrived while the recognition activity had the screen. */
    public void onStartInputView() {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (mPendingResult != null && ic != null) {
            ic.commitText(mPendingResult, 1);
            mPendingResult = null;
        }
    }
}
