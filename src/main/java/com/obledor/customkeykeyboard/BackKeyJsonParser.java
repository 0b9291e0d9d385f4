/*
 * Reads a keyboard layout from a JSON asset into lists of MiKey objects. The file is read whole as
 * UTF-8 text, then walked row by row, "row0" to "row4", and column by column, "col0" to "col10".
 * Each column holds an array of key objects with a label, an optional priority, optional codes and
 * a currency flag. Any read or parse error is logged and yields null instead of a list.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.util.Log;

import com.obledor.customkeykeyboard.keyboard.MiKey;
import com.obledor.customkeykeyboard.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackKeyJsonParser {

    private static final String TAG = "BackKeyJsonParser";
    private static final int MAX_ROWS = 5;
    private static final int MAX_COLUMNS = 11;

    public static ArrayList<ArrayList<MiKey>> parseJson(Context context, String fileName, String currency) {
        ArrayList<ArrayList<MiKey>> keys = null;
        try {
            String jsonString = loadJsonFromAsset(context, fileName);
            JSONObject jsonData = new JSONObject(jsonString);
            keys = parseJsonObj(jsonData, currency);
        } catch (IOException e) {
            Log.e(TAG, "Fail to load " + fileName);
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse " + fileName);
        }
        return keys;
    }

    private static String loadJsonFromAsset(Context context, String jsonFile) throws IOException {
        InputStream is = context.getAssets().open(jsonFile);

        // The buffer size comes from available(), and the buffer is filled by a single read call.
        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        return new String(buffer, StandardCharsets.UTF_8);

    }

    private static ArrayList<ArrayList<MiKey>> parseJsonObj(JSONObject jsonData, String currency) throws JSONException {

        // One list per column, added flat across all rows, while each key's row and column are
        // stored in the MiKey itself. Example: row0 with three columns and row1 with one column
        // give four lists.
        ArrayList<ArrayList<MiKey>> keyLists = new ArrayList<>();



        for (int i = 0; i < MAX_ROWS; i++) {

            String rowKey  = "row" + Integer.toString(i);

            // isNull is true for a missing key or a JSON null, so rows stop at the first gap, and
            // "row2" is never read if "row1" is absent.
            if (jsonData.isNull(rowKey)) {

                break;

            }

            JSONObject jsonRow = jsonData.getJSONObject(rowKey);

            for (int j = 0; j < MAX_COLUMNS; j++) {

                String colKey = "col" + Integer.toString(j);

                if (jsonRow.isNull(colKey)) {

                    break;

                }



                ArrayList<MiKey> miKeys = new ArrayList<>();



                JSONArray jsonKeys = jsonRow.getJSONArray(colKey);



                for (int k = 0; k < jsonKeys.length(); k++) {

                    JSONObject jsonKey = jsonKeys.getJSONObject(k);



                    String label = jsonKey.getString("label");

                    int priority = jsonKey.optInt("priority", 0);

                    boolean isCurrency = jsonKey.optBoolean("isCurrency", false);

                    int[] codes;



                    // The currency argument is only touched for currency keys, so it may be null
                    // when no key sets isCurrency, but it must not be null otherwise.
                    if (isCurrency && !currency.isEmpty()) {

                        label = currency;

                    }



                    if (jsonKey.isNull("codes")) {

                        // Codes are derived after the currency swap, so a currency key without
                        // codes gets the first character of the currency string. An empty label
                        // gets the empty keycode marker instead.
                        if (label.isEmpty()) {

                            codes = new int[]{Constants.EMPTY_KEYCODE};

                        } else {

                            codes = new int[]{label.charAt(0)};

                        }

                    } else {

                        JSONArray jsonCodes = jsonKey.getJSONArray("codes");

                        codes = new int[jsonCodes.length()];

                        for (int ii = 0; ii < jsonCodes.length(); ii++) {

                            codes[ii] = jsonCodes.getInt(ii);

                        }

                    }



                    MiKey newKey = new MiKey(label, codes, priority, i, j, isCurrency);

                    miKeys.add(newKey);

                }

                keyLists.add(miKeys);

            }

        }



        return keyLists;

    }
}
