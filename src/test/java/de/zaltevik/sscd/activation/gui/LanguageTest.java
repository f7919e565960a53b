/*
 * Starts GuiStarter in a child JVM once for each argument list and reads back the title, sampler
 * mode and default locale of the first window shown. The Probe main class runs GuiStarter.main on
 * its own thread while a daemon watcher prints those values and closes the program through the
 * first item of the first menu, which lets the child JVM end before run's 60 s limit. The card
 * file named here is never written, so no card is present.
 */
package de.zaltevik.sscd.activation.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.sscd.TestCards;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GuiStarter with each argument, in a JVM of its own: the window's title and locale, then File, Close. */
class LanguageTest {

    @TempDir
    Path dir;

    @Test
    void eachArgumentShowsItsLanguageAndCloseEndsTheProgram() throws Exception {
        // Both no argument and an unrecognised fr are expected to give English with en-US.
        assertShows("Signature Card Activation sampler=false en-US");
        assertShows("Signature Card Activation sampler=false en-US", "fr");
        assertShows("Aktivierung der Signaturkarte sampler=false de-DE", "de");
        assertShows("Aktivacija kartice za potpis sampler=false sr-Latn-ME", "mne");
        // sampler switches sampler mode on and keeps English.
        assertShows("Signature Card Activation sampler=true en-US", "sampler");
    }

    private void assertShows(String expected, String... args) throws Exception {
        String out = TestCards.run(dir.resolve("no-card.properties"), Probe.class.getName(), args);
        assertTrue(out.contains("WINDOW " + expected + "\n"), out);
    }

    /** Starts the program, prints the shown window's title and chooses File, Close. */
    public static final class Probe {
        public static void main(String[] args) {
            // Polls every 200 ms. Platform.runLater throws IllegalStateException until the JavaFX
            // toolkit is running, so the watcher simply tries again.
            Thread watcher = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(200);
                        CompletableFuture<Stage> shown = new CompletableFuture<>();
                        try {
                            // The window list is read on the FX thread, and the first showing
                            // window, or null, is handed back through the future.
                            Platform.runLater(() -> shown.complete((Stage) Window.getWindows().stream()
                                    .filter(Window::isShowing).findFirst().orElse(null)));
                        } catch (IllegalStateException notStartedYet) {
                            continue;
                        }
                        Stage stage = shown.get();
                        // null means no window is showing yet, so the loop goes round again.
                        if (stage != null) {
                            System.out.println("WINDOW " + stage.getTitle() + " sampler=" + ConfigStore.isSamplerMode() + " "
                                    + Locale.getDefault().toLanguageTag());
                            // Fires the first item of the first menu on the FX thread. The test
                            // expects this to end the program so that run sees the child exit.
                            Platform.runLater(() -> ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().get(0)
                                    .getItems().get(0).fire());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // As a daemon, the watcher never keeps the JVM alive on its own.
            watcher.setDaemon(true);
            watcher.start();
            GuiStarter.main(args);
        }
    }
}
