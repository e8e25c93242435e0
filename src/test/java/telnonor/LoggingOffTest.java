/*
 * Turns logging off in the saved settings, runs the program's init and logs a severe message, then
 * expects no log file at all. Clearing first removes any log from an earlier run.
 */
package telnonor;

import telnonor.model.ConfigFile;
import telnonor.model.ProgramSettings;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** With enableLogging off, the program writes no log. */
class LoggingOffTest implements TelnoNorConstants {

    @Test
    void noLogFileWhenLoggingIsDisabled() throws Exception {
        ProgramRunner.clearProgramFolder();
        ProgramSettings ps = new ConfigFile().parse();
        ps.setEnableLogging(false);
        new ConfigFile().save(ps);
        new TelnoNor().init();
        CustomLogger.Severe("not written");
        assertFalse(new File(LOG_FILE).exists());
    }
}
