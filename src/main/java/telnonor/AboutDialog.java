package telnonor;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * This class contains the modal "about" dialog. This class uses an
 * {@link AboutDialogController}.
 */
public class AboutDialog {

    private final Stage aboutDlg;
    private final FXMLLoader fl;
    private AnchorPane rootNode;
    private final Delta dragDelta = new Delta();
    boolean illegalXDrag = false, illegalYDrag = false;
    private final double DIALOG_WIDTH = 695;
    private final double DIALOG_HEIGHT = 463;

    public AboutDialog(Stage owner) {
        aboutDlg = new Stage(StageStyle.TRANSPARENT);
        aboutDlg.initModality(Modality.WINDOW_MODAL);
        aboutDlg.initOwner(owner);

        // Center the dialog on the screen.
        aboutDlg.setX((getScreenWidth() - DIALOG_WIDTH) / 2.0);
        aboutDlg.setY((getScreenHeight() - DIALOG_HEIGHT) / 2.0);

        URL location = getClass().getResource("AboutDialog.fxml");
        fl = new FXMLLoader();
        fl.setLocation(location);
        fl.setResources(TelnoNor.getLanguageBundle());
        fl.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            rootNode = (AnchorPane) fl.load(location.openStream());

            AboutDialogController adc = (AboutDialogController) fl.getController();
            adc.setStage(aboutDlg);

           // Make transparent scene's background.
            Scene scene = new Scene(rootNode, Color.TRANSPARENT);

            // Allow the dialog to be dragged around anywhere.
            makeDraggable();

            aboutDlg.setScene(scene);

        } catch (IOException e) {
            CustomLogger.Exception(e, "severe");
        }
    }

    public void showAndWait() {
        aboutDlg.showAndWait();
    }

    /**
     * Helper class used during dragging (computes relative X, Y).
     *
     */
    private class Delta {

        double x, y;
    }

    /**
     * Makes the dialog draggable around the screen.
     */
    private void makeDraggable() {

        rootNode.setOnMouseDragged(ON_MOUSE_DRAGGED);
        rootNode.setOnMousePressed(ON_MOUSE_PRESSED);
        rootNode.setOnMouseReleased(ON_MOUSE_RELEASED);
    }

    /**
     * Sets the mouse cursor to a "move" type (to let the user know that the
     * dialog can be moved), and records the position at the moment of "mouse
     * pressed". The dialog can be moved with a click on any area of the
     * FXML rectangle.
     */
    private final EventHandler<MouseEvent> ON_MOUSE_PRESSED = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent mouseEvent) {
            dragDelta.x = aboutDlg.getX() - mouseEvent.getScreenX();
            dragDelta.y = aboutDlg.getY() - mouseEvent.getScreenY();

            rootNode.setCursor(Cursor.MOVE);
        }
    };

    /**
     * Moves (or drags) the dialog around (must keep in mind the fact that a
     * mouse-pressed event has happened priorly).
     */
    private EventHandler<MouseEvent> ON_MOUSE_DRAGGED = new EventHandler<MouseEvent>() {

        // if the dialog is outside the screen, at least 2 drags (1 additional)
        // outside will be required to trigger re-anchor inside the screen.
        @Override
        public void handle(MouseEvent me) {
            if (aboutDlg.getX() < 0) {
                me.setDragDetect(false);
                if (!illegalXDrag) {
                    illegalXDrag = true;  // we know we're out on X axis (1 additional drag)
                } else {
                    if ((me.getScreenX() + dragDelta.x) > 0) {
                        aboutDlg.setX(0);
                        illegalXDrag = false;  // re-anchor, we can continue checking events
                    }
                }
            } else if ((aboutDlg.getX() + aboutDlg.getWidth()) > getScreenWidth()) {
                me.setDragDetect(false);
                if (!illegalXDrag) {
                    illegalXDrag = true;
                } else {
                    if (((me.getScreenX() + aboutDlg.getWidth()) + dragDelta.x) < getScreenWidth()) {
                        aboutDlg.setX(getScreenWidth() - aboutDlg.getWidth());
                        illegalXDrag = false;
                    }
                }
            } else {
                aboutDlg.setX(me.getScreenX() + dragDelta.x);
            }

            if (aboutDlg.getY() < 0) {
                me.setDragDetect(false);
                if (!illegalYDrag) {
                    illegalYDrag = true;
                } else {
                    if ((me.getScreenY() + dragDelta.y) > 0) {
                        aboutDlg.setY(0);
                        illegalYDrag = false;
                    }
                }
            } else if ((aboutDlg.getY() + aboutDlg.getHeight()) > getScreenHeight()) {
                me.setDragDetect(false);
                if (!illegalYDrag) {
                    illegalYDrag = true;
                } else {
                    if (((me.getScreenY() + aboutDlg.getHeight()) + dragDelta.y) < getScreenHeight()) {
                        aboutDlg.setY(getScreenHeight() - aboutDlg.getHeight());
                        illegalYDrag = false;
                    }
                }
            } else {
                aboutDlg.setY(me.getScreenY() + dragDelta.y);
            }
        }
    };

    /**
     * Upon "mouse released", sets the cursor back to default.
     */
    private final EventHandler<MouseEvent> ON_MOUSE_RELEASED = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent mouseEvent) {
            rootNode.setCursor(Cursor.DEFAULT);
        }
    };

    /**
     * Gets the screen width.
     *
     * @return current screen width.
     */
    private double getScreenWidth() {
        return Screen.getPrimary().getVisualBounds().getWidth();
    }

    /**
     * Gets the screen height.
     *
     * @return current screen height.
     */
    private double getScreenHeight() {
        return Screen.getPrimary().getVisualBounds().getHeight();
    }
}
