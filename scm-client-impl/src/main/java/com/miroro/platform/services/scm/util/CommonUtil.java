package com.miroro.platform.services.scm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Common helpers.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    public static boolean hasData(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean hasData(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * Null-safe list equality.
     */
    public static boolean isEquals(List<?> first, List<?> second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * @return the names of the values (enum names), an empty list for null
     */
    public static List<String> convertToStringList(List<?> values) {
        List<String> result = new ArrayList<String>();
        if (values != null) {
            for (Object value : values) {
                result.add(value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
            }
        }
        return result;
    }

    /**
     * @return the comma separated values, trimmed
     */
    public static List<String> convertToStringList(String value) {
        return new ArrayList<String>(Arrays.asList(convertToStringArray(value)));
    }

    /**
     * @return the comma separated values, trimmed
     */
    public static String[] convertToStringArray(String value) {
        String[] values = value.split(CommonConstants.COMMA);
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * Turns a getter suffix into a property name, for example OrderCount into orderCount.
     */
    public static String toCamelCase(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
