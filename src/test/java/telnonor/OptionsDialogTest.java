/*
 * Opens the Options dialog four times on one running program, in order, and reads the saved
 * settings back with ConfigFile after each close. Cancel must leave the config file unchanged byte
 * for byte. OK must store language, currency and the encryption choice, and the record table must
 * then show values in the new currency. Later tests start from the French, Euro and custom key
 * settings left by earlier ones.
 */
package telnonor;

import telnonor.model.ConfigFile;
import telnonor.model.ProgramSettings;
import telnonor.model.Resource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnonor.ProgramRunner.*;

/** The Options dialog and the settings it keeps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsDialogTest implements TelnoNorConstants {

    @BeforeAll
    static void start() throws Exception {
        clearProgramFolder();
        writeSheet("2013-07.xml", new Resource(12.5, "Bread", new GregorianCalendar(2013, 6, 9)));
        startProgram();
    }

    @Test
    @Order(1)
    void cancelLeavesTheSettingsAsTheyWere() throws Exception {
        // The file's bytes are read before the dialog opens, so any write made on Cancel shows as
        // a difference.
        byte[] before = Files.readAllBytes(Paths.get(CONFIG_FILE));
        robot.clickOn("#btOptions").clickOn("#cbLanguage").clickOn("French").clickOn("#btCancel");
        assertEquals(new String(before), Files.readString(Paths.get(CONFIG_FILE)));
    }

    @Test
    @Order(2)
    void okKeepsLanguageCurrencyAndNoEncryption() {
        ctrl(KeyCode.O);
        robot.clickOn("#cbLanguage").clickOn("French").clickOn("#cbCurrency").clickOn("Euro")
                .clickOn("#rbNoFileEncryption").clickOn("#btOk");
        ProgramSettings ps = new ConfigFile().parse();
        assertEquals("French", ps.getLanguage());
        assertEquals("Euro", ps.getCurrency());
        assertTrue(ps.getNoFileEncryption());
        String value = String.valueOf(((TableView<?>) node("#tvRecords")).getColumns().get(0).getCellData(0));
        // With French and Euro, 12.5 is expected to show with a decimal comma and a trailing euro
        // sign.
        assertTrue(value.startsWith("12,50") && value.endsWith("€"), value);
    }

    @Test
    @Order(3)
    void theGeneratedKeyIsKeptAsTheCustomKey() {
        robot.clickOn("#btOptions").clickOn("#rbCustomEncryptionKey").clickOn("#btKeygen");
        String key = ((TextField) node("#tfKey")).getText();
        // The generated key must be exactly 64 ASCII letters or digits.
        assertTrue(key.matches("[A-Za-z0-9]{64}"), key);
        robot.clickOn("#btOk");
        ProgramSettings ps = new ConfigFile().parse();
        assertEquals(key, ps.getCustomKey());
        assertFalse(ps.getNoFileEncryption());
    }

    @Test
    @Order(4)
    void aCustomKeyLeftEmptyFallsBackToTheDefaultKey() {
        // The double click selects the key field's text and erasing clears it. OK with an empty
        // custom key must store no custom key and still leave encryption on.
        robot.clickOn("#btOptions").doubleClickOn("#tfKey").eraseText(1).clickOn("#btOk");
        ProgramSettings ps = new ConfigFile().parse();
        assertFalse(ps.hasCustomEncryptionKey());
        assertFalse(ps.getNoFileEncryption());
    }
}
