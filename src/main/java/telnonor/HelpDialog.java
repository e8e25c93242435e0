/*
 * Builds a modal, transparent help window centred on the primary screen and loads its layout from
 * HelpDialog.fxml with the program's language bundle. It then hands the window to the controller
 * that the FXML creates, so the Close button can close it. A caller builds it with an owner
 * window, then calls showAndWait, which blocks until the window closes.
 */
package telnonor;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * This class contains the modal "help" dialog. This class uses a
 * {@link HelpDialogController}.
 */
public class HelpDialog {
    private final Stage helpDlg;
    private final FXMLLoader fl;
    private AnchorPane rootNode;

    private final double DIALOG_WIDTH = 640;
    private final double DIALOG_HEIGHT = 480;

    public HelpDialog(Stage owner) {
        helpDlg = new Stage(StageStyle.TRANSPARENT);
        helpDlg.initModality(Modality.WINDOW_MODAL);
        helpDlg.initOwner(owner);
        // Centring uses the primary screen's visual bounds; for bounds of 1920 by 1040, X is (1920
        // - 640) / 2 = 640 and Y is (1040 - 480) / 2 = 280.
        helpDlg.setX((getScreenWidth() - DIALOG_WIDTH) / 2);
        helpDlg.setY((getScreenHeight() - DIALOG_HEIGHT) / 2);

        URL location = getClass().getResource("HelpDialog.fxml");
        fl = new FXMLLoader();
        fl.setLocation(location);
        fl.setResources(TelnoNor.getLanguageBundle());
        fl.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            // If loading fails, the exception is logged at severe level and the stage is left
            // without a scene.
            rootNode = (AnchorPane) fl.load(location.openStream());
            HelpDialogController hdc = (HelpDialogController) fl.getController();
            // pass the dialog Stage object to controller
            hdc.setStage(helpDlg);
            // The transparent fill goes with the TRANSPARENT stage style, so only the root node's
            // own pixels are drawn.
            Scene scene = new Scene(rootNode, Color.TRANSPARENT);
            helpDlg.setScene(scene);
        } catch (IOException e) {
            CustomLogger.Exception(e, "severe");
        }
    }

    public void showAndWait() {
        helpDlg.showAndWait();
    }

    private double getScreenWidth() {
        return Screen.getPrimary().getVisualBounds().getWidth();
    }

    private double getScreenHeight() {
        return Screen.getPrimary().getVisualBounds().getHeight();
    }
}
