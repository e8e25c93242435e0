package telnonor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Checks a license: the three key parts must match the ones computed from the
 * license holder and the e-mail address.
 */
public class LicenseChecker {

    /**
     * Changing this value changes every key part, so every license issued before the change would
     * stop passing the check.
     */
    private static final String SALT = "TelnoNor/MyBudgetNotepad:2013#r7Kq";

    private final String holder;
    private final String email;
    private final String key1;
    private final String key2;
    private final String key3;

    public LicenseChecker(String holder, String email, String key1, String key2, String key3) {
        this.holder = holder;
        this.email = email;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
    }

    /**
     * Tells whether the license is valid.
     *
     * @return true if the three key parts match the holder and e-mail address,
     * false if they don't or if any of the five is empty.
     */
    public boolean isOK() {
        // A null or blank value fails here, before trim() or the digest could meet it.
        if (isEmpty(holder) || isEmpty(email) || isEmpty(key1) || isEmpty(key2) || isEmpty(key3)) {
            return false;
        }

        // Holder and e-mail are trimmed and lower-cased before hashing, so case and surrounding
        // spaces never change the computed parts.
        String h = holder.trim().toLowerCase(Locale.ROOT);
        String e = email.trim().toLowerCase(Locale.ROOT);
        // The typed parts are trimmed and compared ignoring case, so a key typed in lower case
        // still matches the upper-case hex.
        return keyPart(1, h, e).equalsIgnoreCase(key1.trim())
                && keyPart(2, h, e).equalsIgnoreCase(key2.trim())
                && keyPart(3, h, e).equalsIgnoreCase(key3.trim());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /*
     * Computes one key part: the first 8 hex characters (upper case) of the
     * SHA-256 digest of the salt, the part number, the holder and the e-mail.
     */
    private String keyPart(int part, String h, String e) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The four values are joined without separators, and the part number sits between the
            // salt and the holder, so each part number gives a different digest.
            byte[] digest = md.digest((SALT + part + h + e).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Four digest bytes give eight hex characters.
            for (int i = 0; i < 4; i++) {
                // A negative byte prints as two digits, so -1 becomes "FF" and every part stays
                // exactly eight characters long.
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            CustomLogger.Exception(ex, "severe");
            // An empty part never equals a non-empty typed key, so a missing algorithm makes the
            // check fail.
            return "";
        }
    }
}
