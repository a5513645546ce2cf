/*
 * Turns raw string values into typed configuration values on top of one abstract lookup, get,
 * which subclasses supply. Each typed getter calls get once and then parses the result. For the
 * numeric, boolean and date getters, a missing, empty or unparseable value falls back to the
 * caller's default. Numeric and date parse failures are logged as warnings instead of thrown.
 * Arrays and maps share the private toArray splitter, which picks a conversion by element class
 * and uses the element default for items it cannot convert.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Base class for a property resolver. Does type conversions on a String property value.
 *
 */
public abstract class PropertyResolver implements Configuration {
    private final static Logger LOG = LoggerFactory.getLogger(PropertyResolver.class);

    @Override
    public Boolean getBoolean(String propertyName, Boolean defaultValue) {
        final String value = get(propertyName);
        // The value is trimmed before matching. BooleanUtils accepts forms such as true/false,
        // yes/no and on/off case-insensitively, so " Yes " gives TRUE. "maybe" or an empty value
        // gives the default without logging anything.
        return toBoolean(value == null ? null : value.trim(), defaultValue);
    }

    @Override
    public Character getCharacter(String propertyName, Character defaultValue) {
        final String value = get(propertyName);
        Character charValue = null;
        // The value is not trimmed. An empty value maps to the EMPTY_CHAR constant and a single
        // character is returned as is. Anything longer, including " x", falls back to the default,
        // and so does a missing value.
        if (value != null && (value.length() <= 1)) {
            if (value.isEmpty()) {
                charValue = EMPTY_CHAR;
            } else {
                charValue = Character.valueOf(value.charAt(0));
            }
        } else {
            charValue = defaultValue;
        }

        return charValue;
    }

    @Override
    public Byte getByte(String propertyName, Byte defaultValue) {
        Byte byteValue = defaultValue;

        final String value = get(propertyName);
        // The empty check runs before trimming, so an all-blank value passes it, trims to "" and
        // then fails to parse. That case, and out-of-range input such as "300", is logged and
        // leaves the default in place; the other numeric getters follow the same pattern.
        if (value != null && !value.isEmpty()) {
            try {
                byteValue = Byte.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Byte", value);
            }
        }

        return byteValue;
    }

    @Override
    public Short getShort(String propertyName, Short defaultValue) {
        Short shortValue = defaultValue;

        final String value = get(propertyName);
        if (value != null && !value.isEmpty()) {
            try {
                shortValue = Short.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Short", value);
            }
        }

        return shortValue;
    }

    @Override
    public Integer getInteger(String propertyName, Integer defaultValue) {
        Integer integerValue = defaultValue;

        final String value = get(propertyName);
        if (value != null && !value.isEmpty()) {
            try {
                // " 42 " parses to 42 after trimming, while a decimal such as "4.2" is rejected
                // and the default is kept.
                integerValue = Integer.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Integer", value);
            }
        }

        return integerValue;
    }

    @Override
    public Long getLong(String propertyName, Long defaultValue) {
        Long longValue = defaultValue;

        final String value = get(propertyName);
        if (value != null && !value.isEmpty()) {
            try {
                longValue = Long.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Long", value);
            }
        }

        return longValue;
    }

    @Override
    public Float getFloat(String propertyName, Float defaultValue) {
        Float floatValue = defaultValue;

        final String value = get(propertyName);
        if (value != null && !value.isEmpty()) {
            try {
                // Float.valueOf also accepts forms such as "1e3", "NaN" and a trailing f or d
                // suffix, so these parse instead of falling back.
                floatValue = Float.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Float", value);
            }
        }

        return floatValue;
    }

    @Override
    public Double getDouble(String propertyName, Double defaultValue) {
        Double doubleValue = defaultValue;

        final String value = get(propertyName);
        if (value != null && !value.isEmpty()) {
            try {
                doubleValue = Double.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Double", value);
            }
        }

        return doubleValue;
    }

    @Override
    public String getString(String propertyName) {
        return get(propertyName);
    }


    public String getString(String propertyName, String defaultValue) {
        final String value = get(propertyName);
        // Only a missing value falls back to the default; an empty string is returned unchanged.
        return value != null ? value : defaultValue;
    }

    @Override
    public <T> T[] getArray(String propertyName, T elementDefaultValue, Class<T> clazz,
                            String delimiterRegex) {
        return toArray(get(propertyName), elementDefaultValue, clazz, delimiterRegex);
    }

