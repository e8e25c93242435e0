/*
 * Runs one started program through four ordered tests that depend on each other: trial mode at
 * start, a wrong licence file written while it runs, a second data folder watcher, and a close
 * request. The second test writes a licence with made-up keys, which the program is expected to
 * notice and answer with its trial dialog. The Register dialog opened from there must refuse empty
 * fields and wrong keys. The last test closes the main window left by those steps and waits until
 * the program's threads have ended.
 */
package telnonor;

import telnonor.model.BudgetSheet;
import telnonor.model.License;
import telnonor.model.LicenseFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnonor.ProgramRunner.*;

/** Registering, the trial mode, the data folder watcher and a close. Only wrong keys here. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseTest implements TelnoNorConstants {

    @BeforeAll
    static void start() throws Exception {
        clearProgramFolder();
        startProgram();
    }

    @Test
    @Order(1)
    void withoutLicenseTheProgramStartsInTrialMode() {
        assertFalse(new File(LICENSE_FILE).exists());
        Label trial = node("#lbTrialVersion");
        assertTrue(trial.isVisible());
        assertEquals(text("trial.version"), trial.getText());
    }

    @Test
    @Order(2)
    void aWrongLicenseBringsTheTrialBackAndItsRegisterRefusesWrongKeys() throws Exception {
        // The licence file's bytes are kept so that the refused registration below can be shown to
        // leave the file untouched.
        new LicenseFile().write(new License("Test User", "test@mail.example", "AAAA0000", "BBBB1111", "CCCC2222"));
        byte[] written = Files.readAllBytes(Paths.get(LICENSE_FILE));
        waitFor(() -> robot.lookup("#lbTrial1").tryQuery().isPresent());
        Window trial = robot.lookup("#lbTrial1").query().getScene().getWindow();
        // The trial and Register windows each have a #btRegister, so each lookup is scoped to the
        // root node of one window.
        robot.clickOn(robot.from(robot.rootNode(trial)).lookup("#btRegister").<Node>query());
        waitFor(() -> robot.lookup("#tfHolder").tryQuery().isPresent());
        Window register = robot.lookup("#tfHolder").query().getScene().getWindow();
        Node registerButton = robot.from(robot.rootNode(register)).lookup("#btRegister").query();

        Label message = robot.from(robot.rootNode(register)).lookup("#lbMessage").query();
        robot.clickOn(registerButton);
        // Pressing Register with every field empty gives the empty-fields message, not the
        // invalid-key one.
        assertEquals(text("register.empty"), message.getText());

        robot.clickOn("#tfHolder").write("Jane Doe").clickOn("#tfEmail").write("jane@mail.example")
                .clickOn("#tfKey1").write("AAAA0000").clickOn("#tfKey2").write("BBBB1111")
                .clickOn("#tfKey3").write("CCCC2222").clickOn(registerButton);
        assertEquals(text("register.invalid"), message.getText());
        assertArrayEquals(written, Files.readAllBytes(Paths.get(LICENSE_FILE)), "no licence is written");

        robot.clickOn("#btCancel");
        waitFor(() -> !register.isShowing());
        assertTrue(trial.isShowing(), "the trial dialog stays after a refused registration");
        robot.clickOn(robot.from(robot.rootNode(trial)).lookup("#btClose").<Node>query());
        waitFor(() -> robot.lookup("#lbTrial1").tryQuery().isEmpty());
        assertTrue(node("#lbTrialVersion").isVisible());
    }

    @Test
    @Order(3)
    void aSheetCopiedIntoTheDataFolderIsListedUnlessTheWatchIsSuspended(@TempDir Path elsewhere) throws Exception {
        // a second watcher, suspended as the program suspends its own while it writes a sheet
        ComboBox<String> suspendedList = new ComboBox<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // This watcher gets its own combo box and map, so a month it listed would show only in
        // suspendedList. Its time bomb's 900,000 ms is fifteen minutes, longer than the test runs.
        executor.submit(new WatchDataFolder(new AtomicBoolean(true), new AtomicBoolean(), new AtomicBoolean(),
                new AtomicBoolean(), suspendedList, new TreeMap<>(), null, null, new AtomicBoolean(),
                new TimeBombThread(900_000L, executor, executor), executor, executor, null, null));
        // The one-second sleep gives the watcher time to start before the copy, so that a missed
        // event is not taken for a suspended watch.
        Thread.sleep(1000);

        File sheet = elsewhere.resolve("2013-07.xml").toFile();
        // The sheet is written outside the data folder and then copied in, so the program sees a
        // new file arrive rather than one it wrote itself.
        new BudgetSheet().write(sheet, List.of());
        Files.copy(sheet.toPath(), Paths.get(PROGRAM_DATA_FOLDER, sheet.getName()));
        ComboBox<String> months = node("#cbExpenseHistory");
        waitFor(() -> months.getItems().contains("July 2013"));
        // Once the program's list shows the month, the extra wait and the FX event flush give the
        // suspended watcher time to catch up. An empty list then means it ignored the file rather
        // than lagging behind.
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(suspendedList.getItems().isEmpty());
        executor.shutdownNow();
    }

    @Test
    @Order(4)
    void aWindowManagersCloseEndsEveryThreadAfterALicenseChange() throws Exception {
        // a window manager takes Alt-F4 itself and sends a close request
        Window main = node("#btQuit").getScene().getWindow();
        // The close request is fired on the FX thread through runLater, as a window manager's
        // close would arrive, instead of through a robot key press.
        Platform.runLater(() -> Event.fireEvent(main, new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST)));
        waitForEveryThreadToEnd();
    }
}
