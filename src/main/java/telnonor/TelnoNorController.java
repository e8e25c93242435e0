package telnonor;

import telnonor.model.BudgetSheet;
import telnonor.model.ConfigFile;
import telnonor.model.License;
import telnonor.model.LicenseFile;
import telnonor.model.ProgramSettings;
import telnonor.model.Resource;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * The controller of the main window: the list of monthly budget sheets, the
 * records of the chosen sheet and the program's buttons.
 */
public class TelnoNorController implements Initializable, TelnoNorConstants {

    @FXML
    ComboBox cbExpenseHistory;
    @FXML
    private TableView<Resource> tvRecords;
    @FXML
    private TableColumn<Resource, String> tcValue;
    @FXML
    private TableColumn<Resource, String> tcDescription;
    @FXML
    private TableColumn<Resource, String> tcDate;
    @FXML
    private HBox hbCreateControls;
    @FXML
    private TextField tfValue;
    @FXML
    private TextField tfDescription;
    @FXML
    private Label lbMessage;
    @FXML
    private Label lbLicense;
    @FXML
    private Label lbTrialVersion;
    @FXML
    Button btOptions;
    @FXML
    Button btQuit;

    /**
     * These flags are shared with the data folder watcher and read from its thread, hence atomic.
     */
    final AtomicBoolean suspendWatch = new AtomicBoolean(false);
    private final AtomicBoolean newSheet = new AtomicBoolean(false);
    private final AtomicBoolean noSheetSaving = new AtomicBoolean(false);
    private final AtomicBoolean noExpenseHistListener = new AtomicBoolean(false);
    private final AtomicBoolean disableSaving = new AtomicBoolean(true);
    /**
     * Set when a sheet file exists but fails to read. Saving the empty table would then overwrite
     * the records still in that file.
     */
    private boolean sheetNotRead = false; // saving the chosen sheet would lose its records

    // data file name -> "Month Year", newest first
    final TreeMap<String, String> expenseHistoryMap = new TreeMap<>(Collections.<String>reverseOrder());

    // records of the chosen sheet
    private final ObservableList<Resource> records = FXCollections.observableArrayList();

    // the message thread and the data folder thread
    private final ExecutorService threadExecutor1 = Executors.newSingleThreadExecutor();
    /**
     * Both executors are single-threaded: queued message timers run one after another, and the
     * folder watcher holds its thread for as long as it watches.
     */
    private final ExecutorService threadExecutor2 = Executors.newSingleThreadExecutor();
    private TimeBombThread timeBombThread;

    private ProgramSettings programSettings;
    private Stage bbStage = null;
    private TelnoNorController bbController = null;

