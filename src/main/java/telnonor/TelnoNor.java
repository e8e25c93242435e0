package telnonor;

import telnonor.model.ConfigFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class TelnoNor extends Application implements TelnoNorConstants {

    @Override
    public void init() {
        ConfigFile cfg = new ConfigFile();
        // Logging is switched off before fonts load, so font failures are not logged when logging
        // is disabled.
        if (!cfg.parse().getEnableLogging()) {
            CustomLogger.log.setLevel(Level.OFF);
        }
        loadCustomFonts();
    }

    /*
     * Loads the custom fonts bundled with the application.
     */
    private void loadCustomFonts() {
        // loadFont returns null on failure. The program only logs this and carries on with
        // whatever font the scene falls back to.
        if (Font.loadFont(getClass().getResource("IMissedYou.ttf").toExternalForm(), 14) == null) {
            CustomLogger.Severe("Font \"IMissedYou.ttf\" could not be loaded.");
        }
        if (Font.loadFont(getClass().getResourceAsStream("mufferaw rg.ttf"), 14) == null) { // a file: URL with a space does not load
            CustomLogger.Severe("Font \"mufferaw rg.ttf\" could not be loaded.");
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The single-instance check runs first, so a second instance exits before any window is
        // built. Platform.exit still leads to stop.
        if (!lockInstance()) {
            CustomLogger.Info("An instance of this program is already started! Exiting...");
            Platform.exit();
            return;
        }

        // This must run before stage.show, because initStyle is rejected once a stage has been
        // shown.
        setFullscreen(stage); // full screen size!

        URL location = getClass().getResource("TelnoNor.fxml");
        FXMLLoader fl = new FXMLLoader();
        fl.setLocation(location);
        // Resources must be set before load so the FXML's %key references resolve against the
        // configured language.
        fl.setResources(getLanguageBundle());
        fl.setBuilderFactory(new JavaFXBuilderFactory());
        AnchorPane root = (AnchorPane) fl.load(location.openStream());

        // The controller exists only after load has run.
        TelnoNorController bbc = (TelnoNorController) fl.getController();
        bbc.setStage(stage);
        bbc.setController(bbc);
        stage.getIcons().setAll(new Image(getClass().getResourceAsStream("images/Actions-office-chart-pie-icon.png")));

        // Add required stylesheet.
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("ContextMenuComboBoxTooltipFix.css").toExternalForm());
        stage.setScene(scene);

        // All key filters and the close handler are attached before show, so no keystroke reaches
        // the window without them.
        handleCloseRequest(stage, fl); // handles ALT+F4 hot key and CLOSE request event sent by OS.
        setSaveActiveSheetHotkey(stage, fl);
        setDeleteActiveSheetHotkey(stage, fl);
        setQuitHotkey(stage, fl);
        setOptionsHotkey(stage, fl);
        stage.show();
    }

    /**
     * Gets a reference to the French language ResourceBundle.
     *
     * @return the French language ResourceBundle.
     */
    public static ResourceBundle getFrenchBundle() {
        // Lookup tries Language_fr_FR, then Language_fr, before falling back.
        return ResourceBundle.getBundle("telnonor.Language", new Locale("fr", "FR"));
    }

    /**
     * Gets a reference to the English language ResourceBundle.
     *
     * @return the English language ResourceBundle.
     */
    public static ResourceBundle getEnglishBundle() {
        return ResourceBundle.getBundle("telnonor.Language");
    }

    /**
     * Decides whether to return English or French bundle depending on user's
     * choice. User's choice is a matter of configuration settings.
     *
     * @return the default language bundle on which user agrees for this
     * application.
     */
    public static ResourceBundle getLanguageBundle() {
        ConfigFile cfg = new ConfigFile();
        // Any configured value other than "French", ignoring case, gives English. The
        // configuration is re-read on every call.
        if (cfg.parse().getLanguage().equalsIgnoreCase("French")) {
            return getFrenchBundle();
        }
        return getEnglishBundle();
    }

    /**
     * Creates and returns an array of all currently supported languages.
     *
     * @return the list of supported languages for this application.
     */
    public static String[] getSupportedLanguages() {
        // The names are translated into the current language. English always comes first and
        // French second.
        String[] languages = {TelnoNor.getLanguageBundle().getString("language.english"), TelnoNor.getLanguageBundle().getString("language.french")};
        return languages;
    }

    /**
     * Outputs the current language.
     *
     * @return "French" if French is configured, otherwise "English".
     */
    public static String getCurrentLanguage() {
        ConfigFile cfg = new ConfigFile();
        if (cfg.parse().getLanguage().equalsIgnoreCase("French")) {
            return "French";
        }
        return "English";
    }

    /**
     * Gets a list of currencies to select from.
     *
     * @return the list of currencies.
     */
    public static String[] getSupportedCurrencies() {
        String currencies[] = {TelnoNor.getLanguageBundle().getString("currency.default"),
            TelnoNor.getLanguageBundle().getString("currency.dollar"),
            TelnoNor.getLanguageBundle().getString("currency.euro"),
            TelnoNor.getLanguageBundle().getString("currency.pound")};
        return currencies;
    }

    private void setFullscreen(Stage stage) {
        // getVisualBounds() ensures there won't be any conflict with any toolbar or system tray.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX(primaryScreenBounds.getMinX());
        stage.setY(primaryScreenBounds.getMinY());
        stage.setWidth(primaryScreenBounds.getWidth());
        stage.setHeight(primaryScreenBounds.getHeight());
        // An undecorated window has no title bar buttons. Closing goes through the hotkeys, Alt-F4
        // and the Quit button.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setResizable(false);
    }

    /*
     * Handles ALT+F4 hot key and application's CLOSE request event sent by OS.
     */
    private void handleCloseRequest(Stage stage, FXMLLoader fl) {
        // A property serves as a mutable flag that both anonymous handlers can share, since
        // captured locals cannot be reassigned.
        final BooleanProperty ignoreCloseRequest = new SimpleBooleanProperty(false);
        stage.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t
            ) {
                // Alt-F4 is caught by this filter and only marks the flag. The close request that
                // follows is then handled below.
                if (t.getCode() == KeyCode.F4 && t.isAltDown()) {
                    ignoreCloseRequest.set(true);
                    t.consume();
                }
            }
        });

        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t
            ) {
                // After Alt-F4 the close request is consumed and Quit is fired instead, and the
                // flag is reset for the next request. Any other close request fires Quit and is
                // not consumed.
                if (ignoreCloseRequest.get()) {
                    TelnoNorController bbc = (TelnoNorController) fl.getController();
                    bbc.btQuit.fire();
                    t.consume();
                    ignoreCloseRequest.set(false);
                } else { // a window manager's close (Alt-F4 too) ends the program as Quit does
                    ((TelnoNorController) fl.getController()).btQuit.fire();
                }
            }
        });
    }

    /*
     * Tries to lock lock file, thus preventing another instance of the application
     * from running.
     */
    private static boolean lockInstance() {
        try {
            final File f = new File(LOCK_FILE);
            final RandomAccessFile raf = new RandomAccessFile(f, "rw");
            // tryLock returns null when another process holds the lock. A lock held within this
            // JVM throws instead and ends in the catch below, which also returns false.
            final FileLock fl = raf.getChannel().tryLock();
            if (fl == null) {
                return false;
            }
            // Destroy the lock when the JVM is closing.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        fl.release();
                        raf.close();
                        f.delete();
                    } catch (Exception e) {
                        CustomLogger.Warning("Unable to remove lock file: " + LOCK_FILE);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            // If the lock file cannot be created or locked, the program behaves as if another
            // instance were running and exits.
            CustomLogger.Warning("Unable to create or lock the lock file: " + LOCK_FILE);
            return false;
        }
    }

    /*
     * Saves the active sheet (inherently, the active tab) with the hot key combination
     * Ctrl-S.
     */
    private void setSaveActiveSheetHotkey(Stage s, FXMLLoader fl) {
        s.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t
            ) {
                if (t.getCode() == KeyCode.S && t.isControlDown()) {
                    synchronized (this) {
                        TelnoNorController bbc = (TelnoNorController) fl.getController();
                        // suspendWatch is true only for the duration of the save.
                        bbc.suspendWatch.set(true);
                        boolean saved = bbc.saveCurrentHistory(bbc.toFilename(bbc.expenseHistoryMap, bbc.cbExpenseHistory.getValue().toString()));
                        bbc.suspendWatch.set(false);
                        // The key is consumed whether or not the save succeeded.
                        t.consume();
                        if (saved) { // say so only when the sheet was written
                            bbc.showMessage(TelnoNor.getLanguageBundle().getString("file.saved"), 5000);
                        }
                    }
                }
            }
        });
    }

    /*
     * Deletes the active sheet (irreversible action) with the hot key combination
     * Ctrl-D.
     */
    private void setDeleteActiveSheetHotkey(Stage s, FXMLLoader fl) {
        s.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t
            ) {
                if (t.getCode() == KeyCode.D && t.isControlDown()) {
                    TelnoNorController bbc = (TelnoNorController) fl.getController();
                    String filename = PROGRAM_DATA_FOLDER + bbc.toFilename(bbc.expenseHistoryMap, bbc.cbExpenseHistory.getValue().toString());
                    // The return value of delete is not checked. The "deleted" message appears
                    // either way.
                    new File(filename).delete();
                    // A name ending in ".aes", in any case, also has its companion key file
                    // removed. For example, "march.aes" also deletes "march.aes.key".
                    if (filename.substring(filename.length() - 4, filename.length()).equalsIgnoreCase(".aes")) {
                        new File(filename + ".key").delete();
                    }
                    bbc.showMessage(TelnoNor.getLanguageBundle().getString("file.deleted"), 5000);
                    t.consume();
                }
            }
        });
    }

    /*
     * Quits the application.
     */
    private void setQuitHotkey(Stage s, FXMLLoader fl) {
        s.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t
            ) {
                if (t.getCode() == KeyCode.Q && t.isControlDown()) {
                    synchronized (this) {
                        TelnoNorController bbc = (TelnoNorController) fl.getController();
                        bbc.btQuit.fire();
                        t.consume();
                    }
                }
            }
        });
    }

    /*
     * Launches the "Options" dialog.
     */
    private void setOptionsHotkey(Stage s, FXMLLoader fl) {
        s.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t
            ) {
                if (t.getCode() == KeyCode.O && t.isControlDown()) {
                    synchronized (this) {
                        TelnoNorController bbc = (TelnoNorController) fl.getController();
                        bbc.btOptions.fire();
                        t.consume();
                    }
                }
            }
        });
    }

    @Override
    public void stop() throws Exception {
        // Called after Platform.exit, including the early exit when another instance holds the
        // lock.
        CustomLogger.Release();
    }

    public static void main(String[] args) {
        // launch calls init on the launcher thread, then start on the JavaFX application thread.
        launch(args);
    }
}
