package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An object that holds the configuration information for an application.
 * Users can use a configuration object to read or update configuration
 * parameters. 
 *
 */
public interface Configuration {
	
	/**
	 * Passed as the element default for String.class by the list, array and map overloads below
	 * that take no element default.
	 */
	public static final String EMPTY = "";
	/**
	 * Passed as a regular expression to the split step. A bare comma has no special regex meaning,
	 * so it splits on every comma, including commas inside double quotes. To keep quoted commas
	 * together, pass the quote-aware pattern given in the getArray and getMap docs.
	 */
	public static final String REGEX_COMMA_DELIMITER = ",";
	/**
	 * Pattern used by the getDate overloads that take no format: two-digit month, two-digit day,
	 * then four-digit year, separated by slashes. Values stored in any other layout need an
	 * overload that takes a dateFormat.
	 */
	public static final String DEF_DATE_FORMAT = "MM/dd/yyyy";
	/**
	 * Character with code 0, a non-null marker that is distinct from a missing value.
	 * getCharacter(key) does not use it and defaults to null.
	 */
	public static final Character EMPTY_CHAR = (char) 0;

    /**
     * Gets the name of this configuration object. This is usually the
     * task name and should be unique per application.
     * @return The name of this configuration object.
     */
    public String getName();
	
    /**
     * Get the current context for this configuration.
     * @return The current context for this configuration.
     */
    public Context getContext();
    
    /** Get a Boolean object for specified configuration key.
     * Shortcut method to get(String key, Boolean defaultValue) with only key.
	 * Same as getBoolean(key, Boolean.FALSE)
	 * @param key Key of configuration property
	 * @return The configured Boolean or null
	 */
    public default Boolean getBoolean(String key) {
		// Unlike the other one-key scalar getters, which pass null, this one passes Boolean.FALSE
		// as the default. Changing it changes what callers see for a missing key.
		return getBoolean(key, Boolean.FALSE);
	}

	/** Gets a Boolean object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured boolean or the default value
	 */
    public Boolean getBoolean(String key, final Boolean defaultValue);

    /** Get a Character object for specified configuration key.
     * Shortcut method to get(String key, Character defaultValue) with only key.
	 * Same as getCharacter(key, null)
	 * @param key Key of configuration property
	 * @return The configured Character or null
	 */
    public default Character getCharacter(String key) {
    	// A null default, so a missing key gives null. The Byte, Short, Integer, Long, Float and
    	// Double getters below do the same.
		return getCharacter(key, null);
	}

	/** Gets a Character object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Character or the default value
	 */
    public Character getCharacter(String key, Character defaultValue);

    /** Get a Byte object for specified configuration key.
     * Shortcut method to get(String key, Byte defaultValue) with only key.
	 * Same as getByte(key, null)
	 * @param key Key of configuration property
	 * @return The configured Byte or null
	 */
    public default Byte getByte(String key) {
		return getByte(key, null);
	}

	/** Gets a Byte object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Byte or the default value
	 */
    public Byte getByte(String key, Byte defaultValue);

    /** Get a Short object for specified configuration key.
     * Shortcut method to get(String key, Short defaultValue) with only key.
	 * Same as getShort(key, null)
	 * @param key Key of configuration property
	 * @return The configured Short or null
	 */
    public default Short getShort(String key) {
		return getShort(key, null);
	}

	/** Gets a Short object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Short or the default value
	 */
    public Short getShort(String key, Short defaultValue);

    /** Get a Integer object for specified configuration key.
     * Shortcut method to get(String key, Integer defaultValue) with only key.
	 * Same as getInteger(key, null)
	 * @param key Key of configuration property
	 * @return The configured Integer or null
	 */
    public default Integer getInteger(String key) {
		return getInteger(key, null);
	}

	/** Gets a Integer object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Integer or the default value
	 */
    public Integer getInteger(String key, Integer defaultValue);

    /** Get a Long object for specified configuration key.
     * Shortcut method to get(String key, Long defaultValue) with only key.
	 * Same as getLong(key, null)
	 * @param key Key of configuration property
	 * @return The configured Long or null
	 */
    public default Long getLong(String key) {
		return getLong(key, null);
	}

