/*
 * Controls the trial dialog, where a link opens a purchase page in the system browser, one button
 * closes the dialog and another runs registration. setStage must be called before either button is
 * used, because both handlers close that stage.
 */
package telnonor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

public class TrialDialogController implements Initializable
{

    @FXML
    private Hyperlink hlTrial5;
    /**
     * Stays null until setStage is called, and both button handlers call close on it.
     */
    private Stage trialDlg = null;

    public final void setStage( Stage stage )
    {
        trialDlg = stage;

    }

    @Override
    public void initialize( URL url, ResourceBundle rb )
    {
        initBuyHotlink();

    }

    @FXML
    private void CLOSE_HANDLER( ActionEvent event ) {

        trialDlg.close();

    }

    @FXML
    private void REGISTER_HANDLER( ActionEvent event ) {

        // Runs registration modally over this dialog. The trial dialog closes only when
        // registration reports success and stays open otherwise.
        RegisterDialog dlg = new RegisterDialog( trialDlg );
        dlg.showAndWait();
        if ((dlg.isRegistered()))
            trialDlg.close();

    }

    private void initBuyHotlink()
    {

        hlTrial5.setOnAction( new EventHandler<ActionEvent>()
        {
            @Override
            public void handle( ActionEvent event )
            {
                // Clearing the visited flag keeps the link looking the same after each click.
                hlTrial5.setVisited( false );

                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                // Both desktop support and the BROWSE action are required, so when either is
                // missing the click does nothing.
                if( Desktop.isDesktopSupported() && desktop
                        .isSupported( Desktop.Action.BROWSE ) )
                {
                    try
                    {
                        // The address is read from the current language bundle under key msg5b. A
                        // malformed address or a failed browser launch is logged as severe and
                        // otherwise ignored.
                        URI uri = new URI( TelnoNor.getLanguageBundle()
                                .getString( "msg5b" ) );
                        desktop.browse( uri );
                    }
                    catch( URISyntaxException | IOException e )
                    {
                        CustomLogger.Exception( e, "severe" );

                    }
                }
            }
        } );

    }

}
