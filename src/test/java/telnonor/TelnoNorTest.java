/*
 * Covers the program's first start, the refusal of a second instance and the quit, in that order
 * on one running program. The second instance runs in a separate JVM with the same user.home, so
 * it finds the same lock and log files. It is expected to exit and leave its refusal in the log
 * file with suffix .1. The quit test sends Ctrl-Q as a raw key event on the FX thread, then waits
 * for every program thread to end.
 */
package telnonor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnonor.ProgramRunner.*;

/** The start and the quit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelnoNorTest implements TelnoNorConstants {

    @BeforeAll
    static void start() throws Exception {
        clearProgramFolder();
        startProgram();
    }

    @Test
    @Order(1)
    void firstStartCreatesItsFilesAndOpensTheMainWindow() {
        assertTrue(new File(CONFIG_FILE).isFile());
        assertTrue(new File(PROGRAM_DATA_FOLDER).isDirectory());
        // A non-empty log shows that logging is on after a first start, as in the default
        // settings.
        assertTrue(new File(LOG_FILE).length() > 0);
        Window main = robot.listTargetWindows().get(0);
        assertTrue(main.isShowing());
        assertTrue(robot.lookup("#btQuit").tryQuery().isPresent());
        assertTrue(((ComboBox) node("#cbExpenseHistory")).getItems().isEmpty());
        assertTrue(node("#hbCreateControls").isVisible());
    }

    @Test
    @Order(2)
    void aSecondInstanceIsRefused() throws Exception {
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), SecondInstance.class.getName())
                .inheritIO().start();
        assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second instance exits at once");
        // The refusal is looked for in the file with suffix .1, not in LOG_FILE itself.
        assertTrue(Files.readString(Paths.get(LOG_FILE + ".1")).contains("already started"));
        assertTrue(new File(LOCK_FILE).exists());
    }

    @Test
    @Order(3)
    void quitStopsEveryThreadOfTheProgram() throws Exception {
        // as robot calls wait for the FX thread, which ends, Ctrl-Q is sent as the key filter gets it
        Window main = robot.listTargetWindows().get(0);
        // The KeyEvent booleans are shift, control, alt and meta, so only control is pressed with
        // Q.
        Platform.runLater(() -> Event.fireEvent(main, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Q, false, true, false, false)));
        waitForEveryThreadToEnd();
    }

    /** Starts the program in a JVM of its own. */
    static class SecondInstance {
        public static void main(String[] args) {
            Application.launch(TelnoNor.class, args);
        }
    }
}
