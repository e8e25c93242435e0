/*
 * Drives the About dialog of a freshly started program with a robot, in the order set by @Order.
 * The first test opens the dialog and checks its credits and its trial label. The second works
 * from that still open dialog: it opens Register and Help over it, closes each, then closes About
 * itself. Both tests share the one program that start() launches, so the second run alone would
 * find no About dialog to click in.
 */
package telnonor;

import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnonor.ProgramRunner.*;

/** The About dialog, in trial mode. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AboutDialogTest {

    @BeforeAll
    static void start() throws Exception {
        // Clearing first gives the program an empty program folder at each start, which the trial
        // label checks below rest on.
        clearProgramFolder();
        startProgram();
    }

    @Test
    @Order(1)
    void aboutShowsTheCreditsAndTheTrialVersion() throws Exception {
        robot.clickOn("#btAbout");
        waitFor(() -> robot.lookup("#tvThanks").tryQuery().isPresent());
        TableView<Contributor> thanks = node("#tvThanks");
        assertEquals("Jennifer Widom, Mehran Sahami, AbstractSpoon, Stack Overflow",
                thanks.getItems().stream().map(Contributor::getId).collect(Collectors.joining(", ")));
        // The fourth credit is compared with the bundle text rather than a literal, so the check
        // follows the language of the settings.
        assertEquals(text("contributor.stackoverflow"), thanks.getItems().get(3).getContribution());
        assertEquals(text("trial.version"), ((Label) node("#lbRegistered")).getText());
        assertTrue(node("#btRegister").isVisible());
    }

    @Test
    @Order(2)
    void registerAndHelpOpenTheirDialogsFromAbout() throws Exception {
        robot.clickOn("#btRegister");
        waitFor(() -> robot.lookup("#tfHolder").tryQuery().isPresent());
        robot.clickOn("#btCancel");
        // Cancel must close Register and leave the About dialog's label still reading the trial
        // text.
        waitFor(() -> robot.lookup("#tfHolder").tryQuery().isEmpty());
        assertEquals(text("trial.version"), ((Label) node("#lbRegistered")).getText());

        robot.clickOn("#btHelp");
        waitFor(() -> robot.lookup("#taHelp").tryQuery().isPresent());
        assertEquals(text("help.text"), ((TextArea) node("#taHelp")).getText());
        robot.clickOn("#btClose");
        waitFor(() -> robot.lookup("#taHelp").tryQuery().isEmpty());

        robot.clickOn("#btOk");
        waitFor(() -> robot.lookup("#tvThanks").tryQuery().isEmpty());
    }
}