	/** Gets a Long object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Long or the default value
	 */
    public Long getLong(String key, Long defaultValue);
    /** Get a Float object for specified configuration key.
     * Shortcut method to get(String key, Float defaultValue) with only key.
	 * Same as getFloat(key, null)
	 * @param key Key of configuration property
	 * @return The configured Float or null
	 */
    public default Float getFloat(String key) {
		return getFloat(key, null);
	}

	/** Gets a Float object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Float or the default value
	 */
    public Float getFloat(String key, Float defaultValue);
	
    /** Get a Double object for specified configuration key.
     * Shortcut method to get(String key, Double defaultValue) with only key.
	 * Same as getDouble(key, null)
	 * @param key Key of configuration property
	 * @return The configured Double or null
	 */
    public default Double getDouble(String key) {
		return getDouble(key, null);
	}

	/** Gets a Double object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured Double or the default value
	 */
    public Double getDouble(String key, Double defaultValue);

	/** Gets a String object for the given key from Configuration.
	 * @param key name of property
	 * @return The configured String or the default value
	 */
    public String getString(String key);
    
	/** Gets a String object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue default value
	 * @return The configured String or the default value
	 */
    public String getString(String key, String defaultValue);

    /** Get a List object for specified configuration key.
     * This is a default method that calls the underlying list method.
	 * Shortcut method to get(String key, Class&lt;T&gt; clazz) with only key.
	 * Same as getList(key, clazz, ",")
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @return The configured List or null
	 */
    public default <T> List<T> getList(String key, Class<T> clazz) {
    	// Only Boolean and String get non-null element defaults, FALSE and EMPTY; every other
    	// element type defaults to null. clazz.cast cannot fail here, because the branch runs only
    	// when clazz is exactly that class, and both classes are final, so no subclass token can
    	// reach it.
    	if (Boolean.class == clazz) {
    		return (getList(key, clazz.cast(Boolean.FALSE), clazz, REGEX_COMMA_DELIMITER));
    	} else if (String.class == clazz) {
    		return (getList(key, clazz.cast(EMPTY), clazz, REGEX_COMMA_DELIMITER));
    	} 
    	// The unchecked (T) null gives the null default the type T that the generic four-argument
    	// overload expects. No check happens at runtime, so any clazz is accepted.
    	return (getList(key, (T) null, clazz, REGEX_COMMA_DELIMITER));
    }

    /** Get a List object for specified configuration key.
     * This is a default method that calls the underlying list method.
	 * Shortcut method to getList(String key, T elementDefaultValue, Class&lt;T&gt; clazz) with only key.
	 * Same as getList(key, elementDefaultValue, clazz, ",")
	 * @param key Key of configuration property
	 * @param elementDefaultValue The default value of element
	 * @param clazz Type of element in List such as "String.class"
	 * @return The configured List or null
	 */
    public default <T> List<T> getList(String key, final T elementDefaultValue, Class<T> clazz) {
    	// Keeps the caller's element default, including null, and fills in only the comma
    	// delimiter.
    	return (getList(key, elementDefaultValue, clazz, REGEX_COMMA_DELIMITER));
    }

    /** Get a List object for specified configuration key.
     * This is a default method that calls the underlying list method.
	 * Shortcut method to getList(String key, Class&lt;T&gt; clazz, String delimiterRegex) with only key.
	 * Same as getList(key, clazz, delimiterRegex)
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @param delimiterRegex Regular expression used in split
	 * @return The configured List or null
	 */
    public default <T> List<T> getList(String key, Class<T> clazz, String delimiterRegex) {
    	// Same per-type default choice as getList(key, clazz), but with the caller's delimiter.
    	// Keep the two methods in step so that both delimiters give the same defaults.
    	if (Boolean.class == clazz) {
    		return (getList(key, clazz.cast(Boolean.FALSE), clazz, delimiterRegex));
    	} else if (String.class == clazz) {
    		return (getList(key, clazz.cast(EMPTY), clazz, delimiterRegex));
    	} 
    	return (getList(key, (T) null, clazz, delimiterRegex));
    }

