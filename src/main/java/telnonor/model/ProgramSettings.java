package telnonor.model;

import telnonor.TelnoNorConstants;

/**
 * The user's settings: language, currency, data file encryption and logging.
 */
public class ProgramSettings implements TelnoNorConstants {

    /** "English" or "French".
     */
    private String language = "English";

    /** "Default", "Dollar", "Euro" or "Pound".
     */
    private String currency = "Default";

    /** The key which encrypts data files, NO_CUSTOM_KEY to use the default key.
     */
    private String customKey = NO_CUSTOM_KEY;

    private boolean noFileEncryption = false;

    private boolean enableLogging = true;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String newLanguage) {
        language = newLanguage;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String newCurrency) {
        currency = newCurrency;
    }

    public String getCustomKey() {
        return customKey;
    }

    public void setCustomKey(String newCustomKey) {
        customKey = newCustomKey;
    }

    public boolean hasCustomEncryptionKey() {
        return !customKey.equals(NO_CUSTOM_KEY);
    }

    public boolean getNoFileEncryption() {
        return noFileEncryption;
    }

    public void setNoFileEncryption(boolean noEncryption) {
        noFileEncryption = noEncryption;
    }

    public boolean getEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enable) {
        enableLogging = enable;
    }
}
