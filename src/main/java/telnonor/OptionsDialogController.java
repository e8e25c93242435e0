/*
 * A JavaFX controller for an options dialog that edits one shared ProgramSettings object in place:
 * language, currency, and the data-file encryption mode and key. The listeners registered by
 * initialize write each control change straight into the settings. initDefaultControlState then
 * selects controls from those settings, which fires the same listeners. setProgramSettings must
 * come before initDefaultControlState or any user input, and setStage before OK or Cancel. Neither
 * handler rolls back values the listeners have already written; they only record isConfirmed and
 * close the stage.
 */
package telnonor;

import telnonor.model.ProgramSettings;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import org.apache.commons.lang3.RandomStringUtils;

public class OptionsDialogController implements Initializable, TelnoNorConstants {
    @FXML
    private ComboBox cbLanguage;
    @FXML
    private ComboBox cbCurrency;
    @FXML
    private ToggleGroup tgDataFileEncryption;
    @FXML
    private RadioButton rbDefaultEncryptionKey;
    @FXML
    private RadioButton rbCustomEncryptionKey;
    @FXML
    private RadioButton rbNoFileEncryption;
    @FXML
    private Button btKeygen;
    @FXML
    private TextField tfKey;

    /**
     * The window closed by both OK_HANDLER and CANCEL_HANDLER; it stays null until setStage is
     * called.
     */
    private Stage optionsDlg = null;
    /**
     * The settings object the listeners change directly; it stays null until setProgramSettings is
     * called.
     */
    private ProgramSettings programSettings = null;
    private boolean isConfirmed = false; // has the user committed changes into the settings

    public OptionsDialogController() {
        super();
    }

    public final void setStage(Stage s) {
        optionsDlg = s;
    }

    public final void setProgramSettings(ProgramSettings ps) {
        programSettings = ps;
    }

    public final ProgramSettings getProgramSettings() {
        return programSettings;
    }

    public final boolean getIsConfirmed() {
        return isConfirmed;
    }

    /**
     * FXMLLoader calls this during loading, before the caller can pass in settings, so it only
     * registers listeners; none of them read programSettings until a control value changes.
     */
    public void initialize(URL url, ResourceBundle rb) {
        // UI init...
        initDataFileEncryptionGroup();
    }

    // event handlers for OK and Cancel buttons
    public void OK_HANDLER(ActionEvent ae) {
        // special case: if custom encryption option is selected but no key is set then choose default encryption
        if (rbCustomEncryptionKey.isSelected() && tfKey.getText().isEmpty()) {
            // The text listener ignores empty text, so an older key may still be stored after the
            // field is emptied; clearing it here gives the same state as choosing the default-key
            // option.
            programSettings.setCustomKey(NO_CUSTOM_KEY);
            programSettings.setNoFileEncryption(false);
            CustomLogger.Info("Using default encryption because no custom key was generated in Options dialog");
        }
        isConfirmed = true;
        // Throws a NullPointerException if setStage was not called first.
        optionsDlg.close();
    }

    public void CANCEL_HANDLER(ActionEvent ae) {
        isConfirmed = false;
        optionsDlg.close();
    }

