package telnonor;

import telnonor.model.License;
import telnonor.model.LicenseFile;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.util.Callback;

public class AboutDialogController implements Initializable, TelnoNorConstants {

    @FXML
    private Label lbVersion;
    @FXML
    private Label lbCompiled;
    @FXML
    private Hyperlink hlCopyright;
    @FXML
    private TableView tvThanks;
    @FXML
    private TableColumn tcThanks;
    @FXML
    private TableColumn tcID;
    @FXML
    private TableColumn tcContribution;
    @FXML
    private Label lbRegistered;
    @FXML
    private Button btRegister;

    /**
     * Stays null until setStage is called; initialize runs inside FXML loading, before setStage,
     * so only the event handlers may use this field.
     */
    private Stage aboutDlg = null;

    public final void setStage(Stage s) {
        aboutDlg = s;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initLabels();
        initThanksTable();
    }

    @FXML
    private void HELP_HANDLER(ActionEvent event) {
        // Opens help as a child of the about dialog and blocks until it closes.
        HelpDialog dlg = new HelpDialog(aboutDlg);
        dlg.showAndWait();
    }

    @FXML
    private void OK_HANDLER(ActionEvent event) {
        aboutDlg.close();
    }

    @FXML
    private void REGISTER_HANDLER(ActionEvent event) {
        // Once the register dialog closes, the label is set from dlg.isRegistered(); on success
        // the holder name comes from a fresh parse of the licence file, and LicenseChecker is not
        // run here as it is in initLabels.
        RegisterDialog dlg = new RegisterDialog(aboutDlg);
        dlg.showAndWait();
        if (dlg.isRegistered()) {
            btRegister.setVisible(false);
            lbRegistered.setText(TelnoNor.getLanguageBundle().getString("licensee") + " " + new LicenseFile().parse().getHolder());
        } else {
            btRegister.setVisible(true);
            lbRegistered.setText(TelnoNor.getLanguageBundle().getString("trial.version"));
        }
    }

