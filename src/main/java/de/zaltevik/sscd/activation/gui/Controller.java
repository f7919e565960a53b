/*
 * Drives the main window: initialize disables the inputs and creates a Tool with this controller
 * as its event listener, and Tool then reports card progress as numeric codes through
 * eventOccured. Those codes switch the inputs on or off, record the card version and append
 * localized messages to the log area. activateSscd checks the entered lengths and passes PUK, PIN,
 * CAN and the sampler flag to Tool.activate, whose outcome comes back as further events.
 * cardVersion decides whether a CAN is required and shown, and clearOnNext lets one log message be
 * wiped by the next.
 */
package de.zaltevik.sscd.activation.gui;

import de.zaltevik.customers.mne.mw.activation.sscd.ifc.SscdException;
import de.zaltevik.customers.mne.mw.activation.sscd2.ifc.SscdCVException;
import de.zaltevik.sscd.Tool;
import de.zaltevik.sscd.ToolEventConstants;
import de.zaltevik.sscd.ToolEventListener;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import opencard.core.terminal.CardTerminalException;

public class Controller extends AbstractController implements Initializable, ToolEventListener {

    Tool activationTool = null;
    /**
     * Stays 0 until a version event sets 1 or 2; only 2 makes the CAN field required and visible.
     */
    private int cardVersion = 0;
    private boolean hasSSCD;
    private Tooltip pinTooltip;
    private Tooltip pukTooltip;

    Logger logger = Logger.getLogger("Controller");

    @FXML
    private MenuItem closeButton;

    @FXML
    private Label GIDScardStatusLabel;

    @FXML
    private Button activationButton;

    @FXML
    private PasswordField pinPwField, pukPwField;

    @FXML
    private TextField canField;

    @FXML
    private TextArea logarea;

    @FXML
    private Label pinLabel;

    @FXML
    private Label pukLabel;

    @FXML
    private Label canLabel;

    @FXML
    private AnchorPane anchorPane;

    ResourceBundle bundle;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits, high nibble first, so {0x0A, (byte) 0xFF}
     * gives "0AFF" and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask turns negative bytes into 0..255; without it, -1 shifted by >>> 4 would
            // give an index far outside the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    @FXML
    private void closeButtonAction() {
        Platform.exit();
    }

