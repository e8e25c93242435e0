/*
 * Checks how BudgetSheet reads, validates and encrypts sheet files directly, without the window.
 * Each test starts from an emptied program folder with only the data folder made again. Sheets are
 * written through ProgramRunner.writeSheet, and the file name decides the layout: a name ending in
 * .aes is expected to give a file with no readable text plus a 16-byte .key file beside it.
 */
package telnonor;

import telnonor.model.BudgetSheet;
import telnonor.model.ConfigFile;
import telnonor.model.ProgramSettings;
import telnonor.model.Resource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** The rules of the data files that the month list, a sheet's records and saving rest on. */
class BudgetSheetTest implements TelnoNorConstants {

    /**
     * One record has a negative value and the other a non-ASCII description, so the read-back
     * comparison covers both the sign and the character encoding.
     */
    private final List<Resource> records = Arrays.asList(
            new Resource(12.5, "Bread", new GregorianCalendar(2013, 6, 9)),
            new Resource(-40, "Électricité", new GregorianCalendar(2013, 6, 21)));

    @BeforeEach
    void clear() throws Exception {
        ProgramRunner.clearProgramFolder();
        new File(PROGRAM_DATA_FOLDER).mkdirs();
    }

    @Test
    void aPlainSheetReadsBackWhatWasWritten() throws Exception {
        File f = new File(PROGRAM_DATA_FOLDER + "2013-07.xml");
        ProgramRunner.writeSheet(f.getName(), records.toArray(new Resource[0]));
        assertTrue(Files.readString(f.toPath()).contains("Bread"));
        assertEquals(records, new BudgetSheet().read(f));
        assertEquals(records.get(0), new Resource(records.get(0)), "a copy of a record is equal to it");
    }

    @Test
    void anEncryptedSheetReadsBackOnlyUnderItsKey() throws Exception {
        File f = new File(PROGRAM_DATA_FOLDER + "2013-07.xml.aes");
        ProgramRunner.writeSheet(f.getName(), records.toArray(new Resource[0]));
        // ISO-8859-1 maps every byte to one char, so any encrypted content decodes and the search
        // for the plain description can run over it.
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("Bread"));
        assertEquals(16, new File(f.getPath() + ".key").length());
        assertEquals(records, new BudgetSheet().read(f));

        // Saving another custom key in the config file makes the same sheet invalid, which shows
        // that the key in the settings is used to open it.
        ProgramSettings ps = new ConfigFile().parse();
        ps.setCustomKey("another key");
        new ConfigFile().save(ps);
        assertFalse(new BudgetSheet().isValid(f));
    }

    @Test
    void aFileThatIsNotASheetIsNotValid() throws Exception {
        File broken = new File(PROGRAM_DATA_FOLDER + "2013-08.xml");
        // An unclosed document and a well-formed one with another root element must both fail
        // isValid.
        Files.writeString(broken.toPath(), "<budgetSheet><resource value=\"1\">");
        File other = new File(PROGRAM_DATA_FOLDER + "2013-09.xml");
        Files.writeString(other.toPath(), "<notes/>");
        assertFalse(new BudgetSheet().isValid(broken));
        assertFalse(new BudgetSheet().isValid(other));
    }
}