    /*
     * Initializes labels.
     */
    private void initLabels() {
        lbVersion.setText("1.0");
        lbCompiled.setText("Compiled on July 09 2013 at 14:55:54");

        hlCopyright.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // Resetting the visited flag keeps the link from staying styled as visited after a
                // click.
                hlCopyright.setVisited(false);
                // d is null without desktop support; the repeated isDesktopSupported check on the
                // next line short-circuits before d is used.
                Desktop d = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (Desktop.isDesktopSupported() && d.isSupported(Desktop.Action.MAIL)) {
                    try {
                        URI uri = new URI("mailto:author@mail.example?subject=My%20Budget%20Notepad");
                        d.mail(uri);
                    } catch (URISyntaxException | IOException e) {
                        // A failure to start mail is only logged, and the dialog stays open.
                        CustomLogger.Exception(e, "severe");
                    }
                }
            }
        });

        // A missing licence (null from parse) and one that fails LicenseChecker both fall through
        // to the trial state below.
        LicenseFile lf = new LicenseFile();
        License l = lf.parse();
        if (l != null) {
            LicenseChecker lc = new LicenseChecker(l.getHolder(), l.getEmail(), l.getHashKey1(), l.getHashKey2(), l.getHashKey3());
            if (lc.isOK()) {
                btRegister.setVisible(false);
                lbRegistered.setText(TelnoNor.getLanguageBundle().getString("licensee") + " " + l.getHolder());
                // Returning here skips the trial-state lines that follow.
                return;
            }
        }
        btRegister.setVisible(true);
        lbRegistered.setText(TelnoNor.getLanguageBundle().getString("trial.version"));
    }

    /*
     * Initializes the "Credits" (thanks) table.
     */
    private void initThanksTable() {
        tcThanks.setText(TelnoNor.getLanguageBundle().getString("table.column.thanks"));
        // tcThanks takes the table's full preferred width and the other two columns split it one
        // quarter to three quarters: a 400-pixel table gives 100 and 300.
        tcThanks.setPrefWidth(tvThanks.getPrefWidth());
        tcThanks.setResizable(false);

        tcID.setText("");
        tcID.setPrefWidth(tvThanks.getPrefWidth() / 4);
        tcID.setResizable(false);
        // PropertyValueFactory finds the id property of each Contributor by reflection.
        tcID.setCellValueFactory(new PropertyValueFactory<Contributor, String>("id"));
        Callback<TableColumn<Contributor, String>, TableCell<Contributor, String>> cellFactory
                = new Callback<TableColumn<Contributor, String>, TableCell<Contributor, String>>() {
                    @Override
                    public TableCell call(TableColumn column) {
                        return new WebCell();
                    }
                };
        // Every ID cell is a WebCell, so names turn into links wherever the row has a URL.
        tcID.setCellFactory(cellFactory);

        tcContribution.setText("");
        tcContribution.setPrefWidth(tvThanks.getPrefWidth() * 3 / 4);
        tcContribution.setResizable(false);
        tcContribution.setCellValueFactory(new PropertyValueFactory<Contributor, String>("contribution"));
        // Contribution texts come from the language bundle; each Contributor's third argument is
        // the address that WebCell opens.
        ObservableList<Contributor> data = FXCollections.observableArrayList(
                new Contributor("Jennifer Widom", TelnoNor.getLanguageBundle().getString("contributor.widom"), "http://www.class.stanford.edu/db/Winter2013"),
                new Contributor("Mehran Sahami", TelnoNor.getLanguageBundle().getString("contributor.sahami"), "http://www.class.stanford.edu/db/Winter2013"),
                new Contributor("AbstractSpoon", TelnoNor.getLanguageBundle().getString("contributor.abstractspoon"), "http://www.abstractspoon.com"),
                new Contributor("Stack Overflow", TelnoNor.getLanguageBundle().getString("contributor.stackoverflow"), "http://stackoverflow.com")
        );
        tvThanks.setItems(data);
    }

    /**
     * This cell uses a Hyperlink, enabling to have hyperlinks active items in
     * TableView.
     */
    private class WebCell extends TableCell<Contributor, String> {

        /**
         * Replaced with a new link on each non-empty update that has a URL; the click handler
         * reads this field.
         */
        private Hyperlink hyperlink;

        public WebCell() {
            setAlignment(Pos.CENTER);
        }

        /**
         * Handles displaying text in hyperlink if the contributor has a web
         * address. If contributor does not have a web address, displays merely
         * text and does not make a hyperlink out of it.
         *
         * @param item The string for the cell.
         */
        @Override
        public void updateItem(String item, boolean empty) {
            // The superclass call must come first so that getItem returns the new value.
            super.updateItem(item, empty);
            // Cells are reused across rows, so an empty row clears both text and graphic.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (getTableView().itemsProperty().get().get(getTableRow().getIndex()).getUrl() == null
                    || getTableView().itemsProperty().get().get(getTableRow().getIndex()).getUrl().isEmpty()) { // is there a web address or not?
                // The URL is looked up on the row's Contributor by row index, since the cell's
                // item holds only the id string.
                setText(getString());
                setContentDisplay(ContentDisplay.TEXT_ONLY);
            } else {    // web address exists, therefore make a hyperlink.
                hyperlink = new Hyperlink(getString());
                hyperlink.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent ae) {
                        hyperlink.setVisited(false);
                        Desktop d = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                        if (Desktop.isDesktopSupported() && d.isSupported(Desktop.Action.BROWSE)) {
                            try {
                                // The row index is read at click time, so the URL matches the row
                                // the cell shows when clicked.
                                URI uri = new URI(getTableView().itemsProperty().get().get(getTableRow().getIndex()).getUrl());
                                d.browse(uri);
                            } catch (URISyntaxException | IOException e) {
                                CustomLogger.Exception(e, "severe");
                            }
                        }
                    }
                });
                setGraphic(hyperlink);
                // GRAPHIC_ONLY hides the cell's own text so the name appears once, as the link.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
        }

        private String getString() {
            // A null item is shown as an empty string.
            return getItem() == null ? "" : getItem().toString();
        }
    }
}
