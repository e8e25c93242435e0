/*
 * Drives the main window through six ordered tests on one running program, each starting from the
 * state the previous one left. They cover the month list, switching month, creating this month's
 * sheet, adding and removing records, a refused save and a delete. start() seeds the data folder
 * with one plain sheet, one encrypted sheet, an invalid sheet and a file that is not a sheet, so
 * the month list shows which files count. Static helpers fetch the month combo box, the record
 * table and the message label by id.
 */
package telnonor;

import telnonor.model.Resource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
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

/** The month list, a sheet's records, a new sheet, editing, saving and deleting. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest implements TelnoNorConstants {

    /**
     * The file name of this month's sheet, year-month plus .xml, taken from the clock when the
     * class loads. It is used to check which month Create picks and that saving writes no file for
     * it.
     */
    static final String THIS_MONTH = new SimpleDateFormat("yyyy-MM").format(new Date()) + ".xml";

    @BeforeAll
    static void start() throws Exception {
        clearProgramFolder();
        writeSheet("2013-07.xml", new Resource(12.5, "Bread", new GregorianCalendar(2013, 6, 9)));
        writeSheet("2013-06.xml.aes", new Resource(-40, "Gas", new GregorianCalendar(2013, 5, 21)),
                new Resource(1500, "Salary", new GregorianCalendar(2013, 5, 28)));
        // A file named like a sheet that is not one, and a sheet body under a name that is not a
        // month; neither may appear in the list.
        Files.writeString(new File(PROGRAM_DATA_FOLDER + "2013-08.xml").toPath(), "not a sheet");
        Files.writeString(new File(PROGRAM_DATA_FOLDER + "notes.txt").toPath(), "<budgetSheet/>");
        startProgram();
    }

    static ComboBox<String> months() {
        return node("#cbExpenseHistory");
    }

    static TableView<Resource> records() {
        return node("#tvRecords");
    }

    static String message() {
        return ((Label) node("#lbMessage")).getText();
    }

    @Test
    @Order(1)
    void validSheetsAreListedNewestFirstAndTheNewestIsShown() {
        // Only the two valid sheets are listed, the later month first, and that later month is the
        // one selected.
        assertEquals("[July 2013, June 2013]", months().getItems().toString());
        assertEquals("July 2013", months().getValue());
        // The value column shows two decimals, so 12.5 appears as 12.50.
        assertEquals("12.50", records().getColumns().get(0).getCellData(0));
        assertEquals("Bread", records().getColumns().get(1).getCellData(0));
        assertEquals("Jul 9, 2013", records().getColumns().get(2).getCellData(0));
        assertTrue(node("#hbCreateControls").isVisible(), "this month has no sheet yet");
    }

    @Test
    @Order(2)
    void choosingAMonthShowsItsSheet() {
        robot.clickOn("#cbExpenseHistory").clickOn("June 2013");
        assertEquals(2, records().getItems().size());
        // 1500 is shown with a grouping separator and two decimals, as 1,500.00.
        assertEquals("1,500.00", records().getColumns().get(0).getCellData(1));
        assertEquals("Salary", records().getColumns().get(1).getCellData(1));
    }

    @Test
    @Order(3)
    void createStartsAnEmptySheetForThisMonth() {
        robot.clickOn("#btCreate");
        assertEquals(WatchDataFolder.toMonth(THIS_MONTH), months().getValue());
        assertTrue(records().getItems().isEmpty());
        assertFalse(node("#hbCreateControls").isVisible());
    }

    @Test
    @Order(4)
    void addTakesANumberAndRemoveTakesTheChosenRecordOut() {
        robot.clickOn("#tfValue").write("twelve").clickOn("#tfDescription").write("Milk").clickOn("#btAdd");
        assertTrue(records().getItems().isEmpty());
        assertEquals(text("value.invalid"), message());

        // The double click selects the rejected text so that the new value replaces it; 3.456 is
        // stored rounded to two decimals, 3.46.
        robot.doubleClickOn("#tfValue").write("3.456").clickOn("#btAdd");
        assertEquals(1, records().getItems().size());
        assertEquals(3.46, records().getItems().get(0).getValue());
        assertEquals("Milk", records().getItems().get(0).getInfo());

        robot.clickOn("Milk").clickOn("#btRemove");
        assertTrue(records().getItems().isEmpty());
    }

    @Test
    @Order(5)
    void saveIsRefusedInTrialMode() {
        // Ctrl-S in trial mode must leave neither a plain nor an encrypted file for this month.
        ctrl(KeyCode.S);
        assertEquals(text("saving.disabled"), message());
        assertFalse(new File(PROGRAM_DATA_FOLDER + THIS_MONTH).exists());
        assertFalse(new File(PROGRAM_DATA_FOLDER + THIS_MONTH + ".aes").exists());
    }

    @Test
    @Order(6)
    void deleteRemovesTheChosenSheetAndItsKey() throws Exception {
        robot.clickOn("#cbExpenseHistory").clickOn("June 2013");
        // Ctrl-D deletes the sheet chosen in the list together with its .key file. The month list
        // is polled with waitFor rather than checked at once.
        ctrl(KeyCode.D);
        assertFalse(new File(PROGRAM_DATA_FOLDER + "2013-06.xml.aes").exists());
        assertFalse(new File(PROGRAM_DATA_FOLDER + "2013-06.xml.aes.key").exists());
        waitFor(() -> months().getItems().toString().equals("[July 2013]"));
    }
}
