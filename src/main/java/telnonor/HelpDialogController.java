/*
 * Closes the help window from its Close button; setStage must run first, as HelpDialog does,
 * because the stage starts null.
 */
package telnonor;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.stage.Stage;

public class HelpDialogController {

    private Stage helpDlg = null;

    public final void setStage(Stage s) {
        helpDlg = s;
    }

    // event handler for the Close button
    @FXML
    private void CLOSE_HANDLER(ActionEvent ae) {
        helpDlg.close();
    }
}
