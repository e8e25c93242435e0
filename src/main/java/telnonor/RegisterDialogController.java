/*
 * Handles the registration form: Register trims the five fields, refuses empty ones, checks the
 * key with LicenseChecker and writes the license file, and only then sets the flag and closes the
 * window. Any failure leaves the window open with a localized message in lbMessage. Cancel clears
 * the flag and closes. setStage must be called before either button fires, and the flag can be
 * read through getIsRegistered once the window closes.
 */
package telnonor;

import telnonor.model.License;
import telnonor.model.LicenseFile;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class RegisterDialogController implements TelnoNorConstants {
    @FXML
    private TextField tfHolder;
    @FXML
    private TextField tfEmail;
    @FXML
    private TextField tfKey1;
    @FXML
    private TextField tfKey2;
    @FXML
    private TextField tfKey3;
    @FXML
    private Label lbMessage;

    private Stage registerDlg = null;
    private boolean isRegistered = false; // has a valid license been written

    public final void setStage(Stage s) {
        registerDlg = s;
    }

    public final boolean getIsRegistered() {
        return isRegistered;
    }

    // event handlers for Register and Cancel buttons
    @FXML
    private void REGISTER_HANDLER(ActionEvent ae) {
        String holder = tfHolder.getText().trim();
        String email = tfEmail.getText().trim();
        String key1 = tfKey1.getText().trim();
        String key2 = tfKey2.getText().trim();
        String key3 = tfKey3.getText().trim();

        // All five fields are required, and a field holding only spaces counts as empty because of
        // the trims above.
        if (holder.isEmpty() || email.isEmpty() || key1.isEmpty() || key2.isEmpty() || key3.isEmpty()) {
            lbMessage.setText(TelnoNor.getLanguageBundle().getString("register.empty"));
            return;
        }

        LicenseChecker lc = new LicenseChecker(holder, email, key1, key2, key3);
        // A refused key logs a warning, shows a message and writes no file.
        if (!lc.isOK()) {
            CustomLogger.Warning("Registration refused: invalid license key");
            lbMessage.setText(TelnoNor.getLanguageBundle().getString("register.invalid"));
            return;
        }

        // the data folder watcher re-checks the license once the file is written
        if (!new LicenseFile().write(new License(holder, email, key1, key2, key3))) {
            // A failed write has already been logged by LicenseFile, so this only tells the user;
            // the window stays open and the flag stays false.
            lbMessage.setText(TelnoNor.getLanguageBundle().getString("register.failed"));
            return;
        }
        CustomLogger.Info("Registration accepted");
        isRegistered = true;
        registerDlg.close();
    }

    @FXML
    private void CANCEL_HANDLER(ActionEvent ae) {
        isRegistered = false;
        registerDlg.close();
    }
}
