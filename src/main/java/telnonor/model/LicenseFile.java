package telnonor.model;

import telnonor.CustomLogger;
import telnonor.TelnoNorConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads and writes the license file of the program data folder.
 */
public class LicenseFile implements TelnoNorConstants {

    /**
     * Reads the license file.
     *
     * @return the license, or null when the license file is missing,
     * unreadable or incomplete.
     */
    public License parse() {
        File f = new File(LICENSE_FILE);
        if (!f.exists()) {
            CustomLogger.Info("No license file: " + LICENSE_FILE);
            return null;
        }

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            CustomLogger.Exception(e, "warning");
            return null;
        }

        String holder = p.getProperty("holder");
        String email = p.getProperty("email");
        String key1 = p.getProperty("key1");
        String key2 = p.getProperty("key2");
        String key3 = p.getProperty("key3");
        if (holder == null || email == null || key1 == null || key2 == null || key3 == null) {
            CustomLogger.Warning("Incomplete license file: " + LICENSE_FILE);
            return null;
        }
        return new License(holder, email, key1, key2, key3);
    }

    /**
     * Writes the license file, creating the data folder if needed. The file
     * is written in one go, so that the data folder watcher sees one change.
     *
     * @param license the license to write.
     * @return true if the license file was written.
     */
    public boolean write(License license) {
        Properties p = new Properties();
        p.setProperty("holder", license.getHolder());
        p.setProperty("email", license.getEmail());
        p.setProperty("key1", license.getHashKey1());
        p.setProperty("key2", license.getHashKey2());
        p.setProperty("key3", license.getHashKey3());

        try {
            new File(PROGRAM_DATA_FOLDER).mkdirs();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.store(out, "My Budget Notepad license");
            Files.write(Paths.get(LICENSE_FILE), out.toByteArray());
            CustomLogger.Info("License file written: " + LICENSE_FILE);
            return true;
        } catch (IOException e) {
            CustomLogger.Exception(e, "severe");
            return false;
        }
    }
}
