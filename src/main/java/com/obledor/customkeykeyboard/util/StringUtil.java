/*
 * Static text helpers with no shared state. isAlphabetic, which accepts ASCII letters and digits,
 * several Latin ranges, Cyrillic and one extra letter, underlies isAlphaNumeric, which
 * truncatePreText and truncatePostText use to cut the run of word characters at the end of one
 * text and at the start of another. The same test is used by isAbbreviation. Other methods convert
 * between strings, code point arrays and typed code point lists, count the chars of the first
 * visible character, read the device locale through ContextHolder and shorten long email
 * addresses.
 */
package com.obledor.customkeykeyboard.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obledor.customkeykeyboard.manager.ContextHolder;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    private StringUtil() {}

    public static boolean isAlphaNumeric(char character)
    {
        return isAlphaNumeric(character, "'-");
    }

    public static boolean isAlphaNumeric(char character, String excludedSymbols)
    {
        // Digits are tested before isAlphabetic, so a digit counts even when excludedSymbols lists
        // it.
        return (character >= '0' && character <= '9') ||
                isAlphabetic(character, excludedSymbols);
    }

    public static boolean isAlphabetic(char character)
    {
        return isAlphabetic(character, "'-");
    }

    /**
     * A character listed in excludedSymbols is always rejected, even if it would otherwise match;
     * with the default "'-" the apostrophe and hyphen branch below never returns true.
     */
    public static boolean isAlphabetic(char character, String excludedSymbols)
    {
        // Space, control chars and anything below 33 are rejected before the exclusion list
        // matters; digits pass in the next branch, so isAlphabetic('7') is true.
        if(character < 33 ||
            excludedSymbols.contains(Character.toString(character)))
        {
            return false;
        }
        else if(character >= '0' && character <= '9')
        {
            return true;
        }
        else if(character >= 'A' && character <= 'Z')
        {
            return true;
        }
        else if(character >= 'a'  && character <= 'z')
        {
            return true;
        }
        else if(character == 39 || character == 45) // ' or -
        {
            return true;
        }
        else if(character >= 0xC0 && character <= 0xD6)
        {
            return true;
        }
        else if(character >= 0xD8 && character <= 0xF6)
        {
            return true;
        }
        else if(character >= 0xF8 && character <= 0x1BF)
        {
            return true;
        }
        else if(character >= 0x400 && character <= 0x4FF)
        {
            return true;
        } // Cyrillic
        else if(character == 0x1E9E) // ẞ, capital version of ß
        {
            return true;
        }
        else
        {
            // Everything outside the inclusive ranges above ends here, including 0xD7 and 0xF7 in
            // the gaps between the Latin ranges, '.', ',' and each half of a surrogate pair.
            return false;
        }

    }

    public static boolean isAbbreviation(String wordBeforeCursor, String localeName)
    {
        boolean abbreviationFound = false;
        // Four chars is the shortest input the generic check can read, since it looks three chars
        // back; shorter input returns false before any locale check.
        if(wordBeforeCursor.length() < 4)
            return false;

        switch(localeName)
        {
            case "ru_RU":
                // no abbreviation detection for Russian
                return false;
            case "pl_PL":
                // Each ending includes its leading space, so the abbreviation must follow a space
                // inside the given string; " np." is exactly four chars and passes.
                if(wordBeforeCursor.endsWith(" itp.")
                        || wordBeforeCursor.endsWith(" itd.")
                        || wordBeforeCursor.endsWith(" tzn.")
                        || wordBeforeCursor.endsWith(" tj.")
                        || wordBeforeCursor.endsWith(" np."))
                {
                    abbreviationFound = true;
                }
                break;
            case "de_CH":  // German (Switzerland)
            case "de_DE":  // German (Germany)
                if (wordBeforeCursor.endsWith(" usw.") // und so weiter: and so on
                        || wordBeforeCursor.endsWith(" zB.")) // zum Beispiel: for example
                {
                    abbreviationFound = true;
                }
                break;
            default:
                break;
        }
        if(!abbreviationFound)
        {
            if(wordBeforeCursor.endsWith(" etc.")) // et cetera: and so on
            {
                abbreviationFound = true;
            }
            else
            {
                // Matches a single-letter part between two dots at the end: for "e.g." the chars
                // at length-3, length-2 and length-1 are '.', 'g', '.'. The middle char is tested
                // with '.', apostrophe and hyphen excluded, so " ..." does not match.
                boolean thirdLastIsDot = wordBeforeCursor.charAt(wordBeforeCursor.length() - 3) == '.';
                boolean secondLastIsLetter = isAlphabetic(wordBeforeCursor.charAt(wordBeforeCursor.length() - 2), ".'-");
                boolean lastIsDot = wordBeforeCursor.charAt(wordBeforeCursor.length() - 1) == '.';

                abbreviationFound =
                        thirdLastIsDot && secondLastIsLetter && lastIsDot;
            }
        }
        return abbreviationFound;
    }

    public static CharSequence truncatePreText(CharSequence preText, String delimiters)
    {
        if(TextUtils.isEmpty(preText))
            return "";

        // Walks back until a char fails isAlphaNumeric with delimiters as the exclusion list and
        // returns what follows it. With "'-", "hello wor" stops at the space at offset 5 and
        // returns "wor"; text ending in a space returns "", and text with no breaking char comes
        // back whole.
        for(int offset = preText.length()-1; offset >=0; offset--)
        {
            if(!isAlphaNumeric(preText.charAt(offset), delimiters))
            {
                if(offset == (preText.length()-1))
                    return "";
                else
                    return preText.toString().substring(offset+1);
            }
        }
        return preText.toString();
    }


    public static CharSequence truncatePostText(CharSequence postText, String delimiters)
    {
        if(TextUtils.isEmpty(postText))
            return "";

        // Mirror image from the front: with "'-", "ld, x" stops at the comma at offset 2 and
        // returns "ld".
        for(int offset = 0; offset < postText.length(); offset++)
        {
            if(!isAlphaNumeric(postText.charAt(offset), delimiters))
            {
                if(offset == 0)
                    return "";
                else
                    return postText.toString().substring(0, offset);
            }
        }
        return postText.toString();
    }

    public static String trimTrailingSpaces(String text) {
        // Only the space char is matched, so a string ending in a tab comes back unchanged.
        return text.replaceAll("[ ]+$", "");
    }

    public static String trimLeadingSpaces(String text) {
        return text.replaceAll("^[ ]+", "");
    }

    public static int[] convertStringToUnicodeInt(String string)
    {
        // Sized by code points, not chars, and offset advances by Character.charCount so a
        // surrogate pair fills one slot: a letter followed by one supplementary character is three
        // chars but two ints.
        int [] codePoints = new int[string.codePointCount(0, string.length())];
        int offset = 0;
        for(int i=0; i<codePoints.length; i++)
        {
            codePoints[i] = string.codePointAt(offset);
            offset += Character.charCount(codePoints[i]);
        }
        return codePoints;
    }

    public static String convertUnicodeIntToString(int [] codePoints)
    {
        String cp = "";
        if(codePoints != null && codePoints.length > 0 && codePoints[0] > 0) // a leading 0 yields an empty string
        {
            // A later zero passes through as U+0000, while a negative or out-of-range value makes
            // this String constructor throw IllegalArgumentException.
            cp = new String(codePoints, 0, codePoints.length);
        }
        return cp;
    }

    public static int stringToNumber(String number)
    {
        int codePoint;
        try
        {
            // Any of a–f or x, in either case, switches to hexadecimal, with 0x added for
            // Integer.decode when missing: "4a" gives 74 and "0x41" gives 65, while "41", having
            // no hex letter, is read as decimal 41.
            if(number.toLowerCase().matches(".*[abcdefx].*"))
            {
                if (!number.toLowerCase().startsWith("0x"))
                    codePoint = Integer.decode("0x" + number);
                else
                    codePoint = Integer.decode(number);
            }
            else
            {
                codePoint = Integer.parseInt(number);
            }
        }
        catch(NumberFormatException | NullPointerException ex)
        {
            // -1000 marks failed or null input; it is no valid code point, so unicodesToString
            // rejects it.
            codePoint = -1000;
        }
        return codePoint;
    }

    public static String unicodesToString(String unicodes)
    {
        String result = "";
        if(!TextUtils.isEmpty(unicodes))
        {
            StringBuilder builder = new StringBuilder();
            // Accepts code points separated by whitespace and/or commas; one invalid entry, such
            // as text or a number that is no code point, clears the whole result to empty.
            String[] splits = unicodes.trim().split("[\\s,]+");
            // The trim beforehand stops leading whitespace from producing an empty first entry.
            // Example: "0x48 69" gives 'H' from hex 0x48 and 'E' from decimal 69, so "HE".
            for (String substring :
                    splits) {
                int codePoint = stringToNumber(substring);
                if (Character.isValidCodePoint(codePoint))
                    builder.append(String.valueOf(Character.toChars(codePoint)));
                else {
                    builder.setLength(0);
                    break;
                }
            }
            result = builder.toString();
        }
        return result;
    }

    public static int parseFirstNumber(String substring)
    {
        int digit = 0;
        // Takes the first run of digits only: "key12x34" gives 12 and text without digits gives 0;
        // a run too large for int makes Integer.valueOf throw NumberFormatException to the caller.
        Matcher matcher = Pattern.compile("\\d+").matcher(substring);
        if(matcher.find())
        {
            digit = Integer.valueOf(matcher.group());
        }
        return digit;
    }

    public static int getCharacterSize(String string)
    {
        int size = 0;
        if(TextUtils.isEmpty(string))
            return size;

        // size ends on the index of the last char of the first visible character: after a single
        // char or surrogate pair, one char in 0xFE00–0xFE0F and one in 0x20D0–0x20FF may follow,
        // and a following 0x200D joins the next character, whose start size then points at before
        // the loop repeats.
        boolean shouldStop = false;
        do
        {
            try {
                // EMOJI is surrogate pair
                if (Character.isSurrogate(string.charAt(size))) {
                    size++;
                }
                if (string.charAt(size + 1) >= 0xFE00 && string.charAt(size + 1) <= 0xFE0F) {
                    size = size + 1;
                }
                if (string.charAt(size + 1) >= 0x20D0 && string.charAt(size + 1) <= 0x20FF) {
                    size = size + 1;
                }

                if (string.charAt(size + 1) == 0x200D) {
                    // Joined EMOJI.
                    size = size + 2;
                } else {
                    shouldStop = true;
                }
            } catch(IndexOutOfBoundsException ex)
            {
                // Reading past the end is how the loop finds the end of the string, and the whole
                // string is then counted. Example: high, low, 0x200D, high, low: the first pass
                // moves size to 1, sees 0x200D at 2 and jumps to 3; the second moves to 4, reading
                // index 5 throws, size becomes 4 and 5 is returned.
                size = string.length()-1;
                shouldStop = true;
            }
        }while(!shouldStop);

        return size+1;
    }

    public static int getCharacterSizeInReverse(String string)
    {
        int reverseIndex = 0;
        if(TextUtils.isEmpty(string))
            return 0;
        boolean shouldStop = false;
        do
        {
            try {
                // The checks run in the opposite order to getCharacterSize, marks first and
                // surrogate last, which fits chars supplied last-to-first; reverseIndex ends on
                // the last char counted.
                if (string.charAt(reverseIndex) >= 0x20D0 && string.charAt(reverseIndex) <= 0x20FF) {
                    reverseIndex = reverseIndex + 1;
                }

                if (string.charAt(reverseIndex) >= 0xFE00 && string.charAt(reverseIndex) <= 0xFE0F) {
                    reverseIndex = reverseIndex + 1;
                }
                // EMOJI is surrogate pair
                if (Character.isSurrogate(string.charAt(reverseIndex))) {
                    reverseIndex = reverseIndex + 1;
                }

                if (string.charAt(reverseIndex + 1) == 0x200D) {
                    // Joined EMOJI.
                    reverseIndex = reverseIndex + 2;
                } else {
                    shouldStop = true;
                }
            } catch(IndexOutOfBoundsException ex)
            {
                reverseIndex = string.length()-1;
                shouldStop = true;
            }
        }while(!shouldStop);
        return reverseIndex+1;
    }

    public static Locale getLocale()
    {
        final Locale locale;
        // API 24 and later use the first entry of the locale list; older versions use the single
        // configuration locale. Both paths need ContextHolder.get() to return a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = ContextHolder.get().getResources().getConfiguration().getLocales().get(0); // api level: 24
        } else {
            locale = ContextHolder.get().getResources().getConfiguration().locale;
        }
        return locale;
    }

    public static String shrinkEmailAddress(String emailAddress)
    {
        String address = emailAddress;
        // Shortening applies only past 15 chars and when splitting on "@" gives exactly two parts;
        // a trailing "@" leaves one part, because split drops trailing empty strings.
        if(!TextUtils.isEmpty(emailAddress) && emailAddress.length() > 15)
        {
            String[] parts = emailAddress.split("@");
            if(parts.length == 2)
            {
                String shrinkedAddress = parts[0].substring(0, Math.min(8, parts[0].length())) + "..@" + parts[1];
                // The short form keeps at most 8 chars of the local part plus "..@" and wins only
                // if shorter: a 12-char local part with an 11-char domain goes from 24 to 22
                // chars, while a 9-char local part would grow from 21 to 22, so that address is
                // kept.
                address = (shrinkedAddress.length() < address.length()) ? shrinkedAddress : address;
            }
        }
        return address;
    }

    public static void printUnicodes(String text)
    {
        int[] codePoints = StringUtil.convertStringToUnicodeInt(text);
        StringBuilder builder = new StringBuilder();
        for(int index=0; index<codePoints.length; index++)
        {
            // Example: "Hi" logs 0x48,0x69 under the tag [FC].
            builder.append("0x" + Integer.toHexString(codePoints[index]).toUpperCase());
            if(index < codePoints.length-1)
                builder.append(',');
        }
        Log.d("[FC]", builder.toString());
    }
}
