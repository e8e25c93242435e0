package telnonor;

import telnonor.model.BudgetSheet;
import telnonor.model.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as its launcher does, over a program folder of its own
 * (user.home lies under target/, one JVM per test class).
 */
class ProgramRunner implements TelnoNorConstants {

    /**
     * One robot is shared by every test of the JVM.
     */
    static final FxRobot robot = new FxRobot();

    /** Empties the program folder; the next start creates it again. */
    static void clearProgramFolder() throws IOException {
        Path folder = Paths.get(PROGRAM_FOLDER);
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                // Walk lists a folder before its contents, so the reverse order deletes files
                // before the folders that hold them; failed deletes are not reported.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Starts the program and closes the trial dialog that it opens. */
    static void startProgram() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(TelnoNor.class);
        // The trial dialog may show a moment after the start, so its Close button is awaited
        // first.
        waitFor(() -> robot.lookup("#btClose").tryQuery().isPresent());
        robot.clickOn("#btClose");
    }

    static void writeSheet(String name, Resource... records) throws Exception {
        // The data folder is created here because clearProgramFolder() may have removed it.
        new File(PROGRAM_DATA_FOLDER).mkdirs();
        new BudgetSheet().write(new File(PROGRAM_DATA_FOLDER + name), Arrays.asList(records));
    }

    /** A text of the program, in the language of the settings. */
    static String text(String key) {
        // The bundle follows the language of the current settings, so texts change after the
        // Options dialog saves another language.
        return TelnoNor.getLanguageBundle().getString(key);
    }

    static <T extends Node> T node(String query) {
        return robot.lookup(query).query();
    }

    static void ctrl(KeyCode key) {
        // Keys are released in reverse order, so Control is still down when the key comes up.
        robot.press(KeyCode.CONTROL, key).release(key, KeyCode.CONTROL);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Waits until the program's own threads, the FX thread among them, have ended. */
    static void waitForEveryThreadToEnd() throws Exception {
        // Threads named "pool-" are the default names of Executors threads.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t instanceof TimeBombThread || t.getName().startsWith("pool-")
                || t.getName().equals("JavaFX Application Thread")));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with a timeout if the condition is not met within 15 seconds.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
    }
}
