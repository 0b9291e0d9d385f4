/*
 * Maps a locale to the package name of an external dictionary pack app, opens that pack's Play
 * Store page, and locates the main dictionary stored in an installed pack. The lookup resolves the
 * pack's APK path and resources. It tries a raw resource named for the full lowercased locale,
 * then one named for the language alone, and returns that resource's offset and length inside the
 * APK. A missing package, resource or descriptor gives null.
 */
package com.obledor.customkeykeyboard.dictionaryinterface;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.obledor.customkeykeyboard.dictionary.AssetFileAddress;

import java.io.IOException;
import java.util.Locale;

public class DictionaryPackManager {

    private DictionaryPackManager() {
        // This utility class is not publicly instantiable.
    }

    /**
     * Opens the Play Store page of the dictionary pack for the given locale.
     *
     * @param ourContext the caller context to start the page from.
     * @param localeStr the locale string of the pack to install.
     */
    public static void launchPlayStoreToInstall(final Context ourContext, final String localeStr) {
        final String packageName = getPackageName(localeStr);
        // An unlisted locale gives an empty package name, so the URI ends with an empty id.
        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_TASK is required when starting an activity from a context that is not an activity.
        // NO_HISTORY keeps the store page off the back stack.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // If no app handles market URIs, the exception is swallowed and nothing opens.
        try {
            ourContext.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private static final String TAG = "DictionaryPackManager";

    /**
     * Opens and return a main dictionary from a pack APK with the given locale.
     *
     * @param locale The locale of the dictionary wanted.
     * @return An AssetFileAddress for a readable dictionary, or null.
     */
    public static AssetFileAddress getMainDictionaryFromExtPackage(Context ctx, Locale locale) {
        // For pt_PT, the names tried are main_pt_pt first and then main_pt.
        String lcLocale = locale.toString().toLowerCase(Locale.ROOT);
        String language = locale.getLanguage();
        String resourceName = "main_" + lcLocale;
        String resourceNameOnlyLanguage = "main_" + language;

        final String pkgName = getPackageName(locale);
        final Resources packageResources;
        final PackageManager pkgManager = ctx.getPackageManager();
        // These stay empty and 0 unless the package lookup succeeds.
        String apkPackageFilename = "";
        int resId = 0;

        try {
            apkPackageFilename = pkgManager.getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA).sourceDir;
            packageResources = pkgManager.getResourcesForApplication(pkgName);
            if (null != packageResources) {
                resId = packageResources.getIdentifier(resourceName, "raw", pkgName);
                if (0 == resId) {
                    resId = packageResources.getIdentifier(resourceNameOnlyLanguage, "raw", pkgName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found!");
            return null;
        }
        // Reached when neither resource name exists in the pack, or when its resources were null.
        if (0 == resId) return null;
        final AssetFileDescriptor afd;
        try {
            // Opening a raw resource as a file descriptor fails with a runtime exception when the
            // resource is stored compressed, and that case returns null.
            afd = packageResources.openRawResourceFd(resId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Resource not found: " + resId);
            return null;
        }
        if (null == afd) {
            Log.e(TAG, "Resource cannot be opened: " + resId);
            return null;
        }
        // Only the offset and length are needed, so the descriptor is closed in finally once they
        // are read, and close failures are ignored.
        try {
            return AssetFileAddress.makeFromFileNameAndOffset(apkPackageFilename,
                    afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getPackageName(final Locale locale) {
        return getPackageName(locale.toString());
    }

    /**
     * Matches the exact locale string, and every other locale, including other variants of listed
     * languages, returns an empty string.
     */
    public static String getPackageName(final String locale) {
        if(locale.equals("pt_PT")) return "com.obledor.customkeykeyboard.dictionarypack.ptpt";
        if(locale.equals("ru_RU")) return "com.obledor.customkeykeyboard.dictionarypack.ru";
        if(locale.equals("nl_NL")) return "com.obledor.customkeykeyboard.dictionarypack.nl";
        if(locale.equals("pl_PL")) return "com.obledor.customkeykeyboard.dictionarypack.pl";
        if(locale.equals("da_DK")) return "com.obledor.customkeykeyboard.dictionarypack.da";
        if(locale.equals("sv_SE")) return "com.obledor.customkeykeyboard.dictionarypack.sv";
        if(locale.equals("fi_FI")) return "com.obledor.customkeykeyboard.dictionarypack.fi";
        if(locale.equals("nb_NO")) return "com.obledor.customkeykeyboard.dictionarypack.nb";
        return "";
    }
}
