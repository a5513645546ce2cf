package com.miroro.platform.logmonimpl.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TenantsConfigParse {
    private String fullyQualifiedHostname;
    private String dc;
    private String env;

    /**
     * Starts with "/", so it is read from the classpath root.
     */
    private static String propertiesFilePath = "/com/miroro/platform/logmonimpl/tenants.properties";
    private PropertiesHelper properties;
    private static String ENV = "logmon.walmart.env.";
    private static String DC = "logmon.walmart.dc.";
    private static String REPLACE = ".replace";
    private static String MATCH = ".match";

    public TenantsConfigParse(String fullyQualifiedHostname) {
        this.fullyQualifiedHostname = fullyQualifiedHostname;
        properties = new PropertiesHelper(propertiesFilePath);
    }

    public TenantsConfigParse() {
        properties = new PropertiesHelper(propertiesFilePath);
    }

    /**
     * Main method for parsing
     */
    public void parse() {
        // fullyQualifiedHostname can be null if tenants.properties is properly
        // set up with logmon.tenant.[ndx].prefixes
        if (fullyQualifiedHostname != null) {
            // Both lookups match against fullyQualifiedHostname; each field stays null when no
            // pattern matches.
            parseDc();
            parseEnv();
        }
    }

    /*
     * Tries the numbered match/replace patterns under the given key prefix against the fully qualified host name
     * and returns the first replacement result, or null if none matches.
     */
    private String parser(String hostName) {
        // The argument is a key prefix such as DC; only the prefix is lowercased, while the host
        // name is matched unchanged.
        hostName = hostName.toLowerCase();
        String match = null;
        int index = 1;
        // Keys look like logmon.walmart.dc.1.match and are numbered from 1. Scanning stops at the
        // first missing index, so entries after a gap are never read.
        String pattern = properties.getProperty(hostName + index
                + MATCH);
        while (pattern != null) {
            // The first index whose pattern matches wins.
            match = match_replace(fullyQualifiedHostname,
                    pattern,
                    properties.getProperty(hostName + index + REPLACE));
            if (match != null) {
                return match;
            }
            index++;
            pattern = properties.getProperty(hostName + index
                    + MATCH);

        }
        return match;

    }

    /**
     * Parser datacenter
     */
    private void parseDc() {
        this.dc = parser(DC);
    }

    /**
     * Parser environment
     */
    private void parseEnv() {
        this.env = parser(ENV);
    }

    /**
     * @param input        The input to be matched against the pattern
     * @param pattern      The regular expression
     * @param replacement  The replacement string
     */
    public String match_replace(String input, String pattern, String replacement) {
        // Create a pattern to match using regex
        Pattern p = Pattern.compile(pattern);

        // Create a matcher with an input string
        Matcher m = p.matcher(input);
        boolean b = false;
        // matches() requires the whole host name to match, not just a substring.
        b = m.matches();

        // Check for the match of the pattern
        if (b == true) {
            /*
             * Replace the whole input string if it matches the pattern
             */
            String result = m.replaceAll(replacement);
            // The replacement may use group references: input "host.dc1.corp", pattern
            // "[^.]+\.([^.]+)\..*" and replacement "$1" give "dc1".
            return result;
        }

        // Null tells parser to try the next index.
        return null;
    }

    /**
     * @return the hostname
     */
    public String getFullyQualifiedHostname() {
        return this.fullyQualifiedHostname;
    }

    /**
     * @return the dc
     */
    public String getDc() {
        return dc;
    }

    /**
     * @return the env
     */
    public String getEnv() {
        return env;
    }

    public String[] getTenantPrefixes() {
        int i = 1;
        properties.getProperty("logmon.tenant." + i + ".name");
        // Only tenant 1 is read. The value is split on bare commas with no trimming, so "a, b"
        // gives "a" and " b".
        String prefixes = properties.getProperty("logmon.tenant." + i
                + ".prefixes");
        return prefixes.split(",");
    }

}
