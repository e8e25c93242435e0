package telnonor.model;

import telnonor.CustomLogger;
import telnonor.TelnoNorConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings file in the program folder.
 */
public class ConfigFile implements TelnoNorConstants {

    /**
     * Reads the program settings. On a first start the program and data
     * folders are created and the default settings are written.
     *
     * @return the settings of the file, the default ones when it is missing
     * or unreadable.
     */
    public ProgramSettings parse() {
        ProgramSettings ps = new ProgramSettings();
        File f = new File(CONFIG_FILE);
        // On a first start, mkdirs also creates the missing parent folders, and the defaults are
        // written so the next start finds a file.
        if (!f.exists()) {
            new File(PROGRAM_DATA_FOLDER).mkdirs();
            save(ps);
            return ps;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) { // a malformed unicode escape too
            CustomLogger.Exception(e, "warning");
            return ps;
        }
        // A missing key keeps its default value.
        ps.setLanguage(p.getProperty("language", ps.getLanguage()));
        ps.setCurrency(p.getProperty("currency", ps.getCurrency()));
        ps.setCustomKey(p.getProperty("customKey", ps.getCustomKey()));
        // parseBoolean treats anything but "true", in any case, as false. A missing
        // noFileEncryption therefore means encryption is on, while a value such as "yes" turns
        // logging off.
        ps.setNoFileEncryption(Boolean.parseBoolean(p.getProperty("noFileEncryption", "false")));
        ps.setEnableLogging(Boolean.parseBoolean(p.getProperty("enableLogging", "true")));
        return ps;
    }

    /**
     * Writes the program settings.
     *
     * @param ps the settings to keep.
     * @return true if the file was written.
     */
    public boolean save(ProgramSettings ps) {
        Properties p = new Properties();
        p.setProperty("language", ps.getLanguage());
        p.setProperty("currency", ps.getCurrency());
        p.setProperty("customKey", ps.getCustomKey());
        p.setProperty("noFileEncryption", String.valueOf(ps.getNoFileEncryption()));
        p.setProperty("enableLogging", String.valueOf(ps.getEnableLogging()));
        try (OutputStream out = new FileOutputStream(CONFIG_FILE)) {
            p.store(out, "My Budget Notepad settings");
            return true;
        } catch (IOException e) {
            CustomLogger.Exception(e, "severe");
            return false;
        }
    }
}
