/*
 * Opens a modal dialog where the user picks favourite teams for a layout group from every team in
 * the leagues of the given dummy EPG channels. Leagues are gathered first, then their teams are
 * merged by uid into one combo box, with the group's current favourites pre-selected. The two
 * checkboxes write their flags to the group and database as soon as they are toggled, independent
 * of OK or Cancel. Only the team selection waits for OK, where old and new uid lists are packed
 * into a LayoutGroupModifyEvent for the app's event handler.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossFavoriteTeam;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

public class FavouriteTeamSelector {

    /**
     * Filled and read only inside the constructor; the result converter reads the selection from
     * it when OK is pressed.
     */
    private MultiSelectComboBox<BossFavoriteTeam> teamsComboBox;

    public FavouriteTeamSelector(LayoutGroup layoutGroup, List<EpgAdvancedDummyChannel> epgChans, ArrayList<LayoutChannel> channelList) {
        final Dialog<LayoutGroup> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setTitle("Favourite Teams Selector");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // A set, so a league reached through several channels is listed once; channels with no
        // leagues and null entries are skipped below.
        Set<BossLeague> bossLeagues = new HashSet<>();
        for (EpgAdvancedDummyChannel channel : epgChans) {
            List<BossLeague> channelLeagues = BossSportUtils.getLeagues(channel);
            if (channelLeagues == null) {
                continue;
            }
            for (BossLeague bossLeague : channelLeagues) {
                if (bossLeague == null) {
                    continue;
                }
                bossLeagues.add(bossLeague);
            }
        }
        // With no leagues there are no teams to offer, so the constructor returns without ever
        // showing the dialog.
        if (bossLeagues.isEmpty()) {
            return;
        }
        Set<BossFavoriteTeam> teams = new HashSet<>();
        for (BossLeague bossLeague : bossLeagues) {
            for (BossTeam team : bossLeague.teams()) {
                // Teams are matched by uid, not by the set's own equality, so the same team seen
                // in two leagues becomes one entry. This is a linear scan of the set for each
                // team.
                BossFavoriteTeam existingTeam = teams.stream().filter(t -> t.uid().equals(team.uid())).findFirst().orElse(null);
                if (existingTeam == null) {
                    teams.add(new BossFavoriteTeam(team.uid(), bossLeague.abbreviation(), team.displayName()));
                } else {
                    // The entry is replaced, not edited: a team already seen under league L1 and
                    // then found in L2 ends up as one entry whose league name is "L1, L2".
                    teams.remove(existingTeam);
                    teams.add(new BossFavoriteTeam(team.uid(), existingTeam.leagueName() + ", " + bossLeague.abbreviation(), team.displayName()));
                }
            }
        }
        teamsComboBox = new MultiSelectComboBox<>(500.0);
        teamsComboBox.setMinWidth(400.0);
        // The list takes the HashSet's iteration order, so teams appear in no sorted order.
        teamsComboBox.setItems(FXCollections.observableList(teams.stream().toList()));
        for (BossFavoriteTeam team : teamsComboBox.getItems()) {
            if (layoutGroup.getFavoriteTeams().contains(team.uid())) {
                teamsComboBox.setItemAsSelected(team);
            }
        }
        CheckBox checkBox = new CheckBox("Move ALL Team Channels where my \n Favorite Team is Playing in the Next Event");
        checkBox.setSelected(layoutGroup.isIncludeAwayTeamChannels());
        // Persists immediately on each toggle, so the change stays even if the dialog is later
        // cancelled.
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            layoutGroup.setIncludeAwayTeamChannels(newValue);
            IPTVBoss.getDatabase().updateLayoutGroup(layoutGroup);
        });
        // Follows the same immediate-save pattern as the first checkbox.
        CheckBox checkbox2 = new CheckBox("Only Move Favorite Events Happening within 24 Hours");
        checkbox2.setSelected(layoutGroup.isOnlyEventsWithin24());
        checkbox2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            layoutGroup.setOnlyEventsWithin24(newValue);
            IPTVBoss.getDatabase().updateLayoutGroup(layoutGroup);
        });
        VBox box = new VBox(teamsComboBox, checkBox, checkbox2);
        box.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);
        // Deferred until after the dialog is laid out, so the focus request is not lost.
        Platform.runLater(teamsComboBox::requestFocus);
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                List<BossFavoriteTeam> selectedTeams = teamsComboBox.getSelectedItems();
                String teamUids = getBossTeamsAsString(selectedTeams);
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                // Both sides use the same ';'-joined uid format, the previous favourites first and
                // the new selection second, so the modify event can compare them.
                String[] values = Utils.getArrayValues(getTeamsAsString(layoutGroup.getFavoriteTeams()), teamUids);
                toChange.put(LayoutGroupComponent.TEAMS, values);
                // The group is not changed here; the update is left to the queued event, which
                // also gets the channel list to act on.
                IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(layoutGroup, toChange, channelList));
                return layoutGroup;
            }
            // Cancel or closing the window leaves the team selection untouched.
            return null;
        });
        dialog.showAndWait();
    }

    /**
     * Joins the uids with ';' and cuts the trailing separator, so uids 7 and 9 give "7;9"; an
     * empty list gives "".
     */
    private static String getBossTeamsAsString(List<BossFavoriteTeam> teams) {
        StringBuilder teamsString = new StringBuilder();
        for (BossFavoriteTeam team : teams) {
            teamsString.append(team.uid()).append(";");
        }
        if (teamsString.isEmpty()) {
            return "";
        }
        return teamsString.substring(0, teamsString.length() - 1);
    }

    /**
     * Same joining as above, but for plain uid strings such as the group's stored favourites.
     */
    private static String getTeamsAsString(List<String> teams) {
        StringBuilder teamsString = new StringBuilder();
        for (String team : teams) {
            teamsString.append(team).append(";");
        }
        if (teamsString.isEmpty()) {
            return "";
        }
        return teamsString.substring(0, teamsString.length() - 1);
    }
}
