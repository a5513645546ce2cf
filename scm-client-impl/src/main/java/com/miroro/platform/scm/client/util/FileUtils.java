/*
 * Static helpers for the client's local file storage: detecting Windows from the os.name property,
 * composing data directory paths, recursive delete, loading properties files, and checking or
 * creating directories. OS_NAME is read once when the class loads, so later changes to the system
 * property are not seen. Windows detection is a substring check for "win" in the lowercased OS
 * name.
 */
package com.miroro.platform.scm.client.util;

import com.miroro.platform.scm.client.exception.ClientRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * General file utilities
 */
public final class FileUtils {

    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    private static final String DEFAULT_WINDOWS_DRIVE = "c:";

    private FileUtils() {
    }

    public static boolean isOnWindows() {
        return OS_NAME.contains(ClientConstants.WIN);
    }

    /**
     * rootDir must be non-null. On Windows, rootDir "/data" with storeDir "cache" gives
     * "c:/data/cache", and rootDir "/data/cache" also gives "c:/data/cache" with no second suffix.
     * A null storeDir returns rootDir alone, with the drive prefix when it applies.
     */
    public static String getLocalDataPath(String rootDir, String storeDir) {
        StringBuilder sb = new StringBuilder();
        if (isOnWindows() && rootDir.startsWith("/")) {
            sb.append(DEFAULT_WINDOWS_DRIVE);
        }
        sb.append(rootDir);
        // rootDir that already ends with storeDir is used as it is
        if (storeDir != null && !rootDir.endsWith(storeDir)) {
            sb.append("/");
            sb.append(storeDir);
        }
        return sb.toString();
    }

    /**
     * Children are deleted depth first, so a directory is emptied before its own delete. The
     * result reports only whether the top-level file was removed: false if it did not exist, and
     * also false if any child could not be deleted and the directory stayed non-empty.
     */
    public static boolean delete(File file) {
        boolean deleted = false;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    delete(files[i]);
                }
            }
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * A null path returns empty Properties. A missing or unreadable file throws
     * ClientRuntimeException wrapping the IOException, since FileNotFoundException is an
     * IOException. The stream is closed in finally either way.
     */
    public static Properties readProperties(String path) {
        Properties props = new Properties();
        InputStream is = null;
        try {
            if (path != null) {
                File file = new File(path);
                is = new FileInputStream(file);
                props.load(is);
            }
        } catch (IOException e) {
            throw new ClientRuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return props;
    }

    public static boolean exists(String path) {
        boolean exists = false;
        if (path != null) {
            File file = new File(path);
            exists = file.exists();
        }
        return exists;
    }

    public static boolean ensureDirExists(String path) {
        return ensureDirExists(new File(path));
    }

    /**
     * Returns true only if the path ends up as a directory, so an existing regular file at that
     * path gives false.
     */
    public static boolean ensureDirExists(File path) {
        if (path.exists()) {
            return path.isDirectory();
        } else {
            return (path.mkdirs() && path.isDirectory());
        }
    }

    public static boolean canReadWrite(File path) {
        return path.canRead() && path.canWrite();
    }

    public static String normalizeFilePath(String path) {
        return path.replace('\\', '/');
    }
}
