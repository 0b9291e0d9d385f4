/*
 * Static holder for the context and the input method service, null until set. get falls back to
 * the service when no context has been set.
 */
package com.obledor.customkeykeyboard.manager;

import android.content.Context;
import android.inputmethodservice.InputMethodService;

public class ContextHolder {
    private static Context context;
    private static InputMethodService inputMethodService;

    private ContextHolder() {

    }

    public static void set(Context applicationContext) {
        context = applicationContext;
    }

    public static Context get() {
        return context == null ? inputMethodService : context;
    }

    public static void setInputMethodService(InputMethodService inputMethodService) {
        ContextHolder.inputMethodService = inputMethodService;
    }

    public static InputMethodService getInputMethodService() {
        return inputMethodService;
    }
}
