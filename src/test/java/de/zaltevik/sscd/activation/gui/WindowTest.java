/*
 * Builds the main window in the test JVM with Main.start against a simulated v2 card and drives it
 * through its controls. The log must show the card state, an activation with an empty PIN must be
 * refused, and a complete one must mark the card file activated. The first item of the second menu
 * must then open a window-modal dialog owned by the main stage, and its close button must remove
 * it. Every scene access goes through onFx, which runs on the JavaFX thread and waits for the
 * result.
 */
package de.zaltevik.sscd.activation.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.sscd.TestCards;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window as Main.start builds it, with a v2 card in the simulated reader. */
class WindowTest {

    @TempDir
    static Path dir;

    private Scene scene;

    @Test
    void activatesV2CardAndShowsTheAboutDialog() throws Exception {
        Path card = dir.resolve("card.properties");
        System.setProperty("cardsim.file", card.toString());
        TestCards.write(card, TestCards.V2);
        // Platform.startup may be called only once in a JVM, and this single test makes that call.
        Platform.startup(() -> { });
        Main main = new Main();
        // Stage construction and Main.start run on the FX thread, where JavaFX requires a Stage to
        // be created.
        scene = onFx(() -> {
            main.start(new Stage());
            return main.getPrimaryStage().getScene();
        });
        // log() drops blank lines, so the two messages are expected next to each other with one \n
        // between them.
        assertTrue(log().contains("Card found.\nThe card is not yet activated."), log());
        // For the v2 card the CAN field must be visible.
        assertTrue(onFx(() -> scene.lookup("#canField").isVisible()));

        // With an empty PIN the log must end with the PIN message, and no PUK message may appear
        // for the valid puk 654321.
        enter("654321", "", "123456");
        assertTrue(log().endsWith("The PIN must have 6 characters."), log());
        assertFalse(log().contains("The PUK must"), log());

        // The simulated v2 card writes activated=true only once both the PKI and the SIG DF are
        // active.
        enter("654321", "123456", "123456");
        assertTrue(log().endsWith("Activation finished."), log());
        assertEquals("true", TestCards.read(card).getProperty("activated"));

        CompletableFuture<List<Object>> dialog = new CompletableFuture<>();
        onFx(() -> {
            // This runnable is queued before the menu item fires, so it runs only after the dialog
            // is showing, whether that dialog was shown directly or inside a nested event loop. If
            // no second window exists, orElseThrow fails inside runLater, dialog never completes,
            // and the get below times out after 5 s.
            Platform.runLater(() -> {
                Stage about = (Stage) Window.getWindows().stream().filter(w -> w != main.getPrimaryStage())
                        .findFirst().orElseThrow();
                dialog.complete(List.of(about.getOwner(), about.getModality(), about.isShowing()));
                ((Button) about.getScene().lookup("#closeButton")).fire();
            });
            ((MenuBar) scene.lookup(".menu-bar")).getMenus().get(1).getItems().get(0).fire();
            return null;
        });
        assertEquals(List.of(main.getPrimaryStage(), Modality.WINDOW_MODAL, true), dialog.get(5, TimeUnit.SECONDS));
        // After the close button, only the main stage is left.
        assertEquals(1, (int) onFx(() -> Window.getWindows().size()));
    }

    /**
     * All three fields are filled and the button pressed in one FX task, so the button sees all
     * three values.
     */
    private void enter(String puk, String pin, String can) throws Exception {
        onFx(() -> {
            ((TextInputControl) scene.lookup("#pukPwField")).setText(puk);
            ((TextInputControl) scene.lookup("#pinPwField")).setText(pin);
            ((TextInputControl) scene.lookup("#canField")).setText(can);
            ((Button) scene.lookup("#activationButton")).fire();
            return null;
        });
    }

    private String log() throws Exception {
        return onFx(() -> ((TextArea) scene.lookup("#logarea")).getText().lines().filter(l -> !l.isEmpty())
                .collect(Collectors.joining("\n")));
    }

    /**
     * Runs action on the FX thread and returns its result. An exception from the action is
     * rethrown by get wrapped in ExecutionException, and the wait is capped at 30 s.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
