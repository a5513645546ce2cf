package com.miroro.platform.logmonimpl.context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mapping between the class name and the debug spec
 * 
 */
public enum DebugLoggingMap {
	INSTANCE;

	public static DebugLoggingMap getInstance() {
		return INSTANCE;
	}

	/**
	 * The debug flag header for the context
	 * 
	 */
	static class DebugFlag {
		/**
		 * Class name - full, or package name - to start debugging from
		 */
		final String classNameOrPackageName;
		/**
		 * The start date
		 */
		long start;
		/**
		 * The set expiration date
		 */
		long end;
		/**
		 * The number of levels to make on
		 */
		int level;

		/**
		 * Create a debug flag context
		 * 
		 * @param pn
		 *            Package name
		 */
		public DebugFlag(String pn) {
			classNameOrPackageName = pn;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
			if (!(o instanceof DebugFlag))
				return false;
			return ((DebugFlag) o).classNameOrPackageName.equals(classNameOrPackageName);
		}

		public int hashCode() {
			return classNameOrPackageName.hashCode();
		}
	}

	/**
	 * Header: a 12-digit yyyyMMddHHmm start, a minute count, then the body list, all separated by
	 * '|'.
	 */
	private final Pattern debugSpecHeader = Pattern.compile("(\\d{12}?)\\|(\\d+)\\|([^|]+)");
	/**
	 * One to three '+' set that many levels, and '-' sets none. The name may hold letters, digits,
	 * '_', '$' and dots.
	 */
	private final Pattern debugSpecBody = Pattern.compile("(\\+{1,3}?|-)([\\w$.]+)");

	/**
	 * Logger map
	 */
	private HashMap<String, DebugContext> loggerMap = new HashMap<String, DebugContext>();

	/*
	 * Tree map with all the debugging statements
	 */
	private TreeMap<String, DebugFlag> debugSpecs = new TreeMap<String, DebugFlag>(new Comparator<String>() {
		@Override
		public int compare(String arg0, String arg1) {
			// Descending order puts a longer name before any of its own prefixes. matchSettings
			// takes the first prefix match, so the most specific entry wins.
			return arg1.compareTo(arg0);
		}
	});

	/**
	 * parse a date minute pair, and enable debugging parts of log mon.
	 * 
	 * @param debugSpec
	 *            The spec in the format "yyyyMMddHHmm|minutes_to_debug| list of classes/packages which are set for debugging"
	 */
	public synchronized void parseDebugSpec(String debugSpec) throws ParseException {
		if (debugSpec != null) {
			// A repeated spec returns before purging and propagating. Because lastDebugSpec is set
			// before the PROD checks, a spec refused in PROD is not retried when resent.
			if (debugSpec.equals(lastDebugSpec)) {
				return;
			}
			lastDebugSpec = debugSpec;
			if (debugSpec.equalsIgnoreCase("off")) {
				turnoff();
			} else if (debugSpec.equalsIgnoreCase("on")) {
				if ("PROD".equals(GlobalLogMonContext.INSTANCE.getEnvType())) {
					return;
				}
				// "on" enables all three levels for every name starting with "com." for LONG_TIME.
				addExpiration(0, System.currentTimeMillis() + LONG_TIME, "+++", "com.");
			} else if (debugSpec.startsWith("+")) {
				if ("PROD".equals(GlobalLogMonContext.INSTANCE.getEnvType())) {
					return; // N/A for PROD
				}
				Matcher m = debugSpecBody.matcher(debugSpec);
				while (m.find()) {
					String onoff = m.group(1);
					String clzname = m.group(2);
					addExpiration(0, System.currentTimeMillis() + LONG_TIME, onoff, clzname);
				}
			} else {
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
				Matcher mheader = debugSpecHeader.matcher(debugSpec);
				// A header that does not match is ignored, but expired entries are still purged
				// and propagated.
				if (mheader.matches()) {
					String dateSpec = mheader.group(1);
					String minutesSpec = mheader.group(2);
					// Parsed in the JVM default time zone; a bad date throws ParseException to the
					// caller.
					Date start = df.parse(dateSpec);
					long startTs = start.getTime();
					long minutes = Long.parseLong(minutesSpec);
					long adjustment = 0;				
					//
					// If the start is less than 1 minute ahead, move it back
					//
					if (startTs - System.currentTimeMillis() < 60000) {
						//
						// Back off 1 minute - for rounding errors.
						//
						adjustment = 60000; 
					}
					if(!"PROD".equals(GlobalLogMonContext.INSTANCE.getEnvType()) && minutes > 24*60) {
						minutes = 24*60; // Limit the number of minutes for non-prods.
					}
					// For example, 90 minutes gives an end 5,400,000 ms after the start.
					long endTs = startTs + minutes * 1000 * 60;
					Matcher m = debugSpecBody.matcher(mheader.group(3));
					while (m.find()) {
						String onoff = m.group(1);
						String clzname = m.group(2);
						addExpiration(startTs-adjustment, endTs, onoff, clzname);
					}
				}
			}
		}
		purgeExpired();
		propagate();
	}

