/*
 * Collects metric and dimension pairs under one namespace, keyed by pair name, and serializes them
 * as a fixed prefix, each pair's token separated by commas, and a closing brace. Putting a pair
 * under a name already present replaces the earlier one. The backing map is a HashMap, so the
 * order of tokens in the output is not fixed. V1CounterImpl builds one payload per increment,
 * stores the count as a counter metric named after the namespace, adds its dimensions and logs the
 * result of toString.
 */
package com.miroro.platform.logmonimpl.metrics.v1;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class V1Payload implements Iterable<V1KeyValuePair>, Iterator<V1KeyValuePair>{

	public static final String DEF_PAYLOAD_ID = "nvp2.0";
	private static final String DEF_PAYLOAD_LOGMON_DELIM = "=";
	private static final String DEF_LOGMONV2_ID = "logmonV2";
	private static final String DEF_PAYLOAD_PREFIX = "{";
	private static final String DEF_PAYLOAD_SUFFIX = "}";
	private static final String DEF_PAYLOAD_DELIM = ",";
	private static final int INITIAL_MAP_SIZE = 20;

	private String suffix;
	private String delim;
	private String version;
	private String namespace;
	private String payloadPfx;

	private Map<String, V1KeyValuePair> payload;

	public V1Payload(String namespace) {
		super();
		this.namespace = namespace;
		this.suffix = DEF_PAYLOAD_SUFFIX;
		this.delim = DEF_PAYLOAD_DELIM;
		// Built once per payload; with one counter pair the full output is
		// nvp2.0=logmonV2{hits=[5:I:C]}.
		this.payloadPfx = DEF_PAYLOAD_ID + DEF_PAYLOAD_LOGMON_DELIM + DEF_LOGMONV2_ID + DEF_PAYLOAD_PREFIX;
		this.payload = new HashMap<String, V1KeyValuePair>(INITIAL_MAP_SIZE);
	}

	/**
	 * A null stat becomes STAT_NONE inside the pair; a null value throws from the pair constructor
	 * before the map is touched.
	 */
	public V1KeyValuePair putMetric(String statName, Number statValue, Stat st) {
		V1KeyValuePair pair = new V1KeyValuePair(statName, statValue, st);
		payload.put(statName, pair);
		return pair;
	}

	public V1KeyValuePair putDimension(String statName, Number statValue) {
		V1KeyValuePair pair = new V1KeyValuePair(statName, statValue);
		payload.put(statName, pair);
		return pair;
	}

	public V1KeyValuePair putDimension(String statName, String statValue) {
		V1KeyValuePair pair = new V1KeyValuePair(statName, statValue);
		payload.put(statName, pair);
		return pair;
	}

	public V1KeyValuePair putDimension(String statName, boolean statValue) {
		V1KeyValuePair pair = new V1KeyValuePair(statName, statValue);
		payload.put(statName, pair);
		return pair;
	}

	/**
	 * Keys the serialized payload by version, which stays null until setVersion is called; HashMap
	 * accepts that null key.
	 */
	public Map<String, String> getPayloadAsMap() {
		Map<String, String> plMap = new HashMap<String, String>();
		plMap.put(version, this.toString());
		return plMap;
	}
	
	/**
	 * Puts version and "=" before the full payload; without setVersion the result begins with
	 * "null=".
	 */
	public String getPayloadAsString() {
		StringBuilder bldr = new StringBuilder();
		bldr.append(version);
		bldr.append(DEF_PAYLOAD_LOGMON_DELIM);
		bldr.append(this.toString());
		return bldr.toString();
	}

	public V1KeyValuePair getNVPair(String name) {
		return this.payload.get(name);
	}

	public boolean removeNVPair(String name) {
		return (this.payload.remove(name) != null);
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setDelim(String delim) {
		this.delim = delim;
	}

	public String toString() {
		return toString(true);
	}
	
	/**
	 * pastFirst places the delimiter only between tokens, so an empty payload renders as the
	 * prefix followed directly by the suffix.
	 */
	public String toString(boolean isEncode) {	
		StringBuilder retStr = new StringBuilder(payloadPfx);
		boolean pastFirst = false;
		for(Map.Entry<String, V1KeyValuePair> entry : payload.entrySet()) {
			if (pastFirst) {
				retStr.append(delim);
			} else {
				pastFirst = true;
			}
			retStr.append(entry.getValue().toString(isEncode));
		}
		retStr.append(suffix);
		return retStr.toString();
	}

	/**
	 * Prints the message and a newline to standard error; V1KeyValuePair calls it when encoding
	 * fails.
	 */
	static void handleLoggerError(String string) {
		logErr(string);
	}

	static void logOut(String log) {
		log(System.out, log + "\n");
	}

	static void logErr(String log) {
		log(System.err, log + "\n");
	}

	static void log(PrintStream log, String message) {
		log.print(message);
	}

	/**
	 * The for-each loops in equals and hashCode go through this iterator over the map's values,
	 * not through this class's own hasNext and next.
	 */
	public Iterator<V1KeyValuePair> iterator() {
		return this.payload.values().iterator();
	}

	public boolean hasNext() {
		return false;
	}

	public V1KeyValuePair next() {
		return null;
	}

	public void remove() {

	}

	public int getSize() {
		return this.payload.size();
	}
	
	/**
	 * Equal means the same number of pairs, the same version and namespace, and a matching pair
	 * under each name. Suffix and delimiter are not compared. Because names are unique keys, equal
	 * sizes plus a match for every pair mean both payloads hold the same pairs.
	 */
	public boolean equals(Object obj) {
		boolean retVal = false;
		if (obj == null) {
			retVal = false;
		} else if (obj == this) {
			retVal = true;
		} else if (!(obj instanceof V1Payload)) {
			retVal = false;
		} else {
			V1Payload nvp = (V1Payload) obj;
			if ((getSize() != nvp.getSize())) {
				retVal = false;
			} else if (!Objects.equals(version, nvp.version)) {
				retVal = false;
			} else if (!namespace.equals(nvp.namespace)) {
				retVal = false;
			} else {
				retVal=true;
				// getNVPair returns null for a name the other payload lacks, and pair.equals(null)
				// is false, so a missing pair ends the loop with false.
				for (V1KeyValuePair pair : this) {
					if (!pair.equals(nvp.getNVPair(pair.getName()))) {
						retVal = false;
						break;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Uses only the pairs, not the version or namespace, so payloads that are equal by equals
	 * still hash alike. The pair hashes are summed, so the map's iteration order does not matter.
	 */
	public int hashCode() {
		int hash = 0;
		for (V1KeyValuePair pair : this) {
			hash += pair.toString().hashCode();
		}
		return hash;
	}

	public String getNamespace() {
		return namespace;
	}
}
