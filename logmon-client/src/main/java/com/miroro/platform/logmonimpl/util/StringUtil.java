package com.miroro.platform.logmonimpl.util;

import java.util.regex.Pattern;

public class StringUtil {
    /**
     * The whole group is optional, so the empty string matches. Otherwise it must start with a
     * letter or underscore and hold at most 256 characters.
     */
    public static final String TOKEN_PATTERN = "^([a-zA-Z_]([.a-zA-Z0-9_-]{0,255})){0,1}$";
    /**
     * Each thread compiles its own Pattern once and reuses it.
     */
    private static final ThreadLocal<Pattern> tokenPattern = new ThreadLocal<Pattern>() {
        @Override
        public Pattern initialValue() {
            return Pattern.compile(TOKEN_PATTERN);
        }
    };

    /**
     * Validates that the value matches the token regular expression.<br>
     *
     * @param value
     *            Value to validate.
     * @return False if the string is null or doesn't match the regular expression.
     */
    public static boolean validateTokenValue(String value) {
        if (null == value) {
            return false;
        }
        return tokenPattern.get().matcher(value).matches();
    }

    public static String[] splitString(String s, char c) {
        // This does not use any regular expressions
        char chars[] = s.toCharArray();

        // Count the substrings so that we can make an exact sized array
        int num_substrings = 1; // At least one string
        // n separators always give n+1 pieces.
        for (char x : chars) {
            if (x == c) {
                num_substrings++;
            }
        }
        String[] result = new String[num_substrings];

        // Copy the array into substrings without creating extra buffers
        int len = chars.length;
        int start = 0; // starting index in chars of the current substring.
        int pos = 0; // current index in chars
        int i = 0; // number of the current substring
        for (; pos < len; pos++) {
            if (chars[pos] == c) {
                result[i++] = new String(chars, start, pos - start);
                start = pos + 1;
            }
        }
        // The trailing piece is always added, so "a,,b," gives "a", "", "b", "" and empty input
        // gives one empty string.
        result[i] = new String(chars, start, pos - start);
        return result;
    }
}