    /** Gets a List object for the given key from Configuration.
	 * Wraps getArray(key, elementDefaultValue, clazz, delimiterRegex) in a List.
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @param elementDefaultValue Default value for element if key not found
	 * @param delimiterRegex Regex used in string.split when making Array or List.
	 *        If you want to allow a double quoted string with a comma to be considered
	 *        one element, delimiterRegex = "," + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)")
	 * @return The configured List or default values
	 */
    public default <T> List<T> getList(String key, final T elementDefaultValue, Class<T> clazz, String delimiterRegex) {
    	// All list overloads end here, so list results always mirror the array results for the
    	// same arguments.
    	final T[] tArray = (getArray(key, elementDefaultValue, clazz, delimiterRegex));
    	// A null array is passed through as a null List, not an empty one, so callers must check
    	// for null.
    	if (tArray == null) {
    		return (null);
    	}
    	// Arrays.asList returns a fixed-size view backed by tArray. add and remove throw
    	// UnsupportedOperationException, while set writes through to the array.
    	return (Arrays.asList(tArray));
    }
    
    /** Get an Array object for specified configuration key.
     * Shortcut method to get(String key, Class&lt;T&gt; clazz) with only key.
	 * Same as getArray(key, clazz, ",")
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @return The configured Array or null
	 */
    public default <T> T[] getArray(String key, Class<T> clazz) {
    	// Defaults are chosen exactly as in getList(key, clazz), so list and array lookups of the
    	// same key agree.
    	if (Boolean.class == clazz) {
    		return (getArray(key, clazz.cast(Boolean.FALSE), clazz, REGEX_COMMA_DELIMITER));
    	} else if (String.class == clazz) {
    		return (getArray(key, clazz.cast(EMPTY), clazz, REGEX_COMMA_DELIMITER));
    	} 
    	return (getArray(key, (T) null, clazz, REGEX_COMMA_DELIMITER));
    }

    /** Get an Array object for specified configuration key.
     * Shortcut method to get(String key, T elementDefaultValue, Class&lt;T&gt; clazz, String delimiter) with only key, elementDefaultValue, clazz.
	 * Same as getArray(key, elementDefaultValue, clazz, ",")
	 * @param key Key of configuration property
	 * @param elementDefaultValue The default value of element
	 * @param clazz Type of element in List such as "String.class"
	 * @return The configured Array or default Array value
	 */
    public default <T> T[] getArray(String key, T elementDefaultValue, Class<T> clazz) {
    	// Keeps the caller's element default as given and adds only the comma delimiter.
    	return (getArray(key, elementDefaultValue, clazz, REGEX_COMMA_DELIMITER));
    }

    /** Get an Array object for specified configuration key.
     * Shortcut method to get(String key, T elementDefaultValue, Class&lt;T&gt; clazz, String delimiter) with only key, clazz, delimiterRegex.
	 * Shortcut method to getArray(String key, Class&lt;T&gt; clazz, String delimiterRegex) with only key.
	 * Same as getArray(key, clazz, delimiterRegex)
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @param delimiterRegex Regular expression used in split
	 * @return The configured Array or null
	 */
    public default <T> T[] getArray(String key, Class<T> clazz, String delimiterRegex) {
    	// Same per-type defaults as getArray(key, clazz), with the caller's delimiter in place of
    	// the comma.
    	if (Boolean.class == clazz) {
    		return (getArray(key, clazz.cast(Boolean.FALSE), clazz, delimiterRegex));
    	} else if (String.class == clazz) {
    		return (getArray(key, clazz.cast(EMPTY), clazz, delimiterRegex));
    	} 
    	return (getArray(key, (T) null, clazz, delimiterRegex));
    }

	/** Gets an Array object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @param elementDefaultValue Default value for element if key not found
	 * @param delimiterRegex Regex used in string.split when making Array or List.
	 *        If you want to allow a double quoted string with a comma to be considered
	 *        one element, delimiterRegex = "," + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)")
	 * @return The configured Array or default Array value
	 */
    @SuppressWarnings("unchecked")
	public <T> T[] getArray(String key, final T elementDefaultValue, Class<T> clazz, String delimiterRegex);
    
    /** Get a Map object for specified configuration key.
     * Shortcut method to getMap(String key, T elementDefaultValue, Class&lt;T&gt; clazz, String delimiter) with only key, default and class.
	 * Shortcut method to getMap(String key, Class&lt;T&gt; clazz) with only key.
	 * This is a default method that calls the underlying getMap method.
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @return The configured Map or null
	 */
    public default <T> Map<String, T> getMap(String key, Class<T> clazz) {
    	// Map values get the same per-type defaults as list and array elements. Keys are always
    	// String, whatever clazz is.
    	if (Boolean.class == clazz) {
    		return (getMap(key, clazz.cast(Boolean.FALSE), clazz, REGEX_COMMA_DELIMITER));
    	} else if (String.class == clazz) {
    		return (getMap(key, clazz.cast(EMPTY), clazz, REGEX_COMMA_DELIMITER));
    	} 
    	return (getMap(key, (T) null, clazz, REGEX_COMMA_DELIMITER));
    }

