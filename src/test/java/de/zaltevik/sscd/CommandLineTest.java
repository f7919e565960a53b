/*
 * Runs the command line as users do, in a child JVM through TestCards.run. The card file sits in a
 * temporary folder that is new for each test, and the test checks the printed messages and the
 * activated flag that the simulated card writes back. Argument errors are checked in this JVM
 * instead, by capturing System.out around Tool.main.
 */
package de.zaltevik.sscd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line as users run it: java de.zaltevik.sscd.Tool with a card in the simulated reader. */
class CommandLineTest {

    private static final String TOOL = "de.zaltevik.sscd.Tool";

    /**
     * An instance field, so JUnit gives each test method its own folder and card file.
     */
    @TempDir
    Path dir;

    @Test
    void activatesV2CardWithUserPinPukAndCan() throws Exception {
        Path card = dir.resolve("card.properties");
        // V2_CLI holds pin 12345 and puk 67890, the values passed below, and can 123456.
        TestCards.write(card, TestCards.V2_CLI);

        String out = TestCards.run(card, TOOL, "12345", "67890", "123456");

        // Without a listener, each code is printed as "No listener registered! (code/message)".
        // The last one must be the finished activation.
        assertTrue(out.trim().endsWith("No listener registered! (1000004/Activation finished.)"), out);
        assertFalse(out.contains("Exception"), out);
        assertEquals("true", TestCards.read(card).getProperty("activated"));
        // A second run on the card, which is now activated, must report 1000010.
        assertTrue(TestCards.run(card, TOOL, "12345", "67890", "123456")
                .contains("(1000010/SSCD already activated.)"));
    }

    @Test
    void activatesV1CardWithPukAndUserPin() throws Exception {
        Path card = dir.resolve("card.properties");
        TestCards.write(card, TestCards.V1);

        // V1 takes PUK then UserPin: puk 654321 and pin 123456 of TestCards.V1.
        String out = TestCards.run(card, TOOL, "654321", "123456");

        assertTrue(out.trim().endsWith("No listener registered! (1000004/Activation finished.)"), out);
        assertEquals("true", TestCards.read(card).getProperty("activated"));
    }

    @Test
    void wrongCanEndsInCanVerificationFailed() throws Exception {
        Path card = dir.resolve("card.properties");
        TestCards.write(card, TestCards.V2_CLI);

        // 654321 is not the card's can 123456, so activation stops at the CAN check.
        String out = TestCards.run(card, TOOL, "12345", "67890", "654321");

        assertTrue(out.contains("(1000007/CAN Verification failed.)"), out);
        // The simulated card writes activated only when a file is activated, so an untouched card
        // falls back to the default false here.
        assertEquals("false", TestCards.read(card).getProperty("activated", "false"));
    }

    @Test
    void wrongArgumentsPrintUsageOrLengthMessage() {
        // The same two usage lines come for no arguments and for four.
        String usage = "Use this tool the following way: java -jar tool.jar PUK UserPin\n"
                + "Use this tool the following way: java -jar tool.jar UserPin PUK CAN\n";
        assertEquals(usage, main());
        assertEquals(usage, main("1", "2", "3", "4"));
        // With two arguments the first is the PUK, and the 5-digit 12345 is refused.
        assertEquals("PUK too short/long.\n", main("12345", "123456"));
        // The 6-digit PUK passes, and then the 21-digit UserPin is refused.
        assertEquals("UserPin too short/long.\n", main("123456", "123456789012345678901"));
        // With three arguments the test expects a single combined message for UserPin 12345 and
        // PUK 678901.
        assertEquals("UserPin+PUK too short/long.\n", main("12345", "678901", "123456"));
    }

    private static String main(String... args) {
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Tool.main(args);
        } finally {
            System.setOut(original);
        }
        // Platform line ends become \n so the expected strings match on any platform.
        return out.toString().replace(System.lineSeparator(), "\n");
    }
}
