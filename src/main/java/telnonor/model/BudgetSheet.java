package telnonor.model;

import telnonor.CustomLogger;
import telnonor.TelnoNorConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A month's budget sheet: the records (resources) of a data file.
 * A plain sheet is YYYY-MM.xml; an encrypted one is YYYY-MM.xml.aes, with
 * YYYY-MM.xml.aes.key beside it holding the random IV of that file. The AES
 * key comes from the custom key of the settings when one is set, else from
 * the default key.
 */
public class BudgetSheet implements TelnoNorConstants {

    // encrypts data files when the user has set no custom key
    private static final String DEFAULT_KEY = "My Budget Notepad default data file key";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final String key;

    public BudgetSheet() {
        ProgramSettings ps = new ConfigFile().parse();
        key = ps.hasCustomEncryptionKey() ? ps.getCustomKey() : DEFAULT_KEY;
    }

    /** Tells whether a file reads as a budget sheet.
     * @param f the data file
     * @return false if the file does not decrypt or parse.
     */
    public boolean isValid(File f) {
        try {
            read(f);
            return true;
        } catch (Exception e) {
            CustomLogger.Info("Not a valid data file: " + f.getName() + " (" + e + ")");
            return false;
        }
    }

    /** Reads the records of a sheet.
     * @param f the data file
     * @return the records in the order of the file
     * @throws Exception if the file does not decrypt or parse
     */
    public List<Resource> read(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (f.getName().endsWith(".aes")) {
            bytes = cipher(Cipher.DECRYPT_MODE, Files.readAllBytes(new File(f.getPath() + ".key").toPath())).doFinal(bytes);
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        if (!doc.getDocumentElement().getNodeName().equals("budgetSheet")) {
            throw new IOException("Not a budget sheet: " + f.getName());
        }
        List<Resource> records = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName("resource");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Calendar date = null;
            if (e.hasAttribute("date")) {
                date = Calendar.getInstance();
                date.setTime(new SimpleDateFormat(DATE_FORMAT).parse(e.getAttribute("date")));
            }
            records.add(new Resource(Double.parseDouble(e.getAttribute("value")), e.getTextContent(), date));
        }
        return records;
    }

    /** Writes the records of a sheet, encrypted if the file name ends with ".aes".
     * @param f the data file
     * @param records the records to write
     * @throws Exception if the file can't be written
     */
    public void write(File f, List<Resource> records) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("budgetSheet");
        doc.appendChild(root);
        for (Resource r : records) {
            Element e = doc.createElement("resource");
            e.setAttribute("value", String.valueOf(r.getValue()));
            if (r.hasDate()) {
                e.setAttribute("date", new SimpleDateFormat(DATE_FORMAT).format(r.getDate().getTime()));
            }
            if (r.hasInfo()) {
                e.setTextContent(r.getInfo());
            }
            root.appendChild(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out));
        byte[] bytes = out.toByteArray();
        if (f.getName().endsWith(".aes")) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Files.write(new File(f.getPath() + ".key").toPath(), iv);
            bytes = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes);
        }
        Files.write(f.toPath(), bytes);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
