/*
 * Wraps the Storage Access Framework and the share sheet for plain-text files. createFile and
 * openFile only build an openable text/plain document intent and launch it, so the chosen document
 * URI comes back later through the launcher's registered callback, not as a return value.
 * readStringFromFile and writeStringToFile move whole lines between such a URI and a List<String>
 * through the ContentResolver, and shareFile hands a string to other apps with no file at all.
 */
package com.obledor.customkeykeyboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    private static final String TAG = "FileUtil";
    private FileUtil(){}

    /**
     * EXTRA_TITLE only proposes the name; the document picker lets the user change it before the
     * document is created.
     */
    public static void createFile(ActivityResultLauncher<Intent> launcher, String filename) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as
        // a file (as opposed to a list of contacts or timezones).
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Create a file with the requested MIME type.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        launcher.launch(intent);
    }

    public static void openFile(ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as
        // a file (as opposed to a list of contacts or timezones).
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only text files.
        intent.setType("text/plain" );
        launcher.launch(intent);
    }

    public static void shareFile(Context hostContext, String fileContents)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, fileContents);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        hostContext.startActivity(shareIntent);
    }

    public static List<String> readStringFromFile(Context hostContext, Uri uri)
    {
        // Stays null unless the MIME check passes, so null means either a type other than
        // text/plain (including a provider that reports no type) or a read error, while an empty
        // file gives an empty list.
        List<String> contents = null;

        String mimeType = hostContext.getContentResolver().getType(uri);
        if("text/plain".equals(mimeType))
        {
            try (InputStream inputStream = hostContext.getContentResolver().
                    openInputStream(uri);
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream))) {
                contents = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    contents.add(line);
                }
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                contents = null;
            }

        }
        return contents;
    }

    public static boolean writeStringToFile(Context hostContext, Uri uri, List<String> fileContents)
    {
        boolean result = true;
        try (OutputStream outputStream = hostContext.getContentResolver().openOutputStream(uri)) {
            for(String string: fileContents)
            {
                // Every entry, the last one included, is followed by "\n" and encoded with the
                // platform default charset, so lines read by readStringFromFile are written back
                // one per line; an empty list writes nothing and still returns true.
                outputStream.write((string + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
