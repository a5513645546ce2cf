package com.miroro.platform.logmonimpl.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesHelper {
    private String propertiesFilePath;
    private Properties properties = new Properties();

    public PropertiesHelper(String propertiesFilePath) {
        this.propertiesFilePath = propertiesFilePath;
        loadProperties();
    }

    private Properties loadProperties() {
        try (InputStream in = TenantsConfigParse.class.getResourceAsStream(propertiesFilePath)) {
            // The path is resolved through TenantsConfigParse's class, so a leading "/" means the
            // classpath root. An IOException only prints, leaving the properties empty.
            properties.load(in);
        } catch (IOException e) {
            System.out.println("Loading failure");
        }
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Method to returns a String representation of the artifact version of your class. The implementation picks
     * the last hex digit of the major, minor and patch values on the assumption that the version number conforms
     * to semantic versioning.
     * Given the specification version 2.6.32-225.el5, this will return "260".
     */
    public static String getArtifactVersionNumberString(Class clz) {
        String artifactVersion = clz.getPackage().getSpecificationVersion();
        StringBuilder hexString = new StringBuilder();
        if (null == artifactVersion) {
            return "UNK";
        }
        try {
            // Splits on dots and hyphens: "2.6.32-225.el5" gives 2, 6, 32, 225 and el5, and only
            // the first three are used.
            String[] split = artifactVersion.split("[.-]");
            for (int i = 0; i < 3; i++) {
                String hex = Integer.toHexString(Integer.parseInt(split[i]));
                // Keeps the last hex digit of each part: 32 is 0x20, so "0", giving "260".
                hexString.append(hex.substring(hex.length() - 1));
            }
            return hexString.toString().toUpperCase();
        } catch (Throwable t) {
            return "UNK";
        }
    }


}
