/*
 * Builds the emoji range lists from bundled JSON assets, one inner list per file. Files are read
 * in the fixed order of mJsonFiles with ".json" appended. Each file's "category" array is turned
 * into RangeInt entries: "a~b" text becomes a start..end range, and comma-separated text becomes a
 * code-point sequence with an optional variant suffix.
 */
package com.obledor.customkeykeyboard.manager.emoji;

import android.content.Context;
import android.util.Log;

import com.obledor.customkeykeyboard.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiJsonParser {
    private static final String KEY_CATEGORY = "category";

    private static final String KEY_UNICODE = "unicode";

    private static final String KEY_VARIANT = "variant";

    private static final String TAG = "EmojiJsonParser";

    private static final String[] mJsonFiles = {"emoji_table_similes","emoji_table_food",
       "emoji_table_sports","emoji_table_animals","emoji_table_clothes_objects",
       "emoji_table_signs", "emoji_table_cars_buildings", "emoji_table_letters_digits" };

    /**
     * Any IO or JSON failure logs an error and returns null, so lists already parsed from earlier
     * files are dropped too.
     */
    public static List<List<RangeInt>> parseJson(Context context){
        List<List<RangeInt>> list = new ArrayList<>();
        try {
            for(String file: mJsonFiles){
                parseJsonObj(new JSONObject(loadJsonFromAsset(context,file+".json")),list);
            }
            return list;
        } catch (IOException e) {
            Log.e(TAG, "Fail to load emoji json file!");
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse emoji json file!");
        }
        return null;
    }

    /**
     * Reads into a buffer sized by available() and decodes it as UTF-8.
     */
    private static String loadJsonFromAsset(Context context, String file) throws IOException {
        InputStream is = context.getAssets().open(file);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        return new String(buffer, StandardCharsets.UTF_8);
    }

    /**
     * A file whose "category" key is missing or null adds no inner list, so later lists shift down
     * one position.
     */
    private static void parseJsonObj(JSONObject obj, List<List<RangeInt>> list) throws JSONException {
        if(!obj.isNull(KEY_CATEGORY)) {
            list.add(getCategoryRange(obj, KEY_CATEGORY));
        }

    }

    /**
     * Each element needs a "unicode" string; "variant" is optional and left null when absent or
     * JSON null.
     */
    private static List<RangeInt> getCategoryRange(JSONObject obj, String key) throws JSONException {
        List<RangeInt> list = new ArrayList<>();
        JSONArray rangeJsonList = obj.getJSONArray(key);
        for(int i=0;i<rangeJsonList.length();++i){
            String variant = null;
            JSONObject rangeJson = rangeJsonList.getJSONObject(i);
            String unicodeStr = rangeJson.getString(KEY_UNICODE);
            if(!rangeJson.isNull(KEY_VARIANT)) {
                variant = rangeJson.getString(KEY_VARIANT);
            }
            if(unicodeStr.contains("~")) {
                String[] split = unicodeStr.split("~");
                int rangeStart = StringUtil.stringToNumber(split[0].trim());
                int rangeEnd = StringUtil.stringToNumber(split[1].trim());
                // Only ranges with start < end are kept, so a range with start equal to end, or a
                // reversed one, is dropped. The variant is ignored for ranges.
                if(rangeStart < rangeEnd) list.add(new RangeInt(rangeStart,rangeEnd));
            } else {
                // Text without "~" becomes one sequence entry. For example, "a, b" gives two code
                // points, and RangeInt may then append the variant's codes.
                String[] split = unicodeStr.split(",");
                int len = split.length;
                if (len > 0 ) {
                    int[] sequence = new int[len];
                    for (int index=0; index<len; index++) {
                        sequence[index] = StringUtil.stringToNumber(split[index].trim());
                    }
                    list.add(new RangeInt(sequence, variant));
                }
            }
        }
        return list;
    }
}
