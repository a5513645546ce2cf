/*
 * Holds one named value with its type code and statistic kind, and renders them as a single token
 * such as hits=[5:I:C]. The constructor derives the type code from the value's runtime class.
 * Delimiters start at bracket, equals and colon defaults but can be changed on each pair before
 * rendering. V1Payload builds these pairs, keys them by name and joins their tokens. equals and
 * hashCode work from name, value, type code and stat.
 */
package com.miroro.platform.logmonimpl.metrics.v1;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class V1KeyValuePair {

	private static final String DEFAULT_NV_PREFIX = "[";
	private static final String DEFAULT_NV_SUFFIX = "]";
	private static final String DEFAULT_NV_SEPARATOR = "=";
	private static final String DEFAULT_NV_DELIM = ":";
	private static final String DEFAULT_NV_STAT_DELIM = ";";

	private String prefix;
	private String suffix;
	private String separator;
	private String nvDelim;
	private String statDelim;
	private DType dType;
	private String name;
	private Object value;
	private Stat stat;

	public V1KeyValuePair(String name, Object value, Stat stat) {
		super();
		this.dType = DType.STRING;
		this.prefix = DEFAULT_NV_PREFIX;
		this.suffix = DEFAULT_NV_SUFFIX;
		this.separator = DEFAULT_NV_SEPARATOR;
		this.nvDelim = DEFAULT_NV_DELIM;
		this.statDelim = DEFAULT_NV_STAT_DELIM;
		this.name = name;
		this.value = value;
		// A null value throws NullPointerException here, and a class outside the supported set
		// throws IllegalArgumentException, so no pair exists with an unknown type.
		setValueType(value.getClass());
		// A null stat becomes STAT_NONE, so the token ends in N rather than the word null.
		if (stat == null) {
			this.stat = Stat.STAT_NONE;
		} else {
			setStat(stat);
		}
	}

	public V1KeyValuePair(String name, Object value) {
		this(name, value, Stat.STAT_NONE);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Stat getStat() {
		return stat;
	}

	public void setStat(Stat stat) {
		this.stat = stat;
	}

	/**
	 * Compares exact classes, so a Byte, BigDecimal or other Number not listed here is rejected
	 * even though putMetric accepts any Number.
	 */
	public void setValueType(Class<?> valueType) {
		if (valueType.equals(Integer.class)) {
			this.dType = DType.INT;
		} else if (valueType.equals(Short.class)) {
			this.dType = DType.SHORT;
		} else if (valueType.equals(Long.class)) {
			this.dType = DType.LONG;
		} else if (valueType.equals(Float.class)) {
			this.dType = DType.FLOAT;
		} else if (valueType.equals(Double.class)) {
			this.dType = DType.DOUBLE;
		} else if (valueType.equals(String.class)) {
			this.dType = DType.STRING;
		} else if (valueType.equals(Boolean.class)) {
			this.dType = DType.BOOLEAN;
		} else {
			throw new IllegalArgumentException(String.format("Value object type not supported {%s}",
					valueType.toString()));
		}
	}

	public DType getdType() {
		return dType;
	}

	public void setdType(DType dType) {
		this.dType = dType;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getNvDelim() {
		return nvDelim;
	}

	public void setNvDelim(String nvDelim) {
		this.nvDelim = nvDelim;
	}
	
	public String getStatDelim() {
		return statDelim;
	}

	public void setStatDelim(String statDelim) {
		this.statDelim = statDelim;
	}

	public String toString() {
		return toString(true);
	}
	
	/**
	 * With isEncode the value is URL-encoded as UTF-8, so a value containing a delimiter cannot
	 * break the token: "a:b" becomes "a%3Ab" and a space becomes "+". The name is never encoded.
	 * For name hits, Integer 5 and CHART_COUNTER the result is hits=[5:I:C].
	 */
	public String toString(boolean isEncode) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getName());
		sb.append(this.separator);
		sb.append(this.prefix);
		if (isEncode) {
			sb.append(encode(this.getValue()));
		} else {
			sb.append(this.getValue());
		}
		sb.append(this.nvDelim);
		sb.append(this.dType);
		sb.append(this.nvDelim);
		sb.append(this.stat);
		sb.append(this.suffix);
		return sb.toString();
	}

	/**
	 * On UnsupportedEncodingException the message is printed to standard error through V1Payload
	 * and the value is written as an empty string.
	 */
	private String encode(Object object) {
		String retVal = "";
		try {
			retVal = URLEncoder.encode(object.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			V1Payload.handleLoggerError(e.getMessage());
		}
		return retVal;
	}

	/**
	 * Prefix, suffix and delimiters are not compared, so pairs that differ only in formatting
	 * count as equal.
	 */
	public boolean equals(Object obj) {
		boolean retVal = false;
		if (obj == null) {
			retVal = false;
		} else if (obj == this) {
			retVal = true;
		} else if (!(obj instanceof V1KeyValuePair)) {
			retVal = false;
		} else {
			retVal=true;
			V1KeyValuePair nvp = (V1KeyValuePair) obj;
			if (!nvp.getName().equals(this.getName())) {
				retVal=false;
			} else if (!nvp.getValue().equals(this.getValue())) {
				retVal=false;
			} else if (!nvp.getdType().equals(this.getdType())) {
				retVal=false;
			} else if (!nvp.getStat().equals(this.getStat())) {
				retVal=false;
			}
		}
		return retVal;
	}

	/**
	 * Hashes the plain concatenation of the same four fields equals compares, so equal pairs hash
	 * alike. Different pairs may collide, e.g. name "ab" with value "c" and name "a" with value
	 * "bc" both give "abcSN".
	 */
	public int hashCode() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getName());
		sb.append(this.getValue());
		sb.append(this.getdType());
		sb.append(this.getStat());
		return sb.toString().hashCode();
	}
}
