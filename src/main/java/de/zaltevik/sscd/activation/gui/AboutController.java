/*
 * Backs the about dialog: Controller builds it, hands it to the FXML loader, and calls setStage
 * before showing, so the window gets its icon and the close button can close that same stage.
 */
package de.zaltevik.sscd.activation.gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class AboutController extends AbstractController implements Initializable {

    @FXML
    private Button closeButton;

    private Stage stage = null;

    public void setStage(Stage stage) {
        this.stage = stage;

        Image icon = new Image("/de/zaltevik/sscd/activation/gui/chip.png");
        this.stage.getIcons().add(icon);

    }

    /**
     * Does nothing if setStage was never called.
     */
    private void closeStage(){
        if (stage != null) {
            stage.close();
        }
    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void closeButtonAction() {
        closeStage();
    }
}