    public final void setStage(Stage s) {
        bbStage = s;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        programSettings = new ConfigFile().parse();
        initRecordsTable();

        // choosing a month shows its sheet
        cbExpenseHistory.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue changedValue, String oldValue, String newValue) {
                // While noExpenseHistListener is set, list changes made by the program neither
                // show a sheet nor clear the table.
                if (!noExpenseHistListener.get() && newValue != null) {
                    showSheet(toFilename(expenseHistoryMap, newValue));
                } else if (!noExpenseHistListener.get()) {
                    // The value turns null when the list is cleared or its items are replaced.
                    records.clear(); // no month chosen
                }
            }
        });
    }

    /**
     * Checks the license, lists the data folder and starts watching it.
     *
     * @param c this controller, handed on to the data folder watcher.
     */
    public final void setController(TelnoNorController c) {
        bbController = c;
        // The thread is created in both modes but started only in trial mode. QUIT_HANDLER
        // interrupts it either way, so it must never be null.
        timeBombThread = new TimeBombThread(900_000L, threadExecutor1, threadExecutor2);
        // The license is checked before the watcher is built, because the watcher receives the
        // disableSaving flag and the labels that this check has just set.
        checkLicense();

        WatchDataFolder watchDataFolder = new WatchDataFolder(suspendWatch, newSheet, noSheetSaving,
                noExpenseHistListener, cbExpenseHistory, expenseHistoryMap, lbLicense, lbTrialVersion,
                disableSaving, timeBombThread, threadExecutor1, threadExecutor2, bbStage, bbController);
        // The map must be filled before the combo box items are copied from it on the next line.
        watchDataFolder.parseDataFolder();
        cbExpenseHistory.getItems().setAll(expenseHistoryMap.values());
        if (expenseHistoryMap.isEmpty()) {
            showCreateControls();
        } else {
            // The map sorts file names in reverse, so the first item is the newest month.
            // Selecting it fires the listener, which shows that sheet.
            cbExpenseHistory.getSelectionModel().selectFirst();
            String month = new SimpleDateFormat("yyyy-MM").format(new Date()) + ".xml";
            // The current month counts as present in either form, "yyyy-MM.xml" or
            // "yyyy-MM.xml.aes"; only when both are missing are the create controls offered.
            if (!expenseHistoryMap.containsKey(month) && !expenseHistoryMap.containsKey(month + ".aes")) {
                showCreateControls();
            }
        }
        // The watcher starts only after the first listing has been shown.
        threadExecutor2.submit(watchDataFolder);
    }

    /*
     * Without a valid license the program runs in trial mode: saving is
     * disabled and the time bomb is started.
     */
    private void checkLicense() {
        License license = new LicenseFile().parse();
        // A missing license file gives null, which counts as no license.
        if (license != null && new LicenseChecker(license.getHolder(), license.getEmail(),
                license.getHashKey1(), license.getHashKey2(), license.getHashKey3()).isOK()) {
            CustomLogger.Info("License is OK");
            lbLicense.setText(TelnoNor.getLanguageBundle().getString("licensee") + " " + license.getHolder());
            lbTrialVersion.setVisible(false);
            disableSaving.set(false);
        } else {
            CustomLogger.Warning("No valid license, running in trial mode");
            lbTrialVersion.setVisible(true);
            disableSaving.set(true);
            timeBombThread.start();
            // shown over the main window once it is shown
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    TrialDialog dlg = new TrialDialog(bbStage);
                    dlg.showAndWait();
                }
            });
        }
    }

    /*
     * Shows values in the chosen currency, and dates, in the chosen language.
     */
    private void initRecordsTable() {
        tvRecords.setItems(records);
        tcValue.setCellValueFactory(new Callback<CellDataFeatures<Resource, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Resource, String> cdf) {
                return new SimpleStringProperty(formatValue(cdf.getValue().getValue()));
            }
        });
        tcDescription.setCellValueFactory(new Callback<CellDataFeatures<Resource, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Resource, String> cdf) {
                return cdf.getValue().descriptionProperty();
            }
        });
        tcDate.setCellValueFactory(new Callback<CellDataFeatures<Resource, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<Resource, String> cdf) {
                Resource r = cdf.getValue();
                return new SimpleStringProperty(r.hasDate()
                        ? DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale()).format(r.getDate().getTime()) : "");
            }
        });
    }

    private Locale getLocale() {
        // Any language other than French gets US formats.
        return programSettings.getLanguage().equalsIgnoreCase("French") ? Locale.FRANCE : Locale.US;
    }

    private String formatValue(double value) {
        String currency = programSettings.getCurrency();
        NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
        // "Default" shows a plain number. Any currency other than Dollar or Euro is shown as
        // pounds.
        if (!currency.equalsIgnoreCase("Default")) {
            nf = NumberFormat.getCurrencyInstance(getLocale());
            nf.setCurrency(Currency.getInstance(currency.equalsIgnoreCase("Dollar") ? "USD"
                    : currency.equalsIgnoreCase("Euro") ? "EUR" : "GBP"));
        }
        // The value is always shown with two decimals; in US format 1500 shows as "1,500.00".
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value);
    }

    /*
     * The file name of the current month's sheet, in the form the settings ask.
     */
    private String currentMonthFilename() {
        // For example, "yyyy-MM.xml.aes" when encryption is on, or "yyyy-MM.xml" when it is off.
        return new SimpleDateFormat("yyyy-MM").format(new Date()) + ".xml"
                + (programSettings.getNoFileEncryption() ? "" : ".aes");
    }

    /*
     * Shows the records of a data file; a sheet not saved yet has none.
     */
    private void showSheet(String filename) {
        File f = new File(PROGRAM_DATA_FOLDER + filename);
        // A month created with CREATE_HANDLER has no file until it is saved. The flag records
        // that.
        newSheet.set(!f.exists());
        sheetNotRead = false;
        records.clear();
        if (f.exists()) {
            try {
                records.setAll(new BudgetSheet().read(f));
            } catch (Exception e) {
                CustomLogger.Exception(e, "warning");
                sheetNotRead = true;
            }
        }
    }

    /**
     * Shows the controls which start an empty sheet for the current month.
     */
    public void showCreateControls() {
        hbCreateControls.setVisible(true);
    }

    /**
     * Saves the records of the chosen sheet into the data folder, encrypted
     * or not as the settings ask. The other form of that month's file is
     * removed.
     *
     * @param filename the data file name of the sheet.
     * @return true if the sheet was written.
     */
    public boolean saveCurrentHistory(String filename) {
        if (disableSaving.get()) {
            CustomLogger.Info("Saving is disabled in trial mode");
            showMessage(TelnoNor.getLanguageBundle().getString("saving.disabled"), 5000);
            return false;
        }
        if (noSheetSaving.get()) {
            return false;
        }
        if (sheetNotRead) {
            showMessage(TelnoNor.getLanguageBundle().getString("file.notsaved"), 5000);
            return false;
        }
        // Both forms of the file share one base name. "yyyy-MM.xml.aes" loses its four-character
        // suffix to become "yyyy-MM.xml".
        String plain = filename.endsWith(".aes") ? filename.substring(0, filename.length() - 4) : filename;
        String name = programSettings.getNoFileEncryption() ? plain : plain + ".aes";
        try {
            // The new form is written before the other form is deleted, so a failed write leaves
            // the old file in place.
            new BudgetSheet().write(new File(PROGRAM_DATA_FOLDER + name), records);
        } catch (Exception e) {
            CustomLogger.Exception(e, "severe");
            showMessage(TelnoNor.getLanguageBundle().getString("file.notsaved"), 5000);
            return false;
        }
        if (name.equals(plain)) {
            // The key file goes together with the encrypted sheet it belongs to.
            new File(PROGRAM_DATA_FOLDER + plain + ".aes").delete();
            new File(PROGRAM_DATA_FOLDER + plain + ".aes.key").delete();
            expenseHistoryMap.remove(plain + ".aes");
        } else {
            new File(PROGRAM_DATA_FOLDER + plain).delete();
            expenseHistoryMap.remove(plain);
        }
        // The map is keyed by file name, so a sheet whose form changed is listed under its new
        // name.
        expenseHistoryMap.put(name, WatchDataFolder.toMonth(name));
        newSheet.set(false);
        return true;
    }

    /**
     * Finds the data file name of a listed month.
     *
     * @param map the data file names and their months.
     * @param value a month, such as "July 2013".
     * @return the file name, "" when the month is not listed.
     */
    public String toFilename(SortedMap<String, String> map, String value) {
        return WatchDataFolder.toFilename(map, value);
    }

    /**
     * Shows a message for a while.
     *
     * @param message the text to show.
     * @param ms how long to show it, in milliseconds.
     */
    public void showMessage(final String message, final int ms) {
        lbMessage.setText(message);
        threadExecutor1.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ms);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // A newer message is left alone; only the text this timer set is
                            // cleared.
                            if (lbMessage.getText().equals(message)) {
                                lbMessage.setText("");
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // the program is ending
                }
            }
        });
    }

    @FXML
    private void CREATE_HANDLER(ActionEvent event) {
        String filename = currentMonthFilename();
        // Nothing is written here. The sheet exists only in the list until it is saved.
        expenseHistoryMap.put(filename, WatchDataFolder.toMonth(filename));
        // Replacing the items would fire the value listener, which would show or clear a sheet in
        // the middle of the update.
        noExpenseHistListener.set(true);
        cbExpenseHistory.getItems().setAll(expenseHistoryMap.values());
        noExpenseHistListener.set(false);
        // This selection does fire the listener. showSheet finds no file, so the table is emptied
        // and newSheet is set.
        cbExpenseHistory.getSelectionModel().select(WatchDataFolder.toMonth(filename));
        hbCreateControls.setVisible(false);
    }

    @FXML
    private void ADD_HANDLER(ActionEvent event) {
        Resource r = new Resource();
        try {
            // Text that is not a number adds nothing and keeps the fields as typed.
            r.setValue(Double.parseDouble(tfValue.getText().trim()));
        } catch (NumberFormatException e) {
            showMessage(TelnoNor.getLanguageBundle().getString("value.invalid"), 5000);
            return;
        }
        r.setInfo(tfDescription.getText());
        r.setDate(Calendar.getInstance());
        records.add(r);
        tfValue.clear();
        tfDescription.clear();
    }

    @FXML
    private void REMOVE_HANDLER(ActionEvent event) {
        int index = tvRecords.getSelectionModel().getSelectedIndex();
        // The index is -1 when no row is selected.
        if (index >= 0) {
            records.remove(index);
        }
    }

    @FXML
    private void OPTIONS_HANDLER(ActionEvent event) {
        // The dialog starts from the settings file, not from programSettings in memory.
        OptionsDialog dlg = new OptionsDialog(bbStage, new ConfigFile().parse());
        dlg.showAndWait();
        if (dlg.isConfirmed()) {
            programSettings = dlg.getProgramSettings();
            new ConfigFile().save(programSettings);
            // The cells are rebuilt so that a new language or currency shows at once. A change of
            // encryption takes effect at the next save.
            tvRecords.refresh();
        }
    }

    @FXML
    private void ABOUT_HANDLER(ActionEvent event) {
        AboutDialog dlg = new AboutDialog(bbStage);
        dlg.showAndWait();
    }

    @FXML
    private void QUIT_HANDLER(ActionEvent event) {
        CustomLogger.Info("Quitting...");
        // shutdownNow interrupts the message timers and the folder watcher, so no thread keeps the
        // program alive after Platform.exit().
        threadExecutor1.shutdownNow();
        threadExecutor2.shutdownNow();
        timeBombThread.interrupt();
        Platform.exit();
    }
}
