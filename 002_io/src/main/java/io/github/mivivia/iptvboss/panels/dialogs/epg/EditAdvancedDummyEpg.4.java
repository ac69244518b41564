package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class EditAdvancedDummyEpg {

    private EpgSource epgSource;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;

    private ComboBox<String> outputTimezoneOffset;
    private TextField epgIdField;
    private TextField epgTitleRegex;
    private TextField epgTimeRegex;
    private TextField timeFormat;
    private ComboBox<String> timezoneOffset;
    private TextField epgDateRegex;
    private TextField dateFormatRegex;
    private TextField channelNameRegex;
    private ComboBox<AedChannelNamePriority> channelNamePriority;
    private Label fallbackTesterSourceLabel;
    private TextField titleFormat;
    private TextField descriptionFormat;
    private ComboBox<String> entryDuration;
    private TextField outputtimeFormat;
    private TextField nextEventFormat;
    private TextField nextEventDescriptionFormat;
    private TextField teamDelimiter;
    private TextField hoursBeforeField;
    private TextField hoursAfterField;
    private TextField signingOffLengthField;
    private TextField signingOffCutoffHourField;
    private TextField afterEvent;
    private TextField noEvent;
    private TextField epgLogo;
    private TextField epgCategory;
    private ComboBox<String> epgDuration;

    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;
    private CheckBox allowFuzzyMatch;
    private CheckBox regexFallback;
    private CheckBox normalize;
    private CheckBox showFallbackTesterResult;
    private SearchableComboBox<EpgChannel> fallbackEpgid;

    private TextField testerLookupSourceNameField;

    /**
     * fallbackSourceName is null when the form's own preview is used. lookupSourceName is whatever
     * the lookup resolver returned.
     */
    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel, String fallbackSourceName,
            String lookupSourceName) {}

    record TesterChannelOption(LayoutChannel channel, String label) {}

    /**
     * Builds an unsaved channel from the current form values for the tester.
     */
    private EpgAdvancedDummyChannel buildPreviewChannelFromForm() {
        EpgAdvancedDummyChannel previewChannel = new EpgAdvancedDummyChannel();
        previewChannel.setId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setOriginalId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setTitleRegex(epgTitleRegex.getText());
        previewChannel.setTimeRegex(epgTimeRegex.getText());
        previewChannel.setTimeFormat(timeFormat.getText());
        previewChannel.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setDateRegex(epgDateRegex.getText());
        previewChannel.setDateFormat(dateFormatRegex.getText());
        previewChannel.setLogo(epgLogo.getText());
        previewChannel.setCategory(epgCategory.getText());
        previewChannel.setNames(new ArrayList<>());
        // -100 is used as the source id when the dialog has no EPG source.
        previewChannel.setSourceId(epgSource == null ? -100 : epgSource.getSourceid());
        previewChannel.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setOutputTimeFormat(outputtimeFormat.getText());
        previewChannel.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setChannelNameRegex(channelNameRegex.getText());
        previewChannel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        previewChannel.setOutputTitleFormat(titleFormat.getText());
        previewChannel.setOutputDescriptionFormat(descriptionFormat.getText());
        previewChannel.setNextEventFormat(nextEventFormat.getText());
        previewChannel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        previewChannel.setTeamDelimiter(teamDelimiter.getText());
        previewChannel.setAfterEventFormat(afterEvent.getText());
        previewChannel.setNoEventFormat(noEvent.getText());
        previewChannel.setRegexFallback(regexFallback.isSelected());
        // Stored as null, not an empty string, when no sport is selected. The same applies to
        // leagues, which are joined by comma.
        previewChannel.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        previewChannel.setLeagueIds((leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(",")) : null);
        previewChannel.setMatchByDisplayName(matchByDisplayName.isSelected());
        previewChannel.setMatchByName(matchByName.isSelected());
        previewChannel.setMatchByLocation(matchByLocation.isSelected());
        previewChannel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        previewChannel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
        previewChannel.setSimpleRegexDummy(isSimpleRegexDummySelected());
        previewChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        // An empty string means no fallback channel.
        previewChannel.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
        // Each number falls back to its getter default, which is passed as the second argument.
        previewChannel.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
        previewChannel.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        previewChannel.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        previewChannel.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        previewChannel.setBossEventWindowMinutes(getBossEventWindowMinutes());
        previewChannel.setNormalizeOutput(normalize.isSelected());
        // Every build gets a new timestamp, so two previews built from the same form still differ
        // in this field.
        previewChannel.setSettingsUpdated(System.currentTimeMillis());
        // The result is resolved against the current session defaults, so blank form fields read
        // as their defaults.
        return AedDefaultsService.resolve(previewChannel, getCurrentAedDefaults());
    }

    private TesterPreviewSelection getActiveTesterPreviewSelection() {
        return getActiveTesterPreviewSelection(Instant.now());
    }

    /**
     * Works out which channel the tester previews: the form's own channel, or the first fallback
     * in the chain that succeeds.
     */
    private TesterPreviewSelection getActiveTesterPreviewSelection(Instant operationAnchor) {
        TesterChannelOption selectedOption = channelComboBox == null ? null : channelComboBox.getSelectionModel().getSelectedItem();
        LayoutChannel selectedLayoutChannel = selectedOption == null ? null : selectedOption.channel();
        Channel selectedChannel = selectedLayoutChannel == null ? null : IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
        EpgAdvancedDummyChannel currentPreviewChannel = buildPreviewChannelFromForm();
        // Only an advanced dummy channel can act as a tester fallback. Any other selected
        // EpgChannel leaves this null and the form preview is used.
        EpgAdvancedDummyChannel selectedFallbackChannel = fallbackEpgid != null && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel fallbackChannel ? AedDefaultsService.resolve(fallbackChannel, getCurrentAedDefaults()) : null;
        // One operationAnchor is shared by every success check and lookup-name call, so they all
        // judge events against the same instant.
        return resolveTesterPreviewSelection(currentPreviewChannel, showFallbackTesterResult != null && showFallbackTesterResult.isSelected(), selectedFallbackChannel, selectedChannel, fallbackId -> IPTVBoss.getEpgManger().getAdvancedDummyChannel(fallbackId), (channel, preview) -> hasTesterPreviewSuccess(channel, preview, operationAnchor), (channel, preview) -> resolveTesterLookupSourceName(channel, preview, operationAnchor));
    }

    private EpgAdvancedDummyChannel getActiveTesterPreviewChannel() {
        return getActiveTesterPreviewSelection().previewChannel();
    }

    /**
     * Static, with the lookups passed in, so the fallback walk can run without the dialog's UI.
     */
    static TesterPreviewSelection resolveTesterPreviewSelection(EpgAdvancedDummyChannel currentPreviewChannel,
            boolean showFallbackTesterResult,
            EpgAdvancedDummyChannel selectedFallbackChannel,
            Channel sourceChannel,
            Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
            BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
            BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {

        // Fallback mode needs both the checkbox and a resolved fallback channel.
        if (showFallbackTesterResult && selectedFallbackChannel != null) {
            return resolveFallbackTesterPreviewSelection(selectedFallbackChannel, currentPreviewChannel, sourceChannel, new LinkedHashSet<>(), fallbackChannelResolver, previewSuccessResolver, lookupSourceResolver);
        }

        return new TesterPreviewSelection(currentPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, currentPreviewChannel));
    }

    private static TesterPreviewSelection resolveFallbackTesterPreviewSelection(EpgAdvancedDummyChannel previewChannel,
            EpgAdvancedDummyChannel defaultPreviewChannel,
            Channel sourceChannel,
            Set<String> visitedFallbacks,
            Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
            BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
            BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {

        // A missing fallback resolves to the form's own preview, with no fallback label.
        if (previewChannel == null) {
            return new TesterPreviewSelection(defaultPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, defaultPreviewChannel));
        }

        String previewId = previewChannel.getOutputId();
        // A repeated non-blank output id means the fallback chain loops back on itself, so the
        // walk stops and reports that channel. Null or blank ids are never recorded, so they are
        // not checked for repeats.
        if (previewId != null && !previewId.isBlank() && !visitedFallbacks.add(previewId)) {
            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        // The chain only advances when a source channel is present and this channel fails the
        // preview. With no source channel, the first fallback is returned as is.
        if (sourceChannel != null && !previewSuccessResolver.test(sourceChannel, previewChannel)) {
            // The next fallback is followed only when this channel has regex fallback on and its
            // fallback id resolves. Otherwise this failing channel is still the one shown.
            if (previewChannel.isRegexFallback()) {
                EpgAdvancedDummyChannel nextFallback = fallbackChannelResolver.apply(previewChannel.getFallBackId());
                if (nextFallback != null) {
                    return resolveFallbackTesterPreviewSelection(nextFallback, defaultPreviewChannel, sourceChannel, visitedFallbacks, fallbackChannelResolver, previewSuccessResolver, lookupSourceResolver);
                }
            }
            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
    }

    private boolean hasTesterPreviewSuccess(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        return hasTesterPreviewSuccess(chan, previewChannel, Instant.now());
    }

    /**
     * Success needs the regex preview to pass under session defaults. When sports are configured,
     * the event match decides as well.
     */
    private boolean hasTesterPreviewSuccess(Channel chan, EpgAdvancedDummyChannel previewChannel, Instant operationAnchor) {
        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        boolean regexPreviewSuccess = hasSuccessfulTesterRegexPreviewUsingSessionDefaults(chan, previewChannel);

        // Sports matching runs only when both leagues and sport ids are set. Otherwise the regex
        // preview decides alone.
        if (!previewLeagues.isEmpty() && !previewChannel.getSportsIdsList().isEmpty()) {
            // This sets a temporary lookup name on the real channel. The finally block clears it
            // even if the matcher throws, so the channel is never left changed.
            AEDChannelUpdater.applyCustomSportsLookupName(chan);
            List<BossEvent> events;
            try {
                events = IPTVBoss.getMatcherService().getTesterChannelNameMatches(chan, previewChannel, previewLeagues, getTesterPreviewMatchOptions(previewChannel), getTesterPreviewTeamDelimiters(previewChannel), null, operationAnchor);
            } finally {
                chan.clearAedLookupChannelName();
            }
            Optional<BossEvent> optEvent = events.stream().findFirst();
            if (optEvent.isEmpty()) {
                // When no sports event matches, success depends on regex fallback being on and the
                // regex preview passing.
                return previewChannel.isRegexFallback() && regexPreviewSuccess;
            } else {
                // previewLeagues is non-empty here, so getFirst is safe. Only the first league is
                // checked for the ESPN+ uid.
                boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                if (!isESPNPlus) {
                    return regexPreviewSuccess;
                }
                BossEvent event = optEvent.get();
                // An event with no id, no series, or series "s:200" counts as no match.
                boolean isEmpty = event.id() == null || event.id().isEmpty() || event.series() == null || event.series().equalsIgnoreCase("s:200");
                if (isEmpty) {
                    return previewChannel.isRegexFallback() && regexPreviewSuccess;
                }
                // An ESPN+ event only counts if it maps to an ESPN event.
                return BossSportUtils.getESPNEventFromESPNPlusEvent((event)) != null && regexPreviewSuccess;
            }
        }
        return regexPreviewSuccess;
    }

    static boolean hasSuccessfulTesterRegexPreview(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        if (chan == null || previewChannel == null) {
            return false;
        }

        // Names are tried in resolver order, and the first one that passes wins.
        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(chan, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName, EpgAdvancedDummyChannel previewChannel) {
        // Uses freshly loaded defaults, not the session defaults the dialog passes to the
        // three-argument form.
        return hasSuccessfulTesterRegexPreview(candidateName, previewChannel, AedDefaultsService.loadDefaults());
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName,
            EpgAdvancedDummyChannel previewChannel,
            AedDefaultsService.Defaults defaults) {
        if (candidateName == null || candidateName.isBlank() || previewChannel == null) {
            return false;
        }

        // Resolving again fills blank fields from the defaults before any regex runs.
        previewChannel = AedDefaultsService.resolve(previewChannel, defaults);

        List<String> titles = RegexAEDService.getAEDTitleParts(candidateName, previewChannel.getTitleRegex(), false);
        if (titles.isEmpty()) {
            return false;
        }

        // The date regex is optional. If it is set, it must compile and match.
        if (previewChannel.getDateRegex() != null && !previewChannel.getDateRegex().isBlank()) {
            RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(previewChannel.getDateRegex(), candidateName);
            if (!dateResult.hasMatch() || dateResult.invalidRegex()) {
                return false;
            }
        }

        // A simple regex dummy needs only a title match, plus a date match when a date regex is
        // set.
        if (previewChannel.isSimpleRegexDummy()) {
            return true;
        }

        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isBlank()) {
            return false;
        }

        RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(previewChannel.getTimeRegex(), candidateName);
        if (!timeResult.hasMatch() || timeResult.invalidRegex()) {
            return false;
        }

        // The time format can list several patterns separated by ';'. For example, "h:mma;HH:mm"
        // gives two formats to try. A null format is treated as an empty string.
        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat()).split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        return RegexAEDService.getLocalTime(timeResult.value(), timeFormats) != null;
    }

    private boolean hasSuccessfulTesterRegexPreviewUsingSessionDefaults(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        if (channel == null || previewChannel == null) return false;

        AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel, defaults))
                return true;
        }
        return false;
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel, EpgAdvancedDummyChannel previewChannel, String candidateName) {
        return candidateProducesSuccessfulTesterPreview(sourceChannel, previewChannel, candidateName, Instant.now());
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel,
            EpgAdvancedDummyChannel previewChannel,
            String candidateName,
            Instant operationAnchor) {
        // The regex check runs first, so the matcher is never called for a name that fails it.
        if (!hasSuccessfulTesterRegexPreview(candidateName, previewChannel, getCurrentAedDefaults()))
            return false;

        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        if (previewLeagues.isEmpty() || previewChannel.getSportsIdsList().isEmpty())
            return true;

        // A channel holding only this name makes the matcher consider this candidate alone, not
        // the source's other names.
        Channel candidateChannel = createSingleCandidatePreviewChannel(sourceChannel, candidateName);

        List<BossEvent> events = IPTVBoss.getMatcherService().getTesterChannelNameMatches(candidateChannel, previewChannel, previewLeagues, getTesterPreviewMatchOptions(previewChannel), getTesterPreviewTeamDelimiters(previewChannel), null, operationAnchor);

        BossEvent event = events.isEmpty() ? null : events.getFirst();
        if (event == null) {
            // No event is a failure unless regex fallback is on. The regex already passed above.
            return previewChannel.isRegexFallback();
        }
        return true;
    }

    /**
     * Copies only the source id and stale-event flag from the source. Both names are set to the
     * candidate.
     */
    private Channel createSingleCandidatePreviewChannel(Channel sourceChannel, String candidateName) {
        Channel candidateChannel = new Channel();
        if (sourceChannel != null) {
            candidateChannel.setSourceId(sourceChannel.getSourceId());
            candidateChannel.setStaleEventName(sourceChannel.isStaleEventName());
        }
        candidateChannel.setChannelName(candidateName);
        candidateChannel.setOrginalChannelName(candidateName);
        return candidateChannel;
    }

    /**
     * Does nothing if the field has not been built. Null text is shown as empty.
     */
    private void updateTesterLookupSourceNameField(String lookupSourceName) {
        if (testerLookupSourceNameField != null) {
            testerLookupSourceNameField.setText(lookupSourceName == null ? "" : lookupSourceName);
        }
    }

    private static String getTesterFallbackSourceText(EpgAdvancedDummyChannel previewChannel) {
        // Gives "Fallback: " plus the output id, or an empty string when there is no id.
        return (previewChannel == null || previewChannel.getOutputId() == null || previewChannel.getOutputId().isBlank()) ? "" : ("Fallback: " + previewChannel.getOutputId());
    }

    /**
     * Does nothing if the label has not been built. Null text is shown as empty.
     */
    private void updateFallbackTesterSourceLabel(String labelText) {
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText(labelText == null ? "" : labelText);
        }
    }
}