    public <T> Map<String, T> getMap(String propertyName, T elementDefaultValue, Class<T> clazz,
                                     String delimiterRegex) {
        final String value = getString(propertyName);
        if (value == null) {
            return null;
        }

        // The first pass splits the value into entries with a null element default, so a blank
        // entry arrives as null and is stored under the empty-string key.
        final String[] entries = toArray(value, null, String.class, delimiterRegex);
        final List<String> keys = new ArrayList<String>();
        final StringBuilder sbValues = new StringBuilder();
        for (int i = 0; i < entries.length; ++i) {
            final String entry = entries[i];
            if (entry == null) {
                keys.add("");
                sbValues.append(",");
            } else {
                // A limit of 2 splits only at the first '=', so "k=a=b" keeps the value "a=b". An
                // entry without '=' uses its whole text as the key and gets an empty value.
                final String[] eArray = entry.split("=", 2);
                if (eArray.length != 2) {
                    keys.add(eArray[0].trim());
                    sbValues.append(",");
                } else {
                    keys.add(eArray[0].trim());
                    sbValues.append(eArray[1]).append(",");
                }
            }
        }
        // Every entry appended exactly one comma, so removing the last comma leaves N-1 separators
        // for N keys. toArray keeps trailing empty fields, so the value array lines up with the
        // keys by index. Example: "a=1, b, c=3" gives keys [a, b, c] and the string "1,,3", which
        // becomes the values [1, default, 3].
        if (sbValues.length() > 0) {
            sbValues.deleteCharAt(sbValues.length() - 1);
        }

        // checkedMap makes each put check the key against String and the value against clazz. A
        // duplicate key keeps the value from the later entry.
        final Map<String, T> resultMap = Collections.checkedMap(new HashMap<String, T>(), String.class, clazz);
        final T[] tArray = toArray(sbValues.toString(), elementDefaultValue, clazz, ",");
        for (int i = 0; i < keys.size(); ++i) {
            resultMap.put(keys.get(i), tArray[i]);
        }

        return resultMap;
    }

    public Date getDate(String propertyName, Date defaultValue, String dateFormat) {

        Date dateValue = defaultValue;
        final String value = get(propertyName);

        if (value != null && !value.isEmpty()) {
            try {
                final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead
                // of rolling them over. A new formatter is built on every call because
                // SimpleDateFormat is not thread-safe. DateFormat.parse does not require the whole
                // text to match, so trailing text after a matching prefix is not rejected.
                sdf.setLenient(false);
                dateValue = sdf.parse(value.trim());
            } catch (ParseException ex) {
                LOG.warn(ex, "Unable to convert '{}' to Date", value);
            }
        }

        return dateValue;
    }

    /**
     * Sole source of raw values for every getter here; each getter treats a null result as a
     * missing property.
     */
    protected abstract String get(String propertyName);

    private Boolean toBoolean(String value, Boolean defaultValue) {
        Boolean bValue = BooleanUtils.toBooleanObject(value);
        return bValue != null ? bValue : defaultValue;
    }

    /**
     * This is an internal method to convert CSV string into an array.
     *
     * @param value               CSV string value. Eg. "a,b,c" or "", null
     * @param elementDefaultValue When existing string is blank or if the datatype cannot be converted using
     *                            the single argument String constructor (e.g, Character)
     * @param clazz               Class of the the converted array
     * @param delimiterRegex      Regular expression to split the string value into multiple values
     * @param <T>                 Datatype of the result value array
     * @return An array of type <T> converted from the CSV string or null
     */

    private <T> T[] toArray(String value, T elementDefaultValue, Class<T> clazz,
                            String delimiterRegex) {
        try {

            if (value == null) {
                return null;
            }

            // A limit of -1 keeps trailing empty fields, so "a,b," yields three elements and ""
            // yields one blank element. Each blank element is then converted by the branches below
            // like any other element.
            final String[] sArray = value.split(delimiterRegex, -1);

            T[] tArray = null;

            if (String.class == clazz) {
                // The split array is reused as the result, which works because clazz is String in
                // this branch. Blank elements are replaced by the element default after trimming.
                tArray = (T[]) sArray;
                for (int i = 0; i < sArray.length; ++i) {
                    final String sValue = sArray[i].trim();
                    tArray[i] = sValue.isEmpty() ? elementDefaultValue : (T) sValue;
                }
            } else if (Character.class == clazz) {
                tArray = (T[]) new Character[sArray.length];
                for (int i = 0; i < sArray.length; ++i) {
                    final String sValue = sArray[i].trim();
                    // Mirrors getCharacter but works on trimmed text: more than one character
                    // gives the element default, and an empty element gives EMPTY_CHAR.
                    tArray[i] = sValue.length() > 1
                            ? elementDefaultValue
                            : (T) Character.valueOf(sValue.isEmpty() ? EMPTY_CHAR : sValue.charAt(0));

                }
            } else if (Boolean.class == clazz) {
                tArray = (T[]) new Boolean[sArray.length];
                for (int i = 0; i < sArray.length; ++i) {
                    tArray[i] = (T) toBoolean(sArray[i].trim(), (Boolean) elementDefaultValue);

                }
            } else {
                // Any other type needs a public constructor that takes one String, such as
                // Integer. When that constructor throws, for example Integer given "x", the error
                // arrives wrapped in InvocationTargetException. It then sets only that slot to the
                // element default.
                final Constructor<T> constructor = clazz.getConstructor(String.class);
                tArray = (T[]) Array.newInstance(clazz, sArray.length);
                for (int i = 0; i < sArray.length; ++i) {
                    try {
                        final T tInstance = constructor.newInstance(sArray[i].trim());
                        tArray[i] = tInstance;
                    } catch (InvocationTargetException ex) {
                        tArray[i] = elementDefaultValue;
                    }
                }
            }

            return tArray;
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("Class does not support constructor with single String argument : "
                    + clazz.getName(), ex);
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    "Unable to convert String value to an instance of the <T> object type using 'new T(String)' : "
                            + clazz.getName(), ex);
        }
    }
}
