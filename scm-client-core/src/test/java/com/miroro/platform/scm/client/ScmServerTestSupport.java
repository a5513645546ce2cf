package com.miroro.platform.scm.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.ConfigServer;

/**
 * Starts the configuration-server stand-in on a data folder of its own and points the client at it.
 */
final class ScmServerTestSupport {

    static final File data = temporaryFolder("scm-data");
    static final File root = temporaryFolder("scm-root");
    static ConfigServer server;

    private ScmServerTestSupport() {
    }

    private static File temporaryFolder(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in on the data written so far; files changed later are reported as changes. */
    static void start(String appName) throws IOException {
        server = new ConfigServer(0, data);
        System.setProperty("com.miroro.platform.config.runOnEnv", "dev");
        System.setProperty("com.miroro.platform.config.appName", appName);
        System.setProperty("com.miroro.platform.config.appVersion", "1.0");
        System.setProperty("com.miroro.platform.config.runOnCloud", "c1");
        System.setProperty("com.miroro.platform.config.runOnNode", "node1");
        System.setProperty("scm.server.url", "http://127.0.0.1:" + server.getPort());
        System.setProperty("scm.root.dir", root.getPath());
    }

    /** Writes a file of the data folder (or of another folder given as the first part). */
    static File write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static File write(String path, String text) throws IOException {
        return write(data, path, text);
    }
}
