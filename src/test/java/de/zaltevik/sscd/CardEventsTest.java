/*
 * Runs Tool with a listener over the simulated reader and watches the codes it reports. First the
 * card is present at start-up, then the card file is deleted and rewritten, and finally three
 * wrong activations exhaust the transport counter. Events arrive from other threads, so they are
 * kept in a CopyOnWriteArrayList and waited for with await.
 */
package de.zaltevik.sscd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tool with a listener, as the window uses it, while cards come and go. */
class CardEventsTest {

    @TempDir
    static Path dir;

    /**
     * Each entry is "code:sw" as the listener received them, with null when no status word came.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    void removedAndInsertedCardsReachTheListenerAndWrongPinsCountDown() throws Exception {
        Path card = dir.resolve("card.properties");
        // The reader locates the card file through this property, so it is set and the file
        // written before the Tool is created.
        System.setProperty("cardsim.file", card.toString());
        TestCards.write(card, TestCards.V2);
        Tool tool = new Tool((code, message, sw) -> events.add(code + ":" + sw), false);
        // Matched as exact strings, sw included. One start-up code carries an empty sw rather than
        // null.
        assertTrue(events.containsAll(List.of("1000700:null", "1000013:null", "10000021:", "1000014:null")), events.toString());

        events.clear();
        Files.delete(card);
        // The test expects 1000002 after the file disappears and 1000013 once it is written back.
        await("1000002:null");
        TestCards.write(card, TestCards.V2);
        await("1000013:null");
        assertTrue(events.contains("1000700:null"), events.toString());

        events.clear();
        // The simulated card counts the transport secret down from 3. The three wrong tries give
        // 63C2, then 63C1, then 6983 as the count reaches 0, and each status must appear in a
        // 1000008 event.
        for (String sw : List.of("63c2", "63c1", "6983")) {
            assertThrows(SscdException.class, () -> tool.activate("654321", "123450", "123456", false));
            assertTrue(events.contains("1000008:" + sw), events.toString());
        }
        assertEquals("0", TestCards.read(card).getProperty("tries.transport"));
    }

    private void await(String event) throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, about 5 seconds. The final assertion then
        // shows all events seen.
        for (int i = 0; i < 50 && !events.contains(event); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.contains(event), events.toString());
    }
}
