/*
 * A modal dialog that shows, for the chosen layout, the M3U and EPG links users are given, plus
 * per-user export links, and can write every enabled user's links to CSV. The constructor builds
 * the dialog, picks a layout and calls updateContent, which rebuilds the whole pane and stores the
 * new link fields and copy buttons in instance fields. updateLinks then fills those fields for one
 * user, so it must run after updateContent has set them. A layout change re-runs updateContent,
 * while a user change runs only updateLinks. The CSV exports share getDatalines and do not touch
 * the displayed controls.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.ConvertToCSV;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.boss.PublishedEpgLinks;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ViewLinksDialog {

    /**
     * Kept for the dialog's lifetime and re-added to each rebuilt content box; updateLinks clears
     * and refills it. JavaFX moves a node out of its old parent when it is added to a new one, so
     * reusing it is allowed.
     */
    private final VBox bossLinks = new VBox(5);
    /**
     * Set to null at the start of each rebuild; a null field or button means that row is not on
     * screen, and updateLinks and updateEpgLink skip it.
     */
    private TextField m3uLink = null;
    private TextField tinym3uLink = null;
    private TextField epgLink = null;
    private TextField epgGzLink = null;
    private Button m3uLinkButton = null;
    private Button tinyM3uLinkButton = null;
    private Button epgLinkButton = null;
    private Button epgGzLinkButton = null;
    private ComboBox<User> users = null;
    /**
     * Built once in the constructor, like layoutBox; both are placed in every pane that
     * updateContent rebuilds.
     */
    private final ComboBox<Layout> selectedLayout;
    private final VBox layoutBox;
    Dialog<ButtonType> dialog = new Dialog<>();

    public ViewLinksDialog(Layout toOpen) {
        IPTVBoss.initDialogOwner(dialog);
        dialog.setResizable(true);
        // Any input event inside the pane restarts the transition returned by
        // IPTVBoss.getTransition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.layoutLinks"));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label layoutLabel = new Label(new TextFormatter().format("epgBrowser.layout"));
        selectedLayout = new ComboBox<>();
        selectedLayout.setPrefWidth(155);
        // Deferred with runLater so the rebuild runs after the current action event has been
        // handled, not inside the ComboBox's handler.
        selectedLayout.setOnAction(event -> Platform.runLater(this::updateContent));
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));

        if (toOpen != null) {
            selectedLayout.getSelectionModel().select(toOpen);
        } else {
            // With no layouts, select(0) is out of range and selects nothing, so updateContent
            // adds no content.
            selectedLayout.getSelectionModel().select(0);
        }

        layoutBox = new VBox(layoutLabel, selectedLayout);
        // Built synchronously so the pane already has content when showAndWait displays it.
        updateContent();

        // The ButtonData values only decide where these buttons sit in the button bar; their
        // behavior comes from the filters below.
        ButtonType outputLayoutLogins = new ButtonType("Output Layout Logins", ButtonBar.ButtonData.BACK_PREVIOUS);
        ButtonType outputAllLayouts = new ButtonType("Output All Logins", ButtonBar.ButtonData.NEXT_FORWARD);
        dialog.getDialogPane().getButtonTypes().addAll(outputLayoutLogins, outputAllLayouts, ButtonType.CLOSE);
        Button outputLayoutLoginsButton = (Button) dialog.getDialogPane().lookupButton(outputLayoutLogins);
        // Consuming ACTION in a filter stops the dialog from closing, so the export runs and the
        // dialog stays open.
        outputLayoutLoginsButton.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
            if (layout != null) {
                outputUserLinks(layout);
            }
        });

        Button outputAllLoginsButton = (Button) dialog.getDialogPane().lookupButton(outputAllLayouts);
        outputAllLoginsButton.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            outputUserLinks();
        });
        Platform.runLater(selectedLayout::requestFocus);
        // Blocks until the dialog is closed, so constructing this object is what shows the dialog.
        dialog.showAndWait();
    }

    /**
     * Writes a header row and then one row per enabled user of this layout. The file name is the
     * main folder string followed directly by the layout name and ".csv"; for a layout named
     * Sports the name ends in "Sports.csv".
     */
    private void outputUserLinks(Layout layout) {
        List<String[]> dataLines = new ArrayList<>();
        dataLines.add(new String[]{"User Name", "Email Address", "Layout", "M3U Link", "EPG Link", "EPG GZ Link"});
        getDatalines(dataLines, layout);
        new ConvertToCSV(IPTVBoss.getMainFolder() + layout.getName() + ".csv", dataLines, "Layout Logins");
    }

    /**
     * Writes all layouts to one AllLayouts.csv with a single header row and rows grouped in
     * layout-manager order. A user enabled in several layouts gets one row per layout.
     */
    private void outputUserLinks() {
        List<String[]> dataLines = new ArrayList<>();
        dataLines.add(new String[]{"User Name", "Email Address", "Layout", "M3U Link", "EPG Link", "EPG GZ Link"});
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            getDatalines(dataLines, layout);
        }

        new ConvertToCSV(IPTVBoss.getMainFolder() + "AllLayouts.csv", dataLines, "Layout Logins");
    }

    /**
     * Appends rows to the caller's list in the same six-column order as the header. Both EPG links
     * are resolved again for every user, because resolveLayoutEpgLink and resolveLayoutEpgGzLink
     * call PublishedEpgLinks.resolve on each call.
     */
    private void getDatalines(List<String[]> dataLines, Layout layout) {
        for (User user : layout.getEnabledUsers()) {
            String epgLink = XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgLink(layout));
            String epgGzLink = XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgGzLink(layout));
            dataLines.add(new String[]{user.getUserName(), user.getEmailAddress(), layout.getName(), user.getM3uLink(layout), epgLink, epgGzLink});
        }
    }

    /**
     * Does nothing when no layout is selected. Otherwise it replaces the dialog content with a new
     * tree: the layout picker, the M3U section, the EPG sections that apply, and then bossLinks.
     */
    private void updateContent() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            // Cleared first so that updateLinks never writes into controls left over from the
            // previous layout's pane.
            m3uLink = null;
            tinym3uLink = null;
            epgLink = null;
            epgGzLink = null;
            m3uLinkButton = null;
            tinyM3uLinkButton = null;
            epgLinkButton = null;
            epgGzLinkButton = null;
            users = null;
            Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
            Label m3uLinkLabel = new Label(new TextFormatter().format("dialogs.m3uLinks"));

            // Tiny URLs are offered only when they are enabled in config and XC links are not in
            // use; updateLinks repeats the same test.
            boolean showTinyLinks = IPTVBoss.getConfig().getTinyUrlEnabled() && !XCUserLinkBuilder.shouldUseXcLinks();
            // firstUser is null when the layout has no enabled users.
            User firstUser = layout.getEnabledUsers().isEmpty() ? null : layout.getEnabledUsers().get(0);
            // In XC mode the shown M3U link is built from the first enabled user; otherwise it is
            // the layout's own M3U link.
            String displayedM3uLink = XCUserLinkBuilder.shouldUseXcLinks() ? XCUserLinkBuilder.m3u(firstUser, layout) : layout.getM3ULink();
            HBox dbM3uBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"), displayedM3uLink);
            HBox tinyM3uBox = null;
            if (showTinyLinks) {
                tinyM3uBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), layout.getTinyURLM3ULink());
            }

            VBox m3uLinks;
            // The user picker depends on the total user count in the source manager, not on this
            // layout. If the layout has no enabled users, the picker is empty, select(0) selects
            // nothing, and the fields keep the layout-level link.
            if (IPTVBoss.getSourceManager().getUsers().size() > 1) {
                Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.user"));
                HBox dbEpgBox = new HBox(epgLinkLabel);

                users = new ComboBox<>();
                users.setMinWidth(150);
                users.setMaxWidth(150);
                VBox usersBox = new VBox(dbEpgBox, users);
                // The items are backed by the list that getEnabledUsers returns, so the sort on
                // the next line reorders that list in place.
                users.setItems(FXCollections.observableList(FXCollections.observableList(layout.getEnabledUsers())));
                users.getItems().sort(SourceManager.userAlphabetizeComparator);
                // Choosing another user refreshes only the link texts and copy actions; the pane
                // is not rebuilt.
                users.setOnAction(event -> updateLinks(layout));

                VBox epgLinks;
                if (showTinyLinks) {
                    epgLinks = new VBox(m3uLinkLabel, dbM3uBox, tinyM3uBox);
                } else {
                    epgLinks = new VBox(m3uLinkLabel, dbM3uBox);
                }
                epgLinks.setSpacing(5);
                m3uLinks = new VBox(usersBox, epgLinks);
                m3uLinks.setSpacing(25);

                // Picks out the controls by type, which relies on Utils.getLinkBox putting a
                // TextField and a Button directly in the HBox.
                m3uLink = getTextFeildFromHBox(dbM3uBox);
                if (showTinyLinks) {
                    if (tinyM3uBox != null) {
                        tinym3uLink = getTextFeildFromHBox(tinyM3uBox);
                        tinyM3uLinkButton = getButtonFromHBox(tinyM3uBox);
                    }
                }
                m3uLinkButton = getButtonFromHBox(dbM3uBox);

                // Selects the first user in alphabetical order and fills that user's links at
                // once; updateLinks, called later, writes the same values again.
                users.getSelectionModel().select(0);
                User user = users.getSelectionModel().getSelectedItem();
                if (user != null) {
                    m3uLink.setText(user.getM3uLink(layout));
                    m3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getM3uLink(layout)));
                    if (showTinyLinks) {
                        tinym3uLink.setText(user.getTinyM3uLink(layout));
                        tinyM3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getTinyM3uLink(layout)));
                    }
                }
            } else {
                if (showTinyLinks) {
                    m3uLinks = new VBox(m3uLinkLabel, dbM3uBox, tinyM3uBox);
                } else {
                    m3uLinks = new VBox(m3uLinkLabel, dbM3uBox);
                }
                m3uLinks.setSpacing(5);
            }

            VBox epgGZLinks = null;
            VBox epgLinks = null;

            // Same rule as updateLinks: the picker's selection when the picker exists, otherwise
            // the first enabled user.
            User displayedUser = users == null ? firstUser : users.getSelectionModel().getSelectedItem();
            PublishedEpgLinks guide = PublishedEpgLinks.resolve(layout, IPTVBoss.getConfig());
            boolean xc = XCUserLinkBuilder.shouldUseXcLinks();
            // In XC mode, the layout-specific EPG section appears when the layout outputs its own
            // EPG; otherwise it appears when the resolved guide is not universal. If neither this
            // case nor the universal case applies, no EPG rows are shown.
            if (xc ? layout.isOutputLayoutEpg() : !guide.universal()) {
                // In XC mode the layout's raw-upload flag decides; otherwise a non-blank resolved
                // raw link does. The gzip check below follows the same pattern.
                if (xc ? layout.isUploadRawEPG() : !guide.raw().isBlank()) {
                    Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.epgLinks"));
                    HBox dbEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"), XCUserLinkBuilder.resolveEpg(displayedUser, layout, guide.raw()));
                    epgLink = getTextFeildFromHBox(dbEpgBox);
                    epgLinkButton = getButtonFromHBox(dbEpgBox);

                    if (showTinyLinks) {
                        // The tiny EPG link comes from the guide, not from any user, so it stays
                        // the same when the selected user changes.
                        HBox tinyEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), XCUserLinkBuilder.resolveTinyUrl(guide.tinyRaw()));
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
                    } else {
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox);
                    }
                    epgLinks.setSpacing(5);
                }

                if (xc ? layout.isUploadZippedEPG() : !guide.gzip().isBlank()) {
                    Label epgGZLinkLabel = new Label(new TextFormatter().format("dialogs.epgGZLinks"));
                    HBox dbGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"), XCUserLinkBuilder.resolveEpg(displayedUser, layout, guide.gzip()));
                    epgGzLink = getTextFeildFromHBox(dbGZEpgBox);
                    epgGzLinkButton = getButtonFromHBox(dbGZEpgBox);

                    if (showTinyLinks) {
                        HBox tinyGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), XCUserLinkBuilder.resolveTinyUrl(guide.tinyGzip()));
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
                    } else {
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox);
                    }
                    epgGZLinks.setSpacing(5);
                }
            } else if (IPTVBoss.getConfig().isEnableUniversalEpg()) {
                // The universal branch uses the config-wide upload flags and the universal labels
                // instead of the layout's settings.
                if (xc ? IPTVBoss.getConfig().isUploadRawEPG() : !guide.raw().isBlank()) {
                    Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.uniEpgLinks"));
                    HBox dbEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"), XCUserLinkBuilder.resolveEpg(displayedUser, layout, guide.raw()));
                    epgLink = getTextFeildFromHBox(dbEpgBox);
                    epgLinkButton = getButtonFromHBox(dbEpgBox);
                    if (showTinyLinks) {
                        HBox tinyEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), XCUserLinkBuilder.resolveTinyUrl(guide.tinyRaw()));
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
                    } else {
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox);
                    }
                    epgLinks.setSpacing(5);
                }

                if (xc ? IPTVBoss.getConfig().isUploadZippedEPG() : !guide.gzip().isBlank()) {
                    Label epgGZLinkLabel = new Label(new TextFormatter().format("dialogs.uniEpgGZLink"));
                    HBox dbGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"), XCUserLinkBuilder.resolveEpg(displayedUser, layout, guide.gzip()));
                    epgGzLink = getTextFeildFromHBox(dbGZEpgBox);
                    epgGzLinkButton = getButtonFromHBox(dbGZEpgBox);
                    if (showTinyLinks) {
                        HBox tinyGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"), XCUserLinkBuilder.resolveTinyUrl(guide.tinyGzip()));
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
                    } else {
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox);
                    }
                    epgGZLinks.setSpacing(5);
                }
            }

            VBox content;
            // Only the sections that were built are added, always in the order M3U, raw EPG, gzip
            // EPG, followed by bossLinks.
            if (epgGZLinks != null && epgLinks != null) {
                content = new VBox(m3uLinks, epgLinks, epgGZLinks);
            } else if (epgLinks != null) {
                content = new VBox(m3uLinks, epgLinks);
            } else if (epgGZLinks != null) {
                content = new VBox(m3uLinks, epgGZLinks);
            } else {
                content = new VBox(m3uLinks);
            }
            content.getChildren().add(bossLinks);
            content.setSpacing(25);

            VBox pane = new VBox(layoutBox, content);
            pane.setSpacing(25);

            dialog.getDialogPane().setContent(pane);
            // Run after setContent so that all the fields assigned above are in place; it also
            // refills bossLinks for the displayed user.
            updateLinks(layout);

            Platform.runLater(layoutBox::requestFocus);
        }
    }

    private void updateLinks(Layout layout) {
        User user = users == null
                ? (layout.getEnabledUsers().isEmpty() ? null : layout.getEnabledUsers().get(0))
                : users.getSelectionModel().getSelectedItem();
        bossLinks.getChildren().clear();
        String published = BossExports.links(user);
        for (String line : published.split("\n")) {
            int separator = line.indexOf(": ");
            if (separator > 0) {
                bossLinks.getChildren().add(Utils.getLinkBox(
                        line.substring(0, separator),
                        line.substring(separator + 2)));
            }
        }

        // With no user, only bossLinks changes, and the fields keep the text that updateContent
        // gave them.
        if (user != null) {
            if (m3uLink != null && m3uLinkButton != null) {
                m3uLink.setText(user.getM3uLink(layout));
                m3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getM3uLink(layout)));
            }
            if (tinym3uLink != null && tinyM3uLinkButton != null) {
                if (IPTVBoss.getConfig().getTinyUrlEnabled() && !XCUserLinkBuilder.shouldUseXcLinks()) {
                    tinym3uLink.setText(user.getTinyM3uLink(layout));
                    tinyM3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getTinyM3uLink(layout)));
                }
            }

            updateEpgLink(epgLink, epgLinkButton, XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgLink(layout)));
            updateEpgLink(epgGzLink, epgGzLinkButton, XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgGzLink(layout)));
        }
    }

    /**
     * Does nothing for a row that is not shown. The copy button copies the value captured here,
     * not whatever text is in the field at the time it is clicked.
     */
    private void updateEpgLink(TextField field, Button button, String value) {
        if (field != null && button != null) {
            field.setText(value);
            button.setOnAction(e -> Utils.copyToClipboard(value));
        }
    }

    /**
     * Resolves again on each call with no caching; the gzip variant below does the same.
     */
    private String resolveLayoutEpgLink(Layout layout) {
        return PublishedEpgLinks.resolve(layout, IPTVBoss.getConfig()).raw();
    }

    private String resolveLayoutEpgGzLink(Layout layout) {
        return PublishedEpgLinks.resolve(layout, IPTVBoss.getConfig()).gzip();
    }

    /**
     * Searches only the direct children and returns the first TextField, or null if there is none;
     * getButtonFromHBox does the same for Button.
     */
    private TextField getTextFeildFromHBox(HBox dbM3uBox) {
        for (Node node : dbM3uBox.getChildren()) {
            if (node instanceof TextField) {
                return (TextField) node;
            }
        }
        return null;
    }

    private Button getButtonFromHBox(HBox dbM3uBox) {
        for (Node node : dbM3uBox.getChildren()) {
            if (node instanceof Button) {
                return (Button) node;
            }
        }
        return null;
    }

}
