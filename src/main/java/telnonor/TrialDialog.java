/*
 * Builds a borderless, window-modal JavaFX dialog from TrialDialog.fxml, centres it on the primary
 * screen and lets the user move it by dragging anywhere on its root pane. The constructor loads
 * the FXML with the language bundle, passes the stage to the controller, and installs three mouse
 * handlers that share dragDelta and the two illegal-drag flags. Callers construct it with an owner
 * stage, then call showAndWait, which blocks until the dialog closes. If loading fails, the
 * exception is only logged and the stage is left without a scene.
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

public class TrialDialog
{

    private final Stage trialDlg;
    private final FXMLLoader fxmlLoader;
    private AnchorPane rootNode;
    // data members for mouse draggable dialog
    private final Delta dragDelta = new Delta();
    /**
     * Set on the first drag event after the window has crossed a left or right screen edge. While
     * set, the window stays put until the pointer returns far enough that the window would be
     * inside again; it then snaps to that edge and the flag clears.
     */
    boolean illegalXDrag = false;
    boolean illegalYDrag = false;

    // data members for centering the dialog
    private final double DIALOG_WIDTH = 661.0;
    private final double DIALOG_HEIGHT = 508.0;


    public TrialDialog( Stage owner )
    {

        trialDlg = new Stage( StageStyle.TRANSPARENT );

        trialDlg.initModality( Modality.WINDOW_MODAL );

        trialDlg.initOwner( owner );
        // Centring uses the fixed size constants, not the loaded scene's size. For a 1920-wide
        // visual area, X = (1920 - 661) / 2 = 629.5.
        trialDlg.setX( (getScreenWidth() - DIALOG_WIDTH) / 2 );
        trialDlg.setY( (getScreenHeight() - DIALOG_HEIGHT) / 2 );

        URL location = getClass()
                .getResource( "TrialDialog.fxml" );

        fxmlLoader = new FXMLLoader();
        fxmlLoader.setLocation( location );

        fxmlLoader.setResources( TelnoNor
                .getLanguageBundle() );

        fxmlLoader.setBuilderFactory( new JavaFXBuilderFactory() );

        try
        {
            // The controller exists only after load, so getController must come after this call.
            rootNode = fxmlLoader.load( location.openStream() );

            final TrialDialogController controller = (TrialDialogController) fxmlLoader
                    .getController();
            controller.setStage( trialDlg );


            final Scene scene = new Scene( rootNode,
                    Color.TRANSPARENT );

            // Must run after load, because it attaches the handlers to rootNode, which is null
            // until then.
            makeDraggable();

            trialDlg.setScene( scene );

        }
        catch( IOException e )
        {
            CustomLogger.Exception( e, "severe" );

        }

    }

    public void showAndWait()
    {
        trialDlg.showAndWait();
    }

    private void makeDraggable()
    {
        rootNode.setOnMouseDragged( ON_MOUSE_DRAGGED );
        rootNode.setOnMousePressed( ON_MOUSE_PRESSED );
        rootNode.setOnMouseReleased( ON_MOUSE_RELEASED );


    }

    private final EventHandler<MouseEvent> ON_MOUSE_PRESSED = new EventHandler<MouseEvent>()
    {
        @Override
        public void handle( final MouseEvent mouseEvent )
        {
            // Stores the offset from the pointer to the window's corner, so the window follows the
            // pointer without jumping. For a window at X 100 and a press at screen X 250, delta is
            // -150; dragging to 400 puts the window at X 250.
            dragDelta.x = trialDlg.getX() - mouseEvent.getScreenX();
            dragDelta.y = trialDlg.getY() - mouseEvent.getScreenY();
            rootNode.setCursor( Cursor.MOVE );

        }
    };

    private EventHandler<MouseEvent> ON_MOUSE_DRAGGED
            = new EventHandler<MouseEvent>()
    {

        @Override
        public void handle( final MouseEvent me )
        {
            // Each axis is checked separately, so a window pinned at one edge can still slide
            // along the other axis.
            if( trialDlg.getX() < 0 )
            {
                me.setDragDetect( false );
                // correction means we have to loose then regain mouse control

                if( !illegalXDrag )
                    illegalXDrag = true;
                else
                {
                    // With delta -150, the pointer must come back past screen X 150 before the
                    // window snaps to X 0.
                    if( me.getScreenX() + dragDelta.x > 0 )
                    {
                        trialDlg.setX( 0 );
                        illegalXDrag = false;

                    }

                }
            }
            else if( trialDlg.getX() + trialDlg.getWidth() > getScreenWidth() )
            {
                me.setDragDetect( false );

                if( !illegalXDrag )
                    illegalXDrag = true;
                else
                {
                    // The right edge is tested with the window's width added, and the window snaps
                    // so that its right side meets the edge of the visual area.
                    if( me.getScreenX() + trialDlg.getWidth() + dragDelta.x
                            < getScreenWidth() )
                    {
                        trialDlg.setX( getScreenWidth() - trialDlg.getWidth() );
                        illegalXDrag = false;

                    }

                }
            }
            else
            {
                trialDlg.setX( me.getScreenX() + dragDelta.x );

            }
            if( trialDlg.getY() < 0 )
            {
                me.setDragDetect( false );

                if( !illegalYDrag )
                    illegalYDrag = true;
                else
                {
                    if( me.getScreenY() + dragDelta.y > 0 )
                    {
                        trialDlg.setY( 0 );
                        illegalYDrag = false;

                    }

                }
            }
            else if( trialDlg.getY() + trialDlg.getHeight() > getScreenHeight() )
            {
                me.setDragDetect( false );

                if( !illegalYDrag )
                    illegalYDrag = true;
                else
                {
                    if( me.getScreenY() + trialDlg.getHeight() + dragDelta.y
                            < getScreenHeight() )
                    {
                        trialDlg.setY( getScreenHeight() - trialDlg.getHeight() );
                        illegalYDrag = false;

                    }

                }
            }
            else
                trialDlg.setY( me.getScreenY() + dragDelta.y );

        }

    };

    private final EventHandler<MouseEvent> ON_MOUSE_RELEASED
            = new EventHandler<MouseEvent>()
    {
        @Override
        public void handle( final MouseEvent mouseEvent )
        {
            // The drag offset is not cleared here, because the next press recomputes it.
            rootNode.setCursor( Cursor.DEFAULT );

        }
    };

    private class Delta
    {

        double x, y;
    }

    private double getScreenWidth()
    {
        // Visual bounds leave out areas such as task bars. Only the primary screen is used, so the
        // limits match its size even when the dialog is on another monitor.
        return Screen.getPrimary().getVisualBounds().getWidth();
    }

    private double getScreenHeight()
    {
        return Screen.getPrimary().getVisualBounds().getHeight();
    }


}
