/*
 * Keeps the expense-history combo box and the license state in step with the program data folder,
 * from a background thread. run registers the folder for delete and modify events and blocks on
 * the watch service. Each event naming a year-month data file triggers a rescan on the JavaFX
 * thread, where parseDataFolder rebuilds the shared filename-to-label map and the combo items are
 * reloaded from it. An event on the license file runs verifyLicense instead. The flags, the map
 * and the time-bomb thread are shared with the code that built this object, and that code can
 * pause monitoring through suspendWatch.
 */
package telnonor;

import telnonor.model.BudgetSheet;
import telnonor.model.License;
import telnonor.model.LicenseFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Watches the program data folder and refreshes the expense history and the
 * license state when its files change.
 */
public class WatchDataFolder implements TelnoNorConstants, Runnable {

    /**
     * These four flags are the caller's own AtomicBoolean objects, so a value set on either side
     * is seen on the other. suspendWatch is read before each event, noSheetSaving and
     * noExpenseHistListener are written during a rescan, and newSheet is only read.
     */
    private AtomicBoolean suspendWatch;
    private AtomicBoolean newSheet;
    private AtomicBoolean noSheetSaving;
    private AtomicBoolean noExpenseHistListener;
    private final ComboBox cbExpenseHist;
    /**
     * Maps each valid data-file name to its 'Month Year' label, sorted by file name and therefore
     * by year, then month.
     */
    private final SortedMap<String, String> expenseHistMap;
    private final Label lbTrialVersion;
    private final AtomicBoolean disableSaving;
    /**
     * Replaced by a new thread each time a license check fails, and interrupting the watcher also
     * interrupts whichever thread this field holds at that moment.
     */
    private TimeBombThread timeBombThread;
    private final ExecutorService threadExecutor1;
    private final ExecutorService threadExecutor2;
    private final Stage bbStage;
    private final TelnoNorController bbController;


    public WatchDataFolder(
            AtomicBoolean suspendWatch,
            AtomicBoolean newSheet,
            AtomicBoolean noSheetSaving,
            AtomicBoolean noExpenseHistListener,
            ComboBox cbExpenseHist,
            TreeMap<String, String> expenseHistTreeMap,
            Label lbLicense,
            Label lbTrialVersion,
            AtomicBoolean disableSaving,
            TimeBombThread timeBombThread,
            ExecutorService threadExecutor1,
            ExecutorService threadExecutor2,
            Stage bbStage,
            TelnoNorController bbController
            ) {

        this.suspendWatch = suspendWatch;
        this.newSheet = newSheet;
        this.noSheetSaving = noSheetSaving;
        this.noExpenseHistListener = noExpenseHistListener;
        this.cbExpenseHist = cbExpenseHist;
        // The synchronized wrapper is a view backed by the caller's TreeMap, so a rescan changes
        // the caller's map too.
        this.expenseHistMap = Collections.synchronizedSortedMap(
                expenseHistTreeMap);
        this.lbTrialVersion = lbTrialVersion;
        this.disableSaving = disableSaving;
        this.timeBombThread = timeBombThread;
        this.threadExecutor1 = threadExecutor1;
        this.threadExecutor2 = threadExecutor2;
        this.bbStage = bbStage;
        this.bbController = bbController;

    }

