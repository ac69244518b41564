package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class EditAdvancedDummyEpg {
    private EpgAdvancedDummyChannel chan;
    private ComboBox<TesterChannelOption> channelComboBox;
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel, localDateLabel, localDateTimeLabel, localOutputDateTimeLabel;
    private Label nextEventFormatLabel, nextEventDescriptionFormatLabel;
    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private Label testerOutputWindowNotice;
    private ImageView outputSampleLogoView;
    private TextField epgLogo;

    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel, String fallbackSourceName, String lookupSourceName) {
    }

    record TesterChannelOption(LayoutChannel channel, String label) {
    }

    /**
     * Returns an empty list when the channel has no league ids, which sends the preview down the
     * regex path.
     */
    private List<BossLeague> getTesterPreviewLeagues(EpgAdvancedDummyChannel previewChannel) {
        if (previewChannel == null || previewChannel.getLeagueIds() == null || previewChannel.getLeagueIds().isBlank()) {
            return List.of();
        }

        List<BossLeague> leagues = IPTVBoss.getEpgManger().getBossLeaguesByIds(
                BossSportUtils.getLeaguesAsList(previewChannel.getLeagueIds()));
        // Without a sports filter every resolved league is kept; null entries for ids that did not
        // resolve are dropped.
        if (previewChannel.getSportsIdsList().isEmpty()) {
            return leagues.stream().filter(Objects::nonNull).toList();
        }

        // Keeps only leagues whose sport uid equals one of the sports ids, ignoring case.
        return leagues.stream()
                .filter(league -> league != null && previewChannel.getSportsIdsList().stream()
                        .anyMatch(sportId -> sportId.equalsIgnoreCase(league.sportUid())))
                .toList();
    }

    /**
     * Map.of is immutable; the keys are the option names the matcher reads.
     */
    private Map<String, Boolean> getTesterPreviewMatchOptions(EpgAdvancedDummyChannel previewChannel) {
        return Map.of(
                "matchByDisplayName", previewChannel.isMatchByDisplayName(),
                "matchByName", previewChannel.isMatchByName(),
                "matchByLocation", previewChannel.isMatchByLocation(),
                "matchByAbbreviation", previewChannel.isMatchByAbbreviation(),
                "useFuzzyMatching", previewChannel.isUseFuzzyMatching()
        );
    }

    private List<String> getTesterPreviewTeamDelimiters(EpgAdvancedDummyChannel previewChannel) {
        String teamDelimiterText = previewChannel.getTeamDelimiter();
        // Split drops trailing empties, so "vs;@;" gives ["vs", "@"]; the returned list is
        // fixed-size.
        return teamDelimiterText == null || teamDelimiterText.isEmpty()
                ? List.of()
                : Arrays.asList(teamDelimiterText.split(";"));
    }

    private void updatePreviewLogo(BossEvent event, EpgAdvancedDummyChannel previewChannel) {
        if (outputSampleLogoView == null) {
            return;
        }

        String logoUrl = null;
        if (event != null) {
            // Picks the American logo or the versus logo from the matched event; with portrait
            // icons every ".png" becomes "_PORTRAIT.png", so "x/a.png" becomes "x/a_PORTRAIT.png".
            logoUrl = previewChannel != null && previewChannel.isUseAmericanLogo() ? event.americanLogo() : event.vsLogo();
            boolean usePortraitIcons = IPTVBoss.getConfig().isUsePortraitIcons();
            if (usePortraitIcons && logoUrl != null && !logoUrl.isEmpty()) {
                logoUrl = logoUrl.replace(".png", "_PORTRAIT.png");
            }
        }

        // With no event logo, the channel's own logo is used, or the logo text field when there is
        // no preview channel.
        if (logoUrl == null || logoUrl.isBlank()) {
            logoUrl = previewChannel == null ? epgLogo.getText() : previewChannel.getLogo();
        }

        if (logoUrl == null || logoUrl.isBlank()) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
            return;
        }

        try {
            // Loads in the background, so fetch errors do not throw; only a malformed URL raises
            // IllegalArgumentException.
            Image previewImage = new Image(logoUrl.trim(), true);
            outputSampleLogoView.setImage(previewImage);
            outputSampleLogoView.setVisible(true);
        } catch (IllegalArgumentException ex) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    private void updateTestOutput() {
        updateTestOutput(Instant.now());
    }

    /**
     * One anchor instant is shared by preview selection, matching and the window notice, so every
     * step judges "now" identically.
     */
    private void updateTestOutput(Instant operationAnchor) {
        Logger logger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        logger.write("Updating Test Output", LogLevel.INFO);
        if (testerOutputWindowNotice != null) {
            testerOutputWindowNotice.setText("");
        }

        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection(operationAnchor);
        EpgAdvancedDummyChannel previewChannel = previewSelection.previewChannel();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());

        // A null format becomes "", and "".split(";") yields one empty entry, not an empty list;
        // "dd/MM;MM-dd" yields ["dd/MM", "MM-dd"].
        String[] dateFormatsArray = (previewChannel.getDateFormat() == null ? "" : previewChannel.getDateFormat()).split(";");
        ArrayList<String> dateFormats = new ArrayList<>(Arrays.asList(dateFormatsArray));

        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat()).split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));

        if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
            Channel chan = IPTVBoss.getSourceManager().getChannel(
                    channelComboBox.getSelectionModel().getSelectedItem().channel());
            AEDChannelUpdater.applyCustomSportsLookupName(chan);

            try {
                updateChannelName(previewChannel);

                List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);

                // Event matching needs both resolved leagues and a sports filter; otherwise only
                // the regex extraction runs, even though leagues alone are returned when no sports
                // ids are set.
                if (!previewLeagues.isEmpty() && !previewChannel.getSportsIdsList().isEmpty()) {
                    updateSportsPreviewDateTime(chan, dateFormats, timeFormats, previewChannel);

                    List<BossEvent> events = IPTVBoss.getMatcherService().getTesterChannelNameMatches(
                            chan,
                            previewChannel,
                            previewLeagues,
                            getTesterPreviewMatchOptions(previewChannel),
                            getTesterPreviewTeamDelimiters(previewChannel),
                            null,
                            operationAnchor);

                    // ESPN+ handling is decided by the first preview league only; getFirst cannot
                    // fail because line 156 requires a non-empty league list.
                    boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                    BossLeague league;
                    // Only the first match is previewed; any further matches are ignored.
                    BossEvent matchedEvent = events.isEmpty() ? null : events.getFirst();

                    if (matchedEvent != null) {
                        if (testerOutputWindowNotice != null) {
                            testerOutputWindowNotice.setText(
                                    getTesterOutputWindowNotice(matchedEvent, previewChannel, operationAnchor));
                        }

                        BossEvent event = matchedEvent;
                        boolean foundMatchingEvent = true;
                        league = BossSportUtils.getLeagueFromEvent(previewLeagues, event);

                        if (isESPNPlus) {
                            // An ESPN+ match with no id, no series, or series "s:200" is not
                            // converted and is shown through the raw-event branch below.
                            if (event.id() == null || event.id().isEmpty() || event.series() == null || event.series().equalsIgnoreCase("s:200")) {
                                foundMatchingEvent = false;
                            } else {
                                BossEvent espnEvent = BossSportUtils.getESPNEventFromESPNPlusEvent(event);
                                if (espnEvent != null) {
                                    // The league must be taken from the ESPN+ event before event
                                    // is reassigned, because the lookup needs the original ESPN+
                                    // event.
                                    league = BossSportUtils.getLeagueFromESPNPlusEvent(event);
                                    event = espnEvent;
                                } else {
                                    // A failed ESPN+ to ESPN conversion still shows the matched
                                    // ESPN+ event, only without a league.
                                    foundMatchingEvent = false;
                                }
                            }
                        }

                        if (foundMatchingEvent) {
                            updatePreviewLogo(event, previewChannel);
                            String title = BossSportUtils.getEventTitle(league, event, previewChannel.isUseAmericanLogo());
                            List<String> eventPreviewTitles =
                                    getEventPreviewTitles(title, getTitles(chan, false, previewChannel));
                            updateChannelName(previewChannel, league, event, getTesterChannelNameTeam(chan, previewChannel, previewLeagues, isESPNPlus));

                            // With no title regex, the extracted-title label shows the matched
                            // title instead, or a placeholder when that title is blank.
                            if (previewChannel.getTitleRegex() == null || previewChannel.getTitleRegex().isBlank()) {
                                extractedTitle.setText(title == null || title.isBlank() ? "Using matched event title" : title);
                            }

                            // startTime must carry an offset or zone; a DateTimeParseException is
                            // not caught here and skips the label updates, though the finally
                            // block still runs.
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            // Keeps the event's own wall-clock time and offset; no conversion to
                            // the system zone happens.
                            LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
                            String[] teams = new String[0];

                            // "Signing Off" is the fallback when no after-event format is set.
                            updateLabel(afterEventFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getAfterEventFormat(), "Signing Off", league, event, previewChannel);
                            updateLabel(nextEventFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), league, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased(), league, event), league, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), league, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, eventPreviewTitles, localDateTime.toLocalDate(), localDateTime.toLocalTime(), teams, previewChannel.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), league, event, previewChannel);
                        } else {
                            // Matched event that could not be resolved to a league: the event name
                            // is the title and null is passed for the league.
                            updatePreviewLogo(event, previewChannel);
                            updateChannelName(previewChannel, null, event);

                            String title = event.name();
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            LocalDate localDate = zonedDateTime.toLocalDate();
                            LocalTime localTime = zonedDateTime.toLocalTime();
                            String[] teams = new String[0];
                            List<String> eventPreviewTitles =
                                    getEventPreviewTitles(title, getTitles(chan, false, previewChannel));

                            updateLabel(afterEventFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getAfterEventFormat(), "Signing Off", null, event, previewChannel);
                            updateLabel(nextEventFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased(), null, event), null, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, eventPreviewTitles, localDate, localTime, teams, previewChannel.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, event, previewChannel);
                        }
                    } else {
                        // No event matched: either fall back to regex extraction or blank the
                        // computed labels, depending on the channel setting.
                        if (previewChannel.isRegexFallback()) {
                            updatePreviewLogo(null, previewChannel);
                            doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                        } else {
                            resetComputedPreviewLabels();
                        }
                    }
                } else {
                    updatePreviewLogo(null, previewChannel);
                    doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                }
            } finally {
                // Runs on every path, including when matching or date parsing throws, so the
                // lookup name applied at line 149 never stays on the shared channel after the
                // preview.
                chan.clearAedLookupChannelName();
            }
        } else {
            // With no tester channel selected there is nothing to match, so every preview label is
            // reset.
            resetPreviewLabels();
        }
    }

    /**
     * Builds every output label from regex-extracted titles, date and time, with no league or
     * event.
     */
    private void doRegexUpdates(ArrayList<String> dateFormats, ArrayList<String> timeFormats, Channel chan, EpgAdvancedDummyChannel previewChannel) {
        List<String> titles = getTitles(chan, true, previewChannel);
        LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
        LocalTime localTime = null;
        // Simple regex dummies skip time extraction, so a null time is passed to every label.
        if (!previewChannel.isSimpleRegexDummy()) {
            localTime = getTimeRegex(chan, timeFormats, localDate, previewChannel);
        }
        // Teams are split from the extracted titles using the channel's team delimiter.
        String[] teams = Utils.getTeams(titles, previewChannel.getTeamDelimiter());

        updateLabel(afterEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getAfterEventFormat(), "Signing Off", null, null, previewChannel);
        updateLabel(nextEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, null, previewChannel);
        updateLabel(nextEventDescriptionFormatLabel, titles, localDate, localTime, teams, previewChannel.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased(), null, null), null, null, previewChannel);
        updateLabel(outputTitleFormatLabel, titles, localDate, localTime, teams, previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, null, previewChannel);
        updateLabel(outputDescriptionFormatLabel, titles, localDate, localTime, teams, previewChannel.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(), !previewChannel.isRegexBased()), null, null, previewChannel);
    }

    /**
     * Fills the extracted date and time labels on the sports path, where the output labels come
     * from the matched event.
     */
    private void updateSportsPreviewDateTime(Channel chan,
                                             ArrayList<String> dateFormats,
                                             ArrayList<String> timeFormats,
                                             EpgAdvancedDummyChannel previewChannel) {
        getTitles(chan, true, previewChannel);
        // Without a time regex the date is not parsed either, and all six date and time labels are
        // blanked.
        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isEmpty()) {
            extractedTime.setText("");
            extractedDate.setText("");
            localTimeLabel.setText("");
            localDateLabel.setText("");
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
            return;
        }
        LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
        getTimeRegex(chan, timeFormats, localDate, previewChannel);
    }

    /**
     * Refreshes the source labels and channel name for the current selection without running event
     * matching.
     */
    private void updateChannelName() {
        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());
        updateChannelName(previewSelection.previewChannel());
    }

    static String resolveWinningLookupSourceName(Channel channel,
                                                 EpgAdvancedDummyChannel previewChannel,
                                                 java.util.function.Predicate<String> candidatePreviewSuccessResolver) {
        return resolveWinningLookupSourceName(channel, previewChannel, null, candidatePreviewSuccessResolver);
    }

    /**
     * Resolution order: first candidate accepted by the predicate, in the resolver's order; then
     * the trimmed current name; then the channel's trimmed lookup name; then the original name,
     * falling back to the channel name, trimmed, or "" when both are null.
     */
    static String resolveWinningLookupSourceName(Channel channel,
                                                 EpgAdvancedDummyChannel previewChannel,
                                                 String currentTxtName,
                                                 java.util.function.Predicate<String> candidatePreviewSuccessResolver) {
        // A null channel always resolves to "".
        if (channel == null) {
            return "";
        }

        // Work on a copy so candidate lookup names can be tried without changing the source channel
        Channel lookupChannel = new Channel();
        lookupChannel.setChannelName(channel.getChannelname());
        lookupChannel.setOrginalChannelName(channel.getOrginalChannelName());
        lookupChannel.setAedLookupChannelName(channel.getAedLookupChannelName());
        lookupChannel.setActiveAedLookupChannelName(channel.getActiveAedLookupChannelName());
        lookupChannel.setUseAedLookupChannelName(channel.isUseAedLookupChannelName());

        boolean hasCurrentTxtName = currentTxtName != null && !currentTxtName.isBlank();
        // A non-blank current name replaces the active lookup name on the copy and turns its use
        // on, so the resolver offers it as a candidate.
        if (hasCurrentTxtName) {
            lookupChannel.setActiveAedLookupChannelName(currentTxtName);
            lookupChannel.setUseAedLookupChannelName(true);
        }

        String originalChannelName = channel.getOrginalChannelName();
        // A blank original name falls back to the current channel name.
        if (originalChannelName == null || originalChannelName.isBlank()) {
            originalChannelName = channel.getChannelname();
        }
        originalChannelName = originalChannelName == null ? "" : originalChannelName.trim();

        // With no preview channel no candidates are tried and only the fallbacks apply.
        if (previewChannel != null) {
            for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(lookupChannel, previewChannel)) {
                if (candidatePreviewSuccessResolver.test(candidateName)) {
                    // The winning candidate is returned as the resolver gave it, without trimming.
                    return candidateName;
                }
            }
        }

        if (hasCurrentTxtName) {
            return currentTxtName.trim();
        }
        if (channel.getAedLookupChannelName() != null && !channel.getAedLookupChannelName().isBlank()) {
            return channel.getAedLookupChannelName().trim();
        }
        return originalChannelName;
    }

    private String resolveTesterLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        return resolveTesterLookupSourceName(channel, previewChannel, Instant.now());
    }

    private String resolveTesterLookupSourceName(Channel channel,
                                                 EpgAdvancedDummyChannel previewChannel,
                                                 Instant operationAnchor) {
        return resolveWinningLookupSourceName(
                channel,
                previewChannel,
                IPTVBoss.getSourceManager() == null ? null : AEDChannelUpdater.resolveCustomSportsLookupName(channel),
                candidateName -> candidateProducesSuccessfulTesterPreview(channel, previewChannel, candidateName, operationAnchor));
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel) {
        updateChannelName(previewChannel, null, null);
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel, BossLeague league, BossEvent event) {
        updateChannelName(previewChannel, league, event, null);
    }

}
