/*
 * Shows a borderless, window-modal registration dialog loaded from FXML and centred on the primary
 * screen. Its controller receives the dialog stage and, after showAndWait returns, is asked
 * whether the application is registered. The mouse handlers let the user move the window by its
 * root pane and keep it inside the screen's visual bounds, sharing one drag offset and two edge
 * flags across a gesture.
 */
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

public class RegisterDialog implements TelnoNorConstants {
    private final Stage registerDlg;
    private final FXMLLoader fl;
    private AnchorPane rootNode;
    /**
     * Holds the stage position minus the pointer position at press time; each drag adds it back to
     * the pointer's screen coordinates.
     */
    private final Delta dragDelta = new Delta();
    /**
     * While true, the stage has already crossed a horizontal edge and further horizontal drags are
     * ignored until the pointer would return it inside.
     */
    boolean illegalXDrag = false;
    boolean illegalYDrag = false;

    private final double DIALOG_WIDTH = 736;
    private final double DIALOG_HEIGHT = 292;

    public RegisterDialog(Stage owner) {
        registerDlg = new Stage(StageStyle.TRANSPARENT);
        registerDlg.initModality(Modality.WINDOW_MODAL);
        registerDlg.initOwner(owner);
        // Uses the fixed dialog size for centring; for example, a visual height of 1040 gives
        // (1040 - 292) / 2 = 374.
        registerDlg.setX((getScreenWidth() - DIALOG_WIDTH) / 2);
        registerDlg.setY((getScreenHeight() - DIALOG_HEIGHT) / 2);

        URL location = getClass().getResource("RegisterDialog.fxml");
        fl = new FXMLLoader();
        fl.setLocation(location);
        fl.setResources(TelnoNor.getLanguageBundle());
        fl.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            // The controller used by setStage and isRegistered is created by this load.
            rootNode = (AnchorPane) fl.load(location.openStream());
            RegisterDialogController rdc = (RegisterDialogController) fl.getController();
            // pass the dialog Stage object to controller
            rdc.setStage(registerDlg);
            Scene scene = new Scene(rootNode, Color.TRANSPARENT);
            // Handlers are attached to the root pane because a transparent stage has no window
            // decorations to drag.
            makeDraggable();
            registerDlg.setScene(scene);
        } catch (IOException e) {
            // If loading fails, only a log entry is written and no scene is attached.
            CustomLogger.Exception(e, "severe");
        }
    }

    public void showAndWait() {
        registerDlg.showAndWait();
    }

    // returns true if this application is registered
    public final boolean isRegistered() {
        // Queries the controller kept by this dialog's loader, so it should be read after
        // showAndWait has returned.
        RegisterDialogController odc = (RegisterDialogController) fl.getController();
        return odc.getIsRegistered();
    }

    private void makeDraggable() {
        rootNode.setOnMouseDragged(ON_MOUSE_DRAGGED);
        rootNode.setOnMousePressed(ON_MOUSE_PRESSED);
        rootNode.setOnMouseReleased(ON_MOUSE_RELEASED);
    }

    private final EventHandler<MouseEvent> ON_MOUSE_PRESSED = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            // Offsets are negative or zero when the press is inside the window, since the pointer
            // lies right of and below the stage's corner.
            dragDelta.x = registerDlg.getX() - mouseEvent.getScreenX();
            dragDelta.y = registerDlg.getY() - mouseEvent.getScreenY();
            rootNode.setCursor(Cursor.MOVE);
        }
    };

    // check if drag is legal before moving to screen
    // ignore illegal moves too close to the edge (NB: screen width)!
    private EventHandler<MouseEvent> ON_MOUSE_DRAGGED = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent me) {
            // The bound check uses the position left by the previous event, so one step past the
            // edge can be taken before it is caught.
            if (registerDlg.getX() < 0) {
                // Suppresses drag detection for this event while the window is outside the screen.
                me.setDragDetect(false);
                // The first event after crossing only marks the flag; the window does not move.
                if (!illegalXDrag) {
                    illegalXDrag = true;
                } else if (me.getScreenX() + dragDelta.x > 0) {
                    registerDlg.setX(0);
                    illegalXDrag = false;
                }
            } else if (registerDlg.getX() + registerDlg.getWidth() > getScreenWidth()) {
                me.setDragDetect(false);
                if (!illegalXDrag) {
                    illegalXDrag = true;
                } else if (me.getScreenX() + registerDlg.getWidth() + dragDelta.x < getScreenWidth()) {
                    registerDlg.setX(getScreenWidth() - registerDlg.getWidth());
                    illegalXDrag = false;
                }
            } else {
                registerDlg.setX(me.getScreenX() + dragDelta.x);
            }
            // Vertical movement repeats the horizontal rules with illegalYDrag against the top
            // edge and the screen height.
            if (registerDlg.getY() < 0) {
                me.setDragDetect(false);
                if (!illegalYDrag) {
                    illegalYDrag = true;
                } else if (me.getScreenY() + dragDelta.y > 0) {
                    registerDlg.setY(0);
                    illegalYDrag = false;
                }
            } else if (registerDlg.getY() + registerDlg.getHeight() > getScreenHeight()) {
                me.setDragDetect(false);
                if (!illegalYDrag) {
                    illegalYDrag = true;
                } else if (me.getScreenY() + registerDlg.getHeight() + dragDelta.y < getScreenHeight()) {
                    registerDlg.setY(getScreenHeight() - registerDlg.getHeight());
                    illegalYDrag = false;
                }
            } else {
                registerDlg.setY(me.getScreenY() + dragDelta.y);
            }
        }
    };

    private final EventHandler<MouseEvent> ON_MOUSE_RELEASED = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            // Ends the drag gesture visually by undoing the MOVE cursor set on press.
            rootNode.setCursor(Cursor.DEFAULT);
        }
    };

    private double getScreenWidth() {
        return Screen.getPrimary().getVisualBounds().getWidth();
    }

    private double getScreenHeight() {
        return Screen.getPrimary().getVisualBounds().getHeight();
    }

    // inner helper class
    private class Delta {
        double x, y;
    }
}
