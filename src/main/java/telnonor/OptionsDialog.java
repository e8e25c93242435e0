/*
 * Builds a borderless, window-modal options dialog from an FXML layout, hands the given
 * ProgramSettings to the loaded controller, and lets the user drag the window by its root pane
 * within the primary screen's visual bounds. The constructor centres the stage, loads the layout
 * with the language bundle and prepares the controller before the scene is set. Callers then call
 * showAndWait and, once it returns, read isConfirmed and getProgramSettings, which both ask the
 * same controller. The three mouse handlers share dragDelta and the two illegal-drag flags across
 * one drag gesture.
 */
package telnonor;

import telnonor.model.ProgramSettings;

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

public class OptionsDialog implements TelnoNorConstants {
    private final Stage optionsDlg;
    private final FXMLLoader fl;
    private AnchorPane rootNode;
    /**
     * Offset from the pointer to the stage's top-left corner, recorded on press and added to each
     * drag position so the window keeps the point where it was grabbed.
     */
    private final Delta dragDelta = new Delta();
    /**
     * Set on the first drag event seen while the stage is past the left or right edge; while set,
     * the stage is held in place until the pointer would bring it back inside.
     */
    boolean illegalXDrag = false;
    boolean illegalYDrag = false;

    /**
     * Fixed size used only to centre the stage in the constructor.
     */
    private final double DIALOG_WIDTH = 654;
    private final double DIALOG_HEIGHT = 362;

    public OptionsDialog(Stage owner, ProgramSettings ps) {
        optionsDlg = new Stage(StageStyle.TRANSPARENT);
        optionsDlg.initModality(Modality.WINDOW_MODAL);
        optionsDlg.initOwner(owner);
        // Centres on the primary screen's visual bounds; for example, a width of 1920 gives (1920
        // - 654) / 2 = 633.
        optionsDlg.setX((getScreenWidth() - DIALOG_WIDTH) / 2);
        optionsDlg.setY((getScreenHeight() - DIALOG_HEIGHT) / 2);

        URL location = getClass().getResource("OptionsDialog.fxml");
        fl = new FXMLLoader();
        fl.setLocation(location);
        fl.setResources(TelnoNor.getLanguageBundle());
        fl.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            // Loading creates the controller declared by the FXML, so getController here and in
            // the accessors below depends on this call succeeding.
            rootNode = (AnchorPane) fl.load(location.openStream());
            OptionsDialogController odc = (OptionsDialogController) fl.getController();
            // pass the dialog Stage object to controller
            odc.setStage(optionsDlg);
            // pass ProgramSettings object to controller
            odc.setProgramSettings(ps);
            // personalize controls before display
            odc.initDefaultControlState();
            Scene scene = new Scene(rootNode, Color.TRANSPARENT);
            // Handlers go on the root pane, because a transparent stage has no title bar to drag
            // by.
            makeDraggable();
            optionsDlg.setScene(scene);
        } catch (IOException e) {
            // On failure the error is logged and the stage is left without a scene.
            CustomLogger.Exception(e, "severe");
        }
    }

    public void showAndWait() {
        optionsDlg.showAndWait();
    }

    // returns true if a modification was committed into program settings
    public final boolean isConfirmed() {
        // Reads from this dialog's own loader, so the answer reflects what the user did during the
        // last showAndWait.
        OptionsDialogController odc = (OptionsDialogController) fl.getController();
        return odc.getIsConfirmed();
    }

    // returns new program settings
    public final ProgramSettings getProgramSettings() {
        OptionsDialogController odc = (OptionsDialogController) fl.getController();
        return odc.getProgramSettings();
    }

    private void makeDraggable() {
        rootNode.setOnMouseDragged(ON_MOUSE_DRAGGED);
        rootNode.setOnMousePressed(ON_MOUSE_PRESSED);
        rootNode.setOnMouseReleased(ON_MOUSE_RELEASED);
    }

    private final EventHandler<MouseEvent> ON_MOUSE_PRESSED = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            // For example, a stage at x 633 pressed at screen x 700 gives a delta of -67; dragging
            // the pointer to 800 then places the stage at 733.
            dragDelta.x = optionsDlg.getX() - mouseEvent.getScreenX();
            dragDelta.y = optionsDlg.getY() - mouseEvent.getScreenY();
            rootNode.setCursor(Cursor.MOVE);
        }
    };

    // check if drag is legal before moving to screen
    // ignore illegal moves too close to the edge (NB: screen width)!
    private EventHandler<MouseEvent> ON_MOUSE_DRAGGED = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent me) {
            // Tests the stage's current position, so a move that crosses an edge is applied first
            // and only caught on the next drag event.
            if (optionsDlg.getX() < 0) {
                // Keeps this event from starting drag detection while the stage is out of bounds.
                me.setDragDetect(false);
                // The first out-of-bounds event only arms the flag, and the stage stays where it
                // is.
                if (!illegalXDrag) {
                    illegalXDrag = true;
                } else if (me.getScreenX() + dragDelta.x > 0) {
                    optionsDlg.setX(0);
                    illegalXDrag = false;
                }
            } else if (optionsDlg.getX() + optionsDlg.getWidth() > getScreenWidth()) {
                me.setDragDetect(false);
                if (!illegalXDrag) {
                    illegalXDrag = true;
                } else if (me.getScreenX() + optionsDlg.getWidth() + dragDelta.x < getScreenWidth()) {
                    optionsDlg.setX(getScreenWidth() - optionsDlg.getWidth());
                    illegalXDrag = false;
                }
            } else {
                optionsDlg.setX(me.getScreenX() + dragDelta.x);
            }
            // The vertical axis follows the same pattern with illegalYDrag, independent of what
            // happened horizontally.
            if (optionsDlg.getY() < 0) {
                me.setDragDetect(false);
                if (!illegalYDrag) {
                    illegalYDrag = true;
                } else if (me.getScreenY() + dragDelta.y > 0) {
                    optionsDlg.setY(0);
                    illegalYDrag = false;
                }
            } else if (optionsDlg.getY() + optionsDlg.getHeight() > getScreenHeight()) {
                me.setDragDetect(false);
                if (!illegalYDrag) {
                    illegalYDrag = true;
                } else if (me.getScreenY() + optionsDlg.getHeight() + dragDelta.y < getScreenHeight()) {
                    optionsDlg.setY(getScreenHeight() - optionsDlg.getHeight());
                    illegalYDrag = false;
                }
            } else {
                optionsDlg.setY(me.getScreenY() + dragDelta.y);
            }
        }
    };

    private final EventHandler<MouseEvent> ON_MOUSE_RELEASED = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            // Restores the cursor that the press handler set to MOVE.
            rootNode.setCursor(Cursor.DEFAULT);
        }
    };

    /**
     * Re-read on every call, so a change in the primary screen's bounds is picked up during a
     * drag.
     */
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
