package telnonor;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log. Records go to the log file in the program folder, which
 * is only created once a record is logged: when logging is disabled, the
 * level of {@link #log} is OFF and no file is written.
 */
public class CustomLogger implements TelnoNorConstants {

    public static final Logger log = Logger.getLogger("telnonor");
    private static FileHandler fileHandler = null;

    static {
        log.setUseParentHandlers(false);
    }

    public static void Info(String message) {
        write(Level.INFO, message, null);
    }

    public static void Warning(String message) {
        write(Level.WARNING, message, null);
    }

    public static void Severe(String message) {
        write(Level.SEVERE, message, null);
    }

    /**
     * Logs an exception with its stack trace.
     *
     * @param e the exception.
     * @param level the level's name, such as "severe" or "warning".
     */
    public static void Exception(Exception e, String level) {
        write(Level.parse(level.toUpperCase()), e.toString(), e);
    }

    /**
     * Closes the log file.
     */
    public static synchronized void Release() {
        if (fileHandler != null) {
            log.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
    }

    private static synchronized void write(Level level, String message, Throwable t) {
        if (!log.isLoggable(level)) {
            return;
        }
        if (fileHandler == null) {
            try {
                new File(PROGRAM_FOLDER).mkdirs();
                fileHandler = new FileHandler(LOG_FILE, true);
                fileHandler.setFormatter(new SimpleFormatter());
                log.addHandler(fileHandler);
            } catch (IOException e) {
                System.err.println("Unable to open the log file " + LOG_FILE + ": " + e);
                return;
            }
        }
        log.log(level, message, t);
    }
}