    // Ui handlers initializations are performed here
    private void initDataFileEncryptionGroup() {
        // Language choice
        cbLanguage.getItems().addAll((Object[]) TelnoNor.getSupportedLanguages());
        // Maps the localized label shown in the combo box back to a fixed internal name, comparing
        // it case-insensitively with the current bundle strings; a value that matches neither
        // label leaves the language setting unchanged.
        cbLanguage.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue changedValue, String oldValue, String newValue) {
                if (newValue.equalsIgnoreCase(TelnoNor.getLanguageBundle().getString("language.french"))) {
                    programSettings.setLanguage("French");
                } else if (newValue.equalsIgnoreCase(TelnoNor.getLanguageBundle().getString("language.english"))) {
                    programSettings.setLanguage("English");
                }
            }
        });

        // Currency choice
        cbCurrency.getItems().addAll((Object[]) TelnoNor.getSupportedCurrencies());
        // Same mapping as the language box, for four currency labels; any other value leaves the
        // currency setting unchanged.
        cbCurrency.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue changedValue, String oldValue, String newValue) {
                if (newValue.equalsIgnoreCase(TelnoNor.getLanguageBundle().getString("currency.default"))) {
                    programSettings.setCurrency("Default");
                } else if (newValue.equalsIgnoreCase(TelnoNor.getLanguageBundle().getString("currency.dollar"))) {
                    programSettings.setCurrency("Dollar");
                } else if (newValue.equalsIgnoreCase(TelnoNor.getLanguageBundle().getString("currency.euro"))) {
                    programSettings.setCurrency("Euro");
                } else if (newValue.equalsIgnoreCase(TelnoNor.getLanguageBundle().getString("currency.pound"))) {
                    programSettings.setCurrency("Pound");
                }
            }
        });

        // This is a Toggle Group that displays which encryption will be used
        tgDataFileEncryption.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue ov, Toggle oldValue, Toggle newValue) {
                // Default key: the key controls are disabled and emptied. Clearing the field fires
                // the text listener with an empty value, which it ignores, so the key must also be
                // reset explicitly below.
                if (newValue == rbDefaultEncryptionKey) {
                    btKeygen.setDisable(true);
                    tfKey.setDisable(true);
                    tfKey.clear();
                    tfKey.setTooltip(null);
                    // reset settings relevant to custom encryption key option
                    programSettings.setCustomKey(TelnoNorConstants.NO_CUSTOM_KEY);
                    programSettings.setNoFileEncryption(false);
                } else if (newValue == rbCustomEncryptionKey) {
                    btKeygen.setDisable(false);
                    tfKey.setDisable(false);
                    btKeygen.requestFocus();
                    // Shows a stored key again when this option is reselected; setText fires the
                    // text listener, which writes the same key back and keeps encryption enabled.
                    if (programSettings.hasCustomEncryptionKey()) {
                        tfKey.setText(programSettings.getCustomKey());
                        tfKey.setTooltip(new Tooltip(programSettings.getCustomKey()));
                    }
                } else { // do not use any encryption
                    // This branch runs for the no-encryption button and also when the selection
                    // becomes null, so a null selection also turns file encryption off.
                    btKeygen.setDisable(true);
                    tfKey.setDisable(true);
                    tfKey.clear();
                    tfKey.setTooltip(null);
                    // reset settings relevant to custom encryption key option
                    programSettings.setNoFileEncryption(true);
                    programSettings.setCustomKey(TelnoNorConstants.NO_CUSTOM_KEY);
                }
            }
        });

        // Custom encryption key textfield
        tfKey.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue changedValue, String oldValue, String newValue) {
                // Only a non-empty value is stored, and storing one also turns encryption back on;
                // emptying the field leaves the last key in the settings until OK_HANDLER handles
                // that case.
                if (newValue.length() > 0) {
                    tfKey.setTooltip(new Tooltip(tfKey.getText()));
                    // set the new custom key into program settings
                    programSettings.setCustomKey(newValue);
                    programSettings.setNoFileEncryption(false);
                }
            }
        });

        // automatically copy generated key to clipboard if key field gains focus
        tfKey.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue changedValue, Boolean oldValue, Boolean newValue) {
                // Copies only when focus is gained and the field has text; the comparison below
                // skips the write when the clipboard already holds the same string.
                if (newValue && !tfKey.getText().isEmpty()) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(tfKey.getText());
                    // copy generated custom key to clipboard
                    if (!content.getString().equals(Clipboard.getSystemClipboard().getString())) {
                        Clipboard.getSystemClipboard().setContent(content);
                    }
                }
            }
        });

        // handler for simplified key generation
        btKeygen.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // use apache RandomStringUtils to generate a 64 char long key
                tfKey.setText(RandomStringUtils.random(64, 0, 0, true, true, null, new SecureRandom()));
            }
        });
    }

    // personalize controls before display
    public void initDefaultControlState() {
        // select default language
        if (programSettings.getLanguage().equalsIgnoreCase("French")) {
            cbLanguage.getSelectionModel().select(TelnoNor.getLanguageBundle().getString("language.french"));
        } else if (programSettings.getLanguage().equalsIgnoreCase("English")) {
            cbLanguage.getSelectionModel().select(TelnoNor.getLanguageBundle().getString("language.english"));
        }
        // select default currency
        if (programSettings.getCurrency().equalsIgnoreCase("Default")) {
            cbCurrency.getSelectionModel().select(TelnoNor.getLanguageBundle().getString("currency.default"));
        } else if (programSettings.getCurrency().equalsIgnoreCase("Dollar")) {
            cbCurrency.getSelectionModel().select(TelnoNor.getLanguageBundle().getString("currency.dollar"));
        } else if (programSettings.getCurrency().equalsIgnoreCase("Euro")) {
            cbCurrency.getSelectionModel().select(TelnoNor.getLanguageBundle().getString("currency.euro"));
        } else if (programSettings.getCurrency().equalsIgnoreCase("Pound")) {
            cbCurrency.getSelectionModel().select(TelnoNor.getLanguageBundle().getString("currency.pound"));
        }
        // choose which file encryption to use
        if (programSettings.getNoFileEncryption()) {
            // The no-encryption flag is checked first, so a stored custom key is ignored while
            // that flag is true.
            tgDataFileEncryption.selectToggle(rbNoFileEncryption);
        } else if (programSettings.hasCustomEncryptionKey()) {
            tgDataFileEncryption.selectToggle(rbCustomEncryptionKey);
            // The toggle listener may already have filled the field from the same key; setting
            // identical text fires no change event.
            tfKey.setText(programSettings.getCustomKey());
        } else {
            tgDataFileEncryption.selectToggle(rbDefaultEncryptionKey);
        }
    }
} /* end class OptionsDialogController */