    /**
     * Unchecked cast that lets the event context be read as a Path. For a directory registration,
     * each non-overflow event carries the entry's relative Path.
     */
    @SuppressWarnings("unchecked")
    static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>) event;
    }

    /**
     * Returns without watching when creating the service or registering the folder throws an
     * IOException, which is logged.
     */
    public void run() {

        try {

            // we register the TelnoNor data_folder to detect changes to it
            CustomLogger.Info( "WatchDataFolder.run() has started" );
            
            WatchService watcher = FileSystems.getDefault()
                    .newWatchService();

            Path dir = Paths.get(PROGRAM_DATA_FOLDER);
            // Only delete and modify events are requested, so creation events are never delivered
            // for this key.
            @SuppressWarnings("UnusedAssignment")
            WatchKey key = dir.register(
                    watcher,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY );


            try
            {
            // The outer loop has no exit condition. It ends only when take or sleep throws
            // InterruptedException, which also interrupts the current time-bomb thread.
            for( ;; )
            {
                // wait for key to be signaled
                WatchKey watchKey = watcher.take();

                // Only the single key registered above is expected, and any other key is logged
                // and skipped without a reset.
                if( watchKey != key )
                {
                    CustomLogger.Warning(
                            "(WatchDataFolder) WatchKey not recognized!!" );
                    continue;
                }

                // pollEvents hands over and clears the pending events. Each event is handled, and
                // then the key is reset so the folder can signal again.
                for( WatchEvent<?> event : key.pollEvents() )
                {
                    
                    // isSuspended starts as a copy of the current suspendWatch value. The runLater
                    // task copies the flag again on the JavaFX thread and logs it.
                    final AtomicBoolean isSuspended = new AtomicBoolean( suspendWatch.get() );
                    Platform.runLater( new Runnable()
                    {
                       @Override
                        public void run()
                        {
                            isSuspended.set( suspendWatch.get() );
                            CustomLogger.Info("(JFX Thread) suspendWatch is " + 
                                    suspendWatch);                            
                        }
                    });

                    // A suspended event is dropped, but the key is still reset so later changes
                    // keep arriving. A failed reset means the folder can no longer be watched, and
                    // the loop over this key's events is left.
                    if (isSuspended.get())
                    {
                        CustomLogger.Info("Suspending data folder monitoring...");
                        // reset the key
                        boolean valid = key.reset();
                        if( !valid )
                        {
                            CustomLogger.Warning(
                                    "Program data folder monitoring is disabled "
                                    + "because it is no longer accessible: "
                                    + PROGRAM_DATA_FOLDER );

                            break;
                        }                        
                        continue;
                    }
                        
                    WatchEvent.Kind kind = event.kind();
                    // OVERFLOW carries no file name, so it is only logged before the key is reset.
                    if( kind == StandardWatchEventKinds.OVERFLOW )
                    {
                        CustomLogger.Info(
                                "WatchKey event may have been lost" );
                        key.reset(); // else no further event comes
                        continue;
                    }

                    // The context is the entry name relative to the watched folder, so it is
                    // resolved against that folder to get a full path.
                    WatchEvent<Path> ev = cast( event );
                    Path fileName = ev.context();
                    // prepend the data folder name
                    Path child = Paths.get(PROGRAM_DATA_FOLDER)
                            .resolve(
                                    fileName);
                    CustomLogger.Info( "Folder change event detected: "
                            + event.kind().name()
                            + " for " + child );

                    // Data files are named year-month with an .xml or .xml.aes ending, with years
                    // 1900 to 2099 and months 01 to 12, for example 2023-04.xml or
                    // 2023-04.xml.aes. A name like 2023-13.xml does not match and falls through to
                    // the checks below.
                    if( event.kind().name() != "ENTRY_CREATE"
                            && child
                            .toFile()
                            .getName()
                            .matches(
                                    "^((19[0-9][0-9]|20[0-9][0-9])\\-(0[1-9]"
                                    + "|1[012])\\.xml(\\.aes)?)$" ))
                    {
                        CustomLogger.Info( "Event is about a data file: "
                                + child
                                .toFile()
                                .getName() );

                        // we pause activities a quarter second before getting folder contents
                        Thread.sleep( 250 );


                        // The pause just above runs on this watcher thread, so it delays the
                        // rescan without blocking the UI. The rescan itself changes the combo box,
                        // so it is posted to the JavaFX thread.
                        Platform.runLater( new Runnable()
                        {

                            // The current selection is first turned back into its file name by
                            // searching the map values, or an empty string when the map or the
                            // combo is empty. Saving is then blocked through noSheetSaving until
                            // the refresh ends, and parseDataFolder rebuilds the map from disk.
                            @Override
                            public void run()
                            {

                                /* we need to only access one thread instance
                                 at a time*/
                                synchronized( this )
                                {
                                    // we save current expense history file
                                    String currentHistoryFile = ( expenseHistMap
                                            .isEmpty() || cbExpenseHist
                                                .getItems().isEmpty() ) == true
                                            ? ""
                                            : toFilename( expenseHistMap,
                                                            (String) cbExpenseHist
                                                                    .getValue() );

                                    // to make sure no file is saved during this method execution
                                    noSheetSaving.set( true );

                                    // we read every file / store it in expenseHist TreeMap
                                    parseDataFolder();
                                    
                                    System.out.println("(JFX Thread) expenseHistMap is: " + expenseHistMap);
                                    
                                    // if data folder doesn't contain valid file we clear
                                    // combobox and offer to create a new file
                                    if( expenseHistMap.isEmpty() )
                                    {
                                        CustomLogger.Info(
                                                "(JFX Thread) No data file in data folder!" );

                                        // With no valid file left, the combo is emptied, so
                                        // selectFirst has nothing to select, and the create
                                        // controls are shown instead.
                                        cbExpenseHist.getItems().clear();
                                        cbExpenseHist.getSelectionModel()
                                                .selectFirst();

                                        // this will allow to create a default new sheet
                                        bbController.showCreateControls();

                                    }
                                    else
                                    {
                                        // Re-enable combobox
                                        if( cbExpenseHist.isDisabled() )
                                            cbExpenseHist.setDisable(
                                                    false );

                                        // noExpenseHistListener is held true only while the items
                                        // are cleared and re-added, so the selection changes
                                        // caused by that happen under the flag.
                                        noExpenseHistListener.set( true );

                                        // we reset cbExpenseHistory contents
                                        cbExpenseHist.getItems().clear();
                                        // values() follows key order, so labels appear oldest
                                        // first. For example, 2023-03.xml and 2023-04.xml give the
                                        // items March 2023, then April 2023.
                                        cbExpenseHist.getItems().addAll(
                                                expenseHistMap.values() );

                                        noExpenseHistListener.set( false );

                                        CustomLogger.Info(
                                                "(JFX Thread) newSheet is "
                                                + newSheet);                                        
                                        // we reselect the current sheet
                                        if( newSheet.get() == false
                                                && !currentHistoryFile.isEmpty()
                                                && expenseHistMap
                                                .containsKey(
                                                        currentHistoryFile) )
                                        {
                                            // The previous file is selected again only when no new
                                            // sheet is pending and the file survived the rescan.
                                            // For example, a selected 'April 2023' maps back to
                                            // 2023-04.xml, which toId turns into that label's
                                            // index among the new items.
                                            CustomLogger
                                                    .Info(
                                                            "(JFX Thread) currentHistoryFile is "
                                                            + "still here, "
                                                            + "will select it back: "
                                                            + currentHistoryFile );
                                            cbExpenseHist
                                                    .getSelectionModel()
                                                    .select(
                                                            toId(
                                                                    currentHistoryFile ) );
                                        }
                                        else
                                        {
                                            // Otherwise the first item, the earliest month,
                                            // becomes the selection.
                                            cbExpenseHist
                                                    .getSelectionModel()
                                                    .selectFirst();

                                        }

                                        CustomLogger
                                                .Info(
                                                        "(JFX Thread) expenseHistoryMap new contents is: "
                                                        + expenseHistMap );
                                        CustomLogger
                                                .Info(
                                                        "(JFX Thread) "
                                                        + "cbExpenseHistory selected item is: "
                                                        + (String) cbExpenseHist
                                                                .getSelectionModel()
                                                                .getSelectedItem() );

                                    } // end else

                                    // we allow saving again
                                    noSheetSaving.set( false );

                                } // end synchronized
                            }
                        } );


                    }
                    else if( child.
                            toFile().
                            getName().
                            equalsIgnoreCase( "MyBudgetNotepad.lic" ) )
                    {

                        CustomLogger.Info( "Event is about "
                                + "the license file: "
                                + child.
                                toFile().
                                getName() );

                        // The name is compared ignoring case. The check runs here on the watcher
                        // thread, and only its UI changes are posted to the JavaFX thread.
                        verifyLicense();

                    }
                    else
                        CustomLogger.Info( "Event is not about a data file" );

                    // we reset the key
                    boolean valid = key.reset();
                    // An invalid reset means the folder has become inaccessible, so the loop over
                    // this key's events is left.
                    if( !valid )
                    {
                        CustomLogger.Warning(
                                "Program data folder monitoring is disabled "
                                + "because it is no longer accessible: "
                                + PROGRAM_DATA_FOLDER );
                        break;

                    }

                }
            }
            }
            catch( InterruptedException x )
            {
                // the monitoring thread has been interrupted, we stop watching
                timeBombThread.interrupt(); // the program is ending: a time bomb started here goes too
            }

        }
        catch( IOException e )
        {
            // Reached when the watch service cannot be created or the folder cannot be registered,
            // for example when the folder does not exist.
            CustomLogger.Exception( e, "severe" );
        } finally {

            // Printed on every exit path, including interruption and setup failure.
            System.out.println("WatchDataFolder.run() has finished its job.");
        }
    } // end run()

    /**
     * A parsed license that passes LicenseChecker re-enables saving. A missing or unparsable file,
     * or a license that fails the check, disables saving, restarts the time bomb and shows the
     * trial dialog.
     */
    private void verifyLicense()
    {
        CustomLogger.Info( "Checking license..." );

        // we test for a valid license and if not we disable saving
        // and show the trial dialog
        LicenseFile licenseFile = new LicenseFile();
        // A null result is handled as having no license at all.
        License license = licenseFile.parse();


        // we have a license if we get a license object
        if( license != null )
        {

            // testing licensee name, e-mail address and the 3 key parts
            LicenseChecker licenseChecker = new LicenseChecker( license
                    .getHolder(),
                    license.getEmail(),
                    license.getHashKey1(),
                    license.getHashKey2(),
                    license.getHashKey3() );

            // On success the running time bomb is interrupted and no new one is started.
            if( licenseChecker.isOK() )
            {
                CustomLogger.Info( "License is OK" );

                // hide the trial version label
                Platform.runLater( () -> lbTrialVersion.setVisible( false ) );

                // interrupt a running timebomb thread
                if( timeBombThread.isInterrupted() == false )
                    timeBombThread.interrupt();

                // allow saving of data files
                synchronized( this )
                {
                    disableSaving.set( false );
                }

            }
            // license check returned false
            else
            {

                CustomLogger.Warning( "License is invalid" );

                // Label changes are posted to the JavaFX thread because this method runs on the
                // watcher thread.
                Platform.runLater( () -> lbTrialVersion.setVisible( true ) );

                // interrupt the old time bomb if not already done
                if( timeBombThread.isInterrupted() == false )
                    timeBombThread.interrupt();

                // We start a new timebomb
                timeBombThread = new TimeBombThread( 900_000L, threadExecutor1, threadExecutor2 );
                // The field now points at the new thread, so later license checks and the
                // interrupt in run act on it rather than on the old one.
                timeBombThread.start();

                synchronized( this )
                {
                    disableSaving.set( true );
                }

                Platform.runLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Opens the trial dialog modally over the main stage. showAndWait blocks
                        // only this posted task, not the watcher thread.
                        TrialDialog dlg = new TrialDialog( bbStage );
                        dlg.showAndWait();

                    }
                } );

            } // end else
        } // end if
        else
        {
            // A missing or unreadable license file gets the same handling as an invalid license.
            CustomLogger.Warning(
                    "License file has been deleted or is not valid" );

            Platform.runLater( () -> lbTrialVersion.setVisible( true ) );

            // interrupt the old time bomb if not already done
            if( timeBombThread.isInterrupted() == false )
                timeBombThread.interrupt();

            // We start a new timebomb
            timeBombThread = new TimeBombThread( 900_000L, threadExecutor1, threadExecutor2 );
            timeBombThread.start();

            synchronized( this )
            {
                disableSaving.set( true );
            }

            Platform.runLater( new Runnable()
            {
                @Override
                public void run()
                {
                    TrialDialog dlg = new TrialDialog( bbStage );
                    dlg.showAndWait();

                }
            } );


        }

    }

    // <editor-fold defaultstate="collapsed" desc="method parseDataFolder">
    boolean parseDataFolder()
    {
        // Returns true only when at least one valid data file was found. The map is cleared and
        // refilled on success, cleared when no file is usable, and left unchanged when the folder
        // is missing.
        File dataFolder = new File( PROGRAM_DATA_FOLDER );
        // if the data folder doesn't exist
        if( dataFolder.exists() == false )
        {
            CustomLogger.Warning(
                    "Program data folder doesn't exist: "
                    + PROGRAM_DATA_FOLDER );
            return false;

        }
        else
        {

            // Retrieve every data file name in the data folder
            FilenameFilter xmlFilter = new XMLFilter();
            // Only names matching the year-month pattern are listed. They are copied into an
            // ArrayList because the Arrays.asList view cannot remove elements.
            List<String> fhList = new ArrayList<>( Arrays.asList( dataFolder
                    .list(
                            xmlFilter ) ) );

            // if there is at least one file in data folder, we process this file
            if( !fhList.isEmpty() )
            {

                // Now let's validate the XML files
                BudgetSheet xmlFileValidator = new BudgetSheet();
                Iterator<String> it = fhList.iterator();
                while( it.hasNext() )
                {

                    String s = it.next();
                    // Each file that fails BudgetSheet.isValid is dropped. Its path is built by
                    // appending the name directly to the folder constant.
                    if( !xmlFileValidator.isValid( new File(
                            PROGRAM_DATA_FOLDER + s ) ) )
                        it.remove();

                }

                CustomLogger.Info(
                        "(JFX Thread) Valid data files: "
                        + fhList.toString() + " (" + fhList.size() + ")" );
                // we populate the expenseHistory TreeMap
                // from the fhList contents
                expenseHistMap.clear();

                // we create a map with Filename -> Month + Year as content
                // this will be the cbExpenseHistory items later

                for( String s : fhList )
                {
                    expenseHistMap.put( s, toMonth( s ) );
                }

                // Every listed file may fail validation, so this can return false with the map
                // left empty.
                return !fhList.isEmpty();

            } // end if ( !fhList.isEmpty() )
            // the data folder exists, but it is empty!
            else
            {
                expenseHistMap.clear();
                CustomLogger.Info( "Program data folder is empty" );
                return false;

            }

        } // end else

    } // end private boolean parseDataFolder()
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="class XMLFilter">
    private class XMLFilter implements FilenameFilter
    {

        @Override
        public boolean accept( File dir, String name )
        {
            // Same pattern as the event check in run, so the rescan lists exactly the names whose
            // events trigger it.
            return name.matches(
                    "^((19[0-9][0-9]|20[0-9][0-9])\\-(0[1-9]|1[012])\\.xml(\\.aes)?)$" );

        }

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="method toFilename">
    static String toFilename( SortedMap<String, String> map, String value )
    {
        // Linear search for the first entry whose label equals value. value must not be null,
        // because equals is called on it.
        for( Map.Entry<String, String> entry : map.entrySet() )
        {
            if( value.equals( entry.getValue() ) )
            {
                return entry.getKey();
            }
        }
        // An empty string tells the caller that no file carries that label.
        return "";

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="method toMonth">
    static String toMonth( String s )
    {
        // Characters 5 and 6 of the name hold the month and characters 0 to 3 hold the year. For
        // 2023-04.xml the month is 4, which is index 3 in the month names, giving April 2023, or
        // avril 2023 when the current language is French.
        int month = Integer.parseInt( s.substring( 5, 7 ) );
        if( TelnoNor.getCurrentLanguage().equalsIgnoreCase( "French" ) )
            return new DateFormatSymbols( new Locale( "fr", "FR" ) ).getMonths()[ month
                    - 1 ] + " "
                    + s.substring( 0, 4 );
        else
            return new DateFormatSymbols( new Locale( "en", "US" ) ).getMonths()[ month
                    - 1 ] + " "
                    + s.substring( 0, 4 );

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="method toId">
    private int toId( String s )
    {
        // Finds the combo index whose text equals the label for file name s, ignoring case.
        for( int i = 0; i < cbExpenseHist.getItems().size(); i++ )
        {
            if( cbExpenseHist.getItems().get( i ).toString()
                    .equalsIgnoreCase(
                    toMonth(
                            s ) ) )
                return i;
        }

        // -1 means no current item carries that label.
        return -1;

    }
    // </editor-fold>

}