    /**
     * Opens the about dialog modally and blocks until it closes; the controller is supplied here
     * instead of being created by the loader.
     */
    @FXML
    private void aboutButtonAction() {
        Locale locale = Locale.getDefault();
        // The default locale was replaced by Main.start before the main scene loaded, so this
        // dialog uses the same language as the main window.
        ResourceBundle bundle = ResourceBundle.getBundle("bundles/SSCD", locale);
        URL fxmlURL = getClass().getResource("/de/zaltevik/sscd/activation/gui/about.fxml");
        FXMLLoader loader = new FXMLLoader(fxmlURL, bundle);
        AboutController aboutController = new AboutController();
        loader.setController(aboutController);
        Parent root;
        try {
            root = loader.load();
            Scene scene = new Scene(root);
            Stage popupStage = new Stage();

            aboutController.setStage(popupStage);

            // Without an owner, WINDOW_MODAL has no window to block, so the main window stays
            // usable.
            if (main != null) {
                popupStage.initOwner(main.getPrimaryStage());
            }
            popupStage.setResizable(false);
            popupStage.initModality(Modality.WINDOW_MODAL);
            popupStage.setScene(scene);
            popupStage.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Kept for every later message lookup; it is the bundle Main passed to the FXML loader.
        bundle = rb;
        // Inputs stay disabled until Tool reports a usable card through eventOccured.
        disableUI(true);

        activationTool = new Tool(this, false);
    }

    /**
     * The log is changed on the FX thread; a not-found message passes true, so the next message
     * clears the log first.
     */
    private void showCardStatus(final boolean cardAvailable) {
        Platform.runLater(new Runnable() {
                              @Override public void run() {
                                  if (cardAvailable) {
                                      appendToLogView(bundle.getString("sscd.gui.card.found"));
                                  } else {
                                      appendToLogView(bundle.getString("sscd.gui.card.notfound"), true);
                                  }
                              }
                          }
        );
    }

    /**
     * Shows the typed PIN in an auto-hiding tooltip at the field's lower-right corner; screen
     * position is the scene point plus the scene's offset in the window plus the window's
     * position.
     */
    @FXML
    private void showPin() {
        pinTooltip = new Tooltip();
        pinTooltip.setAutoHide(true);
        pinTooltip.setMinWidth(50);

        Stage stage = (Stage) anchorPane.getScene().getWindow();
        Point2D p = pinPwField.localToScene(pinPwField.getBoundsInLocal().getMaxX(), pinPwField.getBoundsInLocal().getMaxY());
        pinTooltip.setText(pinPwField.getText());
        pinTooltip.show(pinPwField, p.getX() + stage.getScene().getX() + stage.getX(), p.getY() + stage.getScene().getY() + stage.getY());
    }

    @FXML
    private void showPuk() {
        pukTooltip = new Tooltip();
        pukTooltip.setAutoHide(true);
        pukTooltip.setMinWidth(50);

        Stage stage = (Stage) anchorPane.getScene().getWindow();
        Point2D p = pukPwField.localToScene(pukPwField.getBoundsInLocal().getMaxX(), pukPwField.getBoundsInLocal().getMaxY());
        pukTooltip.setText(pukPwField.getText());
        pukTooltip.show(pukPwField, p.getX() + stage.getScene().getX() + stage.getX(), p.getY() + stage.getScene().getY() + stage.getY());
    }


    /**
     * Each length rule is checked separately, so every wrong field is reported in one click.
     * Example: PUK "123456", PIN "12345", cardVersion 1 gives only the PIN message and no
     * activation, while the CAN is ignored unless cardVersion is 2.
     */
    @FXML
    private void activateSscd() {
        try {
            final String puk = pukPwField.getText();
            final String pin = pinPwField.getText();
            final String can = canField.getText();


            boolean checksOk = true;
            if (puk.length() != 6) {
                checksOk = false;
                appendToLogView(bundle.getString("sscd.gui.verification.puk.wronglength"));
            }

            if (pin.length() != 6) {
                checksOk = false;
                appendToLogView(bundle.getString("sscd.gui.verification.pin.wronglength"));
            }

            if (cardVersion == 2 && can.length() != 6) {
                checksOk = false;
                appendToLogView(bundle.getString("sscd.gui.verification.can.wronglength"));
            }

            if (checksOk) {
                // Returns before activation ends; progress and failures arrive later through
                // eventOccured.
                activationTool.activate(puk, pin, can, ConfigStore.isSamplerMode());
            }
        } catch (CardTerminalException cte) {
            appendToLogView(bundle.getString("sscd.gui.activationfailed"));
        } catch (SscdException | SscdCVException sscde) {
            appendToLogView(bundle.getString("sscd.gui.activationfailed"));
        }
    }

    private void clearFields() {

        Platform.runLater(new Runnable() {
                              @Override public void run() {
                                  logarea.setText("");
                              }
                          }
        );
    }

    /**
     * Set by the most recent append; when true, the following append empties the log before adding
     * its text.
     */
    private boolean clearOnNext = false;

    private void appendToLogView(String input) {
        appendToLogView(input, false);
    }

    /**
     * Example: the not-found message sets the flag, so a later found message first wipes the log
     * and then resets the flag to false.
     */
    private void appendToLogView(final String input, boolean clearOnNext) {
        if (this.clearOnNext) {
            logarea.setText("");
        }
        this.clearOnNext = clearOnNext;
        logarea.appendText(System.lineSeparator() + input);
    }

    /**
     * PIN and PUK are always emptied, even when enabling. The CAN part runs only when disabling or
     * for version 2 cards, so enabling a version 1 card leaves the CAN hidden from the earlier
     * disable.
     */
    private void disableUI(final boolean status) {
        activationButton.setDisable(status);
        pinPwField.setDisable(status);
        pinPwField.setText("");
        pukPwField.setDisable(status);
        pukPwField.setText("");
        if (cardVersion == 2 || status) {
            canField.setDisable(status);
            canLabel.setVisible(!status);
            canField.setText("");
            canField.setVisible(!status);
        }
    }

    /**
     * Most codes disable the inputs and log a localized message; only SSCD_AVAILABLE,
     * SSCD_STATUS_DEACTIVATED and SSCD_WITH_PACE enable them. The version codes only record
     * cardVersion, and unlisted codes are logged and otherwise ignored.
     */
    @Override
    public void eventOccured(final int eventCode, final String message, String sw) {
        logger.log(Level.FINE, message + ":  " + eventCode);
        switch (eventCode) {
            case ToolEventConstants.SSCD_AVAILABLE:
                hasSSCD = true;
                disableUI(false);
                break;
            case ToolEventConstants.SSCD_REMOVED:
                hasSSCD = false;
                disableUI(true);
                showCardStatus(false);
                break;
            case ToolEventConstants.SSCD_PROCESS_START:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.status.activationstarted"));
                break;
            case ToolEventConstants.SSCD_PROCESS_FINISHED:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.activationfinished"));
                break;
            case ToolEventConstants.SSCD_PUK_VERIFICATION_FAILED:
                hasSSCD = true;
                disableUI(true);
                // The status word adds the retries or blocked text, or nothing, after the message.
                appendToLogView(bundle.getString("sscd.gui.verification.puk.failed") + " " + swToPinPukState(sw));
                break;
            case ToolEventConstants.SSCD_PIN_VERIFICATION_FAILED:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.verification.pin.failed") + " " + swToPinPukState(sw));
                break;
            case ToolEventConstants.SSCD_CAN_VERIFICATION_FAILED:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.verification.can.failed"));
                break;
            case ToolEventConstants.SSCD_PINPUK_VERIFICATION_FAILED:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.verification.pinpuk.failed") + " " + swToPinPukState(sw));
                break;
            case ToolEventConstants.SSCD_STATUS_ACTIVATED:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.card.alreadyactive"));
                break;
            case ToolEventConstants.SSCD_STATUS_DEACTIVATED:
                hasSSCD = true;
                disableUI(false);
                appendToLogView(bundle.getString("sscd.gui.card.deactivated"));
                break;
            case ToolEventConstants.SSCD_WITH_PACE:
                hasSSCD = true;
                disableUI(false);
                showCardStatus(hasSSCD);
                break;
            case ToolEventConstants.SMARTCARD_INSERTED:
                hasSSCD = true;
                disableUI(true);
                appendToLogView(bundle.getString("sscd.gui.card.found"));
                break;
            case ToolEventConstants.SSCD_CARD_V1:
                cardVersion = 1;
                break;
            case ToolEventConstants.SSCD_CARD_V2:
                cardVersion = 2;
                // The CAN is shown only while the inputs are enabled, judged by the PUK field;
                // otherwise a later disableUI(false) shows it, because cardVersion is now 2.
                if (!pukPwField.isDisabled()) {
                    canField.setDisable(false);
                    canField.setVisible(true);
                    canLabel.setVisible(true);
                }
                break;
            default:
                //do nothing
        }
    }

    /**
     * Only a four-character word is read: "63C2" gives the retries text followed by its fourth
     * character, "2"; "6983" gives the blocked text; anything else gives "".
     */
    private String swToPinPukState(final String sw) {
        String state = "";
        if (sw.length() != 4) return state;
        if (sw.startsWith("63")) {
            state = bundle.getString("sscd.gui.pinpuk.retriesleft") + " " + sw.charAt(3);
        }

        if (sw.startsWith("6983")) {
            state = bundle.getString("sscd.gui.pinpuk.blocked");
        }

        return state;
    }
}
