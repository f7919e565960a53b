package de.zaltevik.sscd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** Card files for the simulated reader, and runs of the program in a JVM of its own. */
public final class TestCards {

    public static final String V2 = "type=v2\npin=123456\npuk=654321\ncan=123456\n";
    public static final String V2_CLI = "type=v2\npin=12345\npuk=67890\ncan=123456\n";
    public static final String V1 = "type=v1\npin=123456\npuk=654321\nserial=0102030405060708\n";

    private TestCards() {
    }

    public static void write(Path card, String content) throws IOException {
        Files.write(card, content.getBytes(StandardCharsets.UTF_8));
    }

    public static Properties read(Path card) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(card)) {
            properties.load(in);
        }
        return properties;
    }

    /** Runs mainClass with the test class path and the card file; returns what it printed. */
    public static String run(Path card, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dcardsim.file=" + card, mainClass));
        command.addAll(Arrays.asList(args));
        File log = File.createTempFile("run", ".log");
        log.deleteOnExit();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
}
