/*
 * Base of the window's controllers; Main.start hands itself to the controller it loaded, so
 * dialogs can be owned by the main window.
 */
package de.zaltevik.sscd.activation.gui;

public abstract class AbstractController {

    protected Main main;

    public void setMain(Main main) {
        this.main = main;
    }
}
