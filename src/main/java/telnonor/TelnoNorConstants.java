package telnonor;

import java.io.File;

/**
 * The folders and files of the program, and the values shared by its classes.
 * Every folder name ends with the separator: file names are appended to it.
 */
public interface TelnoNorConstants {

    // the program folder holds the settings, the log and the lock file
    String PROGRAM_FOLDER = System.getProperty("user.home") + File.separator + ".MyBudgetNotepad" + File.separator;

    // the data folder holds the budget sheets and the license file only
    String PROGRAM_DATA_FOLDER = PROGRAM_FOLDER + "data" + File.separator;

    String CONFIG_FILE = PROGRAM_FOLDER + "MyBudgetNotepad.properties";

    String LOG_FILE = PROGRAM_FOLDER + "MyBudgetNotepad.log";

    String LOCK_FILE = PROGRAM_FOLDER + "MyBudgetNotepad.lock";

    String LICENSE_FILE = PROGRAM_DATA_FOLDER + "MyBudgetNotepad.lic";

    // the custom key of program settings when the user has set none
    String NO_CUSTOM_KEY = "";
}
