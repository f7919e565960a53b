/*
 * Delegates startup to Main.main, passing the arguments unchanged.
 */
package de.zaltevik.sscd.activation.gui;

public class GuiStarter {
  public static void main(String[] args) {
    Main.main(args);
  }
}