	private void addExpiration(long startTs, long endTs,String onoff,String pkg) {
		DebugFlag df = debugSpecs.get(pkg);
		if (df == null) {
			df = new DebugFlag(pkg);
			debugSpecs.put(pkg,df);
		}
		df.start = startTs;
		df.end = endTs;
		// "-" stores level 0, which clears all levels when propagated. The entry stays until it
		// expires.
		if (onoff.equals("-")) {
			df.level = 0;
		} else {
			df.level = onoff.length();
		}
	}

	private void purgeExpired() {
		// Collected first, because removing from the map while iterating its values would throw
		// ConcurrentModificationException.
		ArrayList<DebugFlag> a = new ArrayList<DebugFlag>();
		long now = System.currentTimeMillis();
		for (DebugFlag df : debugSpecs.values()) {
			if (df.end < now)
				a.add(df);
		}
		for(DebugFlag edf : a) {
			debugSpecs.remove(edf.classNameOrPackageName);
		}
	}

	/**
	 * Propogate the settings for the logger accordingly
	 */
	private void propagate() {
		for(Map.Entry<String, DebugContext> ctx : loggerMap.entrySet()) {	
			matchSettings(ctx.getKey(),ctx.getValue());
		}
	}

	private void matchSettings(String className,DebugContext ctx) {
		for (DebugFlag df : debugSpecs.values()) {
			// A context that matches no flag keeps its previous settings.
			if (className.startsWith(df.classNameOrPackageName)) {
				ctx.setLevelEnabled(df.level, df.start, df.end);
				break;
			}
		}
	}

	/**
	 * Turns all the debugging and finest off
	 */
	private void turnoff() {
		// Levels are zeroed and propagated before clearing. If the map were cleared first, nothing
		// would match and the contexts would keep their old levels.
		for (DebugFlag df : debugSpecs.values()) {
			df.level = 0;
		}
		propagate();
		debugSpecs.clear();
	}

	/**
	 * Register a class for debugging
	 * 
	 * @param className
	 *            The class name to register for debugging
	 * @return The debugging context for the specified class
	 */
	public synchronized DebugContext register(String className) {
		// Repeated calls for the same class name return the same context, so later spec changes
		// reach it.
		DebugContext ctx = loggerMap.get(className);
		if (ctx == null) {
			ctx = new DebugContext();
			loggerMap.put(className,ctx);
		}
		purgeExpired();
		matchSettings(className,ctx);
		return ctx;
	}

	private String lastDebugSpec = null;
	/**
	 * Ten years in ms is 315,360,000,000. The 1000L keeps the product from overflowing int.
	 */
	private final long LONG_TIME = 1000L * 60 * 60 * 24 * 365 * 10;

	public static void main(String argc[]) {
		DebugLoggingMap.INSTANCE.addExpiration(0, 0, "+++", "com.wm.a1.b1");
		DebugLoggingMap.INSTANCE.addExpiration(0, 0, "+++", "com.wm.a1.b1.c2.D1");
		DebugLoggingMap.INSTANCE.addExpiration(0, 0, "+++", "com.wm.a1.b1.C1");
		DebugLoggingMap.INSTANCE.addExpiration(0, 0, "+++", "com.wm.a1");
		for(DebugFlag df : DebugLoggingMap.INSTANCE.debugSpecs.values()) {
			System.out.println(df.classNameOrPackageName);
		}
	}
}
