/*
 * Locates compiled class files on a class loader's search path. One method gathers every URL at
 * which a class's `.class` resource appears. The other two find the location this utility class
 * was loaded from, then test whether a given class URL contains that location. A null loader means
 * the system class loader throughout.
 */
package com.miroro.platform.logmonimpl.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class ClassPathUtils {

    public static Set<URL> findAllClassDefinitions(ClassLoader cl, String fqClassName) throws IOException {
        String resourceName = fqClassName.replace(".", "/") + ".class";
        Set<URL> pathSet = new HashSet<URL>();
        Enumeration<URL> classPaths;
        if (cl == null) {
            classPaths = ClassLoader.getSystemResources(resourceName);
        } else {
            classPaths = cl.getResources(resourceName);
        }
        while (classPaths.hasMoreElements()) {
            URL path = classPaths.nextElement();
            pathSet.add(path);
        }
        return pathSet;
    }

    public static boolean isFromPlatformLoggingClient(ClassLoader cl, URL classURL) {
        String loggingClientPathPrefix = getPlatformLoggingClientPathPrefix(cl);
        return classURL.toExternalForm().contains(loggingClientPathPrefix);
    }

    public static String getPlatformLoggingClientPathPrefix(ClassLoader cl) {
        String myPath = ClassPathUtils.class.getName().replace(".", "/") + ".class";
        URL myURL;
        if (cl == null) {
            myURL = ClassLoader.getSystemResource(myPath);
        } else {
            myURL = cl.getResource(myPath);
        }
        String fullPath = myURL.toExternalForm();
        // Strips the class resource path off the full URL, so
        // "jar:file:/a.jar!/com/.../ClassPathUtils.class" yields "jar:file:/a.jar!/".
        return fullPath.substring(0, fullPath.indexOf(myPath));
    }
}