    /** Get a Map object for specified configuration key.
     * Shortcut method to getMap(String key, T elementDefaultValue, Class&lt;T&gt; clazz, String delimiter) with only key, default and class.
	 * Same as getMap(key, elementDefaultValue, clazz, REGEX_COMMA_DELIMITER)
	 * @param key Key of configuration property
	 * @param elementDefaultValue Value to link to a key if not found
	 * @param clazz Type of element in List such as "String.class"
	 * @return The configured Map or null
	 */
    public default <T> Map<String, T> getMap(String key, T elementDefaultValue, Class<T> clazz) {
    	// Keeps the caller's default value and adds only the comma delimiter. The delimiter
    	// separates pairs, not a key from its value.
    	return (getMap(key, elementDefaultValue, clazz, REGEX_COMMA_DELIMITER));
    }

    /** Get a Map object for specified configuration key.
     * Shortcut method to getMap(String key, T elementDefaultValue, Class&lt;T&gt; clazz, String delimiter) with only key, clazz, delim.
	 * Same as getMap(key, elementDefaultValue, clazz, delimiterRegex)
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @param delimiterRegex Regex used to split the string each pair.
	 *        If you want to allow a double quoted pair with a comma to be considered
	 *        one element, delimiterRegex = "," + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)")
	 * @return The configured Map or null
	 */
    public default <T> Map<String, T> getMap(String key, Class<T> clazz, String delimiterRegex) {
    	// Same per-type defaults as getMap(key, clazz), with the caller's pair delimiter.
    	if (Boolean.class == clazz) {
    		return (getMap(key, clazz.cast(Boolean.FALSE), clazz, delimiterRegex));
    	} else if (String.class == clazz) {
    		return (getMap(key, clazz.cast(EMPTY), clazz, delimiterRegex));
    	} 
    	return (getMap(key, (T) null, clazz, delimiterRegex));
    }

    /** Get a Map object for specified configuration key.  This is formatted as &lt;key-value, value&gt;, &lt;key-value, value2&gt; ... &lt;key-valueN, ...null&gt;
     * The delimiter is often a comma.
     * You will need to use double quotes to differentiate pairs when the pair contains either key or value that contains the delimiter.
	 * This method only support simple types such as Boolean, Byte, Character, Short, Integer, Long, Float, Double.
	 * It does NOT support types that require range checking, such as BigDecimal, BigInteger.
	 * If the key is in double quotes, minus them is returned (unquoted).
	 * The possible valid input:
	 * &lt;key-value, value&gt;, &lt;key_value, value&gt;, &lt;key-value&gt; (null value)
	 * &lt;key-value, value&gt;, &lt;"key, value2"&gt; (null value)
	 * &quot;&lt;key\"value, value&gt;, &lt;&quot;key-value, value2&quot;&gt; (null values)
	 * Example:
	 * &lt;key-value, value&gt;, &lt;key-value, value2&gt;, &lt;key-valueN, value(n-1)&gt;, &lt;key-value(n+1)&gt; where last valueN is null
	 * Shortcut method to getMap(String key, T elementDefaultValue, Class&lt;T&gt; clazz, String delimiter) with only key, class.
	 * This is a default method that calls the underlying getMap method.
	 * @param key Key of configuration property
	 * @param clazz Type of element in List such as "String.class"
	 * @param elementDefaultValue Default value for element if key not found
	 * @param delimiterRegex Regex used to split the string each pair.
	 *        If you want to allow a double quoted pair with a comma to be one element,
	 *        delimiterRegex = "," + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)")
	 *        If the delimiterRegex is empty, it defaults to ",".
	 * @return The configured Map or default map value
	 */
    @SuppressWarnings("unchecked")
	public <T extends Object> Map<String, T> getMap(String key, T elementDefaultValue, Class<T> clazz, String delimiterRegex);
    
