/*
 * Provides card contents for the simulated reader and three ways to use them. startWithCard starts
 * OpenCard in this JVM and waits for the insertion event, reinsert swaps the card by deleting and
 * rewriting the file, and run starts a main class in a child JVM pointed at the file.
 * SimulatedCard loads this properties file and writes counters, secrets and flags back to it, so
 * tests call read after an action to check its effect.
 */
package de.zaltevik.sscd;

import de.zaltevik.customers.mne.mw.activation.util.MBSystemAccess;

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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.util.SystemAccess;

/** Card files for the simulated reader, and runs of the program in a JVM of its own. */
public final class TestCards {

    /**
     * Same can as V2_CLI but a 6-digit pin and puk.
     */
    public static final String V2 = "type=v2\npin=123456\npuk=654321\ncan=123456\n";
    public static final String V2_CLI = "type=v2\npin=12345\npuk=67890\ncan=123456\n";
    /**
     * The v1 card returns this 8-byte serial from file D003 and from GET DATA 7FFF. It also checks
     * the serial during mutual authentication.
     */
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

    /**
     * Starts OpenCard on the middleware settings with this card file in the simulated reader and
     * gives the card of the insertion event, as a library caller gets it.
     */
    public static SmartCard startWithCard(Path card, String content) throws Exception {
        // Both the property and the file are in place before SmartCard.start, so the card is
        // already present when the reader comes up.
        System.setProperty("cardsim.file", card.toString());
        write(card, content);
        SystemAccess.setSystemAccess(new MBSystemAccess());
        SmartCard.start();
        CompletableFuture<CardTerminalEvent> inserted = new CompletableFuture<>();
        // createEventsForPresentCards reports the card already in the reader to this listener, so
        // the future completes even though the insertion happened before the listener existed.
        // inserted.get() waits with no time limit.
        EventGenerator.getGenerator().createEventsForPresentCards(new CTListener() {
            public void cardInserted(CardTerminalEvent event) {
                inserted.complete(event);
            }

            public void cardRemoved(CardTerminalEvent event) {
            }
        });
        return SmartCard.getSmartCard(inserted.get(), new CardRequest(1, null, null));
    }

    /** Pulls the card from the started reader, inserts one with this content and gives it. */
    public static SmartCard reinsert(Path card, String content) throws Exception {
        CompletableFuture<CardTerminalEvent> removed = new CompletableFuture<>();
        CompletableFuture<CardTerminalEvent> inserted = new CompletableFuture<>();
        CTListener listener = new CTListener() {
            public void cardInserted(CardTerminalEvent event) {
                // An insertion reported before the removal is ignored, so only the card written
                // after the deletion completes the future.
                if (removed.isDone()) {
                    inserted.complete(event);
                }
            }

            public void cardRemoved(CardTerminalEvent event) {
                removed.complete(event);
            }
        };
        EventGenerator.getGenerator().addCTListener(listener);
        Files.delete(card);
        // The new content is written only after the removal has been seen, with at most 10 s of
        // waiting, so the reader observes a removal and then a separate insertion.
        removed.get(10, TimeUnit.SECONDS);
        write(card, content);
        CardTerminalEvent event = inserted.get(10, TimeUnit.SECONDS);
        // The listener is removed again so later card events elsewhere do not reach these futures.
        EventGenerator.getGenerator().removeCTListener(listener);
        return SmartCard.getSmartCard(event, new CardRequest(1, null, null));
    }

    /** Runs mainClass with the test class path and the card file; returns what it printed. */
    public static String run(Path card, String mainClass, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, and gets the card file through the
        // same cardsim.file property that startWithCard sets.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dcardsim.file=" + card, mainClass));
        command.addAll(Arrays.asList(args));
        File log = File.createTempFile("run", ".log");
        log.deleteOnExit();
        // Standard error is merged into the log file, so stack traces end up in the returned text,
        // where CommandLineTest looks for "Exception".
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 60 s is killed and the test fails.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }
}
