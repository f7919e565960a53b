/*
 * Starts the JavaFX application. main reads an optional first argument that picks the interface
 * language or turns on sampler mode, then launches. start loads the main FXML with the matching
 * resource bundle and makes that locale the default, so bundles loaded later without an explicit
 * locale, such as the about dialog's, match it. It then applies the stylesheet, title and icon and
 * shows the window; any failure is printed and no window appears.
 */
package de.zaltevik.sscd.activation.gui;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    /**
     * Static because main sets it before launch creates the Application instance; "sampler" leaves
     * the en_US default unchanged.
     */
    private static String localeOverride = "en_US";
    private Stage primaryStage;
    private static Logger logger = Logger.getLogger("Main");

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        try {
            URL fxmlURL = getClass().getResource("/de/zaltevik/sscd/activation/gui/eGovToolGUIScene.fxml");
            logger.log(Level.FINE, "loading " + localeOverride + " locale bundle");
            // The tag's parts become language, script and country: sr_Latn_ME gives sr-Latn-ME.
            Locale overridden = Locale.forLanguageTag(localeOverride.replace('_', '-'));
            ResourceBundle bundle = ResourceBundle.getBundle("bundles/SSCD", overridden);
            logger.log(Level.FINE,Locale.getDefault().toString());
            // Must happen before the main scene loads, since Controller later reads the default
            // locale for the about dialog.
            Locale.setDefault(overridden);
            logger.log(Level.FINE,Locale.getDefault().toString());
            logger.log(Level.FINE,bundle.getLocale().toString());
            logger.log(Level.FINE,overridden.toString());

            logger.log(Level.FINE,"Starting " + bundle.getString("gidsadmin.gui.title"));
            logger.log(Level.FINE,bundle.toString());
            FXMLLoader loader = new FXMLLoader(fxmlURL, bundle);
            // Loading creates the FXML's controller and calls its initialize with this bundle.
            Parent root = loader.load();
            loader.<AbstractController>getController().setMain(this);

            String css = this.getClass().getResource("/de/zaltevik/sscd/activation/gui/application.css").toExternalForm();
            root.getStylesheets().add(css);

            primaryStage.setTitle(bundle.getString("gidsadmin.gui.title"));
            primaryStage.setResizable(false);
            primaryStage.setScene(new Scene(root));
            Image icon = new Image("/de/zaltevik/sscd/activation/gui/chip.png");
            primaryStage.getIcons().add(icon);

            primaryStage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        logger.log(Level.FINE,"v1.1");
        // Only the first argument is examined, and an unknown value falls back to en_US.
        if (args.length > 0) {
            String locale = args[0];
            switch (locale) {
                case "en":
                    localeOverride = "en_US";
                    break;
                case "de":
                    localeOverride = "de_DE";
                    break;
                case "mne":
                    localeOverride = "sr_Latn_ME";
                    break;
                case "sampler":
                    ConfigStore.setSamplerMode(true);
                    break;
                default:
                    logger.log(Level.FINE, "Unkonwn language parameter. Falling back to en_US");
                    localeOverride = "en_US";
                    break;
            }
        }

        // launch creates a Main instance and calls start on the FX thread.
        launch(args);
    }

    /**
     * Read by the about dialog so it can be owned by the main window.
     */
    public Stage getPrimaryStage() {
        return this.primaryStage;
    }
}