    /** Gets a Date object for the given key from Configuration.
	 * Same as getDate(key, null, "MM/dd/yyyy")
	 * @param key Key of configuration property
	 * @return The configured Date or null
	 */
    public default Date getDate(String key) {
		// Passes a null Date default, so a missing key can give null. Only the format is filled
		// in.
		return getDate(key, null, DEF_DATE_FORMAT);
	}

	/** Gets a Date object for the given key from Configuration.
	 * Same as getDate(String key, Date defaultValue, "MM/dd/yyyy")
	 * @param key Key of configuration property
	 * @param defaultValue Date value to link to a key if not found
	 * @return The configured Date or Date provided value
	 */
    public default Date getDate(String key, Date defaultValue) {
		// The caller's default is kept; only the MM/dd/yyyy pattern is supplied.
		return getDate(key, defaultValue, DEF_DATE_FORMAT);
	}

	/** Gets a Date object for the given key from Configuration.
	 * Same as getDate(key, null, dateFormat)
	 * @param key Key of configuration property
	 * @param dateFormat String value to define format of date such as "yyyy-MM-dd hh:mm:ss"
	 * @return The configured Date object or null
	 */
    public default Date getDate(String key, String dateFormat) {
		// The default is null here too, as in getDate(key); only the format comes from the caller.
		return getDate(key, null, dateFormat);
	}

	/** Gets a Date object for the given key from Configuration.
	 * @param key Key of configuration property
	 * @param defaultValue Date value to link to a key if not found
	 * @param dateFormat String value to define format of date such as "yyyy-MM-dd hh:mm:ss"
	 * @return The configured Date object or default date provided
	 */
    public Date getDate(String key, Date defaultValue, String dateFormat);

	/** Get all of the keys for the properties in the configuration.
	 * @return all of the keys for the properties in the configuration.
	 */
    public Set<String> getKeys();

	/** Get a copy of this Configuration object's properties 
	 * as a java.util.Properties type.
	 * @return A copy of this Configuration object's properties 
	 * as a java.util.Properties type.
	 */
	public Properties getPropertiesSnapshot();
	
	/** Add a ChangeListener to this Configuration that will receive notifications to any property
	 * in this Configuration object.
	 * @param listener A ChangeListener that will be checked for property change notifications.
	 */
    public void addConfigurationListener(ChangeListener listener);

	/** Remove a ChangeListener from this Configuration.
	 * @param listener A ChangeListener to remove from this Configuration object.
	 * @return Returns true if the listener is removed.
	 */
    public boolean removeConfigurationListener(ChangeListener listener);

	/** Add a ChangeListener to this Configuration that is associated to a specific configuration
	 * bean. The listener will only receive property change notifications for properties in the
	 * configuration bean that this listener is associated to.
	 * @param c The configuration bean that the given listener is associated to.
	 * @param listener A ChangeListener that will be checked for property change notifications
	 * from only the given configuration bean c.
	 */
    public void addConfigurationBeanListener(Class<?> c, ChangeListener listener);

	/** Remove a ChangeListener associated to a specific configuration bean.
	 * @param c The configuration bean that the given listener is associated to.
	 * @param listener A ChangeListener to remove from this Configuration.
	 * @return Returns true if the listener is removed.
	 */
    public boolean removeConfigurationBeanListener(Class<?> c, ChangeListener listener);

	/** Add a ChangeListener to this Configuration that is associated to a specific property.
	 * The listener will only receive property change notifications for the
	 * property that this listener is associated to.
	 * @param propertyName The propertyName for the given listener is associated to.
	 * @param listener A ChangeListener that will be checked for property change notifications
	 * from only the given propertyName.
	 */
    public void addPropertyListener(String propertyName, ChangeListener listener);

	/** Remove a ChangeListener associated to a specific property.
	 * @param propertyName The propertyName for the given listener is associated to.
	 * @param listener A ChangeListener to remove from this Configuration.
	 * @return Returns true if the listener is removed.
	 */
    public boolean removePropertyListener(String propertyName, ChangeListener listener);

	/** Remove all ChangeListeners for this configuration.
	 */
    public void removeAllListeners();
    
    /**
     * @return Returns true if this configuration has expired and false otherwise.
     */
    public boolean isExpired();
    
    /** Poll for a configuration update.
     */
    public void refresh();
}
