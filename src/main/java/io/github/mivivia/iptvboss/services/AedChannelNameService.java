/*
 * Builds the display name for an advanced dummy channel from its configured channel-name setting,
 * falling back to the dummy channel's own name whenever a name cannot be produced. The public
 * overloads all funnel into the private eight-argument resolve. That method returns the fallback
 * when there is no configuration or no template, and treats a template with no recognized
 * placeholder as a plain regular expression applied to the candidate lookup names. Otherwise it
 * gathers title parts using the title regex and hands them to resolveTemplate, which assembles
 * titles and fills placeholders through BossSportUtils. resolveStoredRegex rebuilds the candidate
 * names and titles from a saved assignment or event before taking the same path.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AedChannelNameService {

    /**
     * Hour:minute formatter passed as the time format to every template rendering below.
     */
    private static final DateTimeFormatter TEMPLATE_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private AedChannelNameService() {
    }

    /**
     * Convenience overload with no team and no channel prefix.
     */
    public static String resolve(EpgAdvancedDummyChannel aed,
                                 Channel dummy,
                                 BossLeague league,
                                 BossEvent event) {
        return resolve(aed, dummy, league, event, null);
    }

    public static String resolve(EpgAdvancedDummyChannel aed,
                                 Channel dummy,
                                 BossLeague league,
                                 BossEvent event,
                                 BossTeam team) {
        return resolve(aed, dummy, league, event, team, null);
    }

    /**
     * Candidates are the resolver's ordered lookup names, and no stored titles are supplied, so
     * title parts can only come from parsing those names with the title regex.
     */
    public static String resolve(EpgAdvancedDummyChannel aed,
                                 Channel dummy,
                                 BossLeague league,
                                 BossEvent event,
                                 BossTeam team,
                                 String channelPrefix) {
        return resolve(aed, dummy, league, event, team, channelPrefix,
                AedChannelNameResolver.getOrderedLookupNames(dummy, aed), List.of());
    }

    /**
     * Candidate order is the assignment's matched lookup name, then the event's regex lookup name,
     * then the ordered lookup names; the LinkedHashSet drops repeats but keeps each name at its
     * first position, so a matched name that is also a lookup name is tried once, first.
     */
    public static String resolveStoredRegex(EpgAdvancedDummyChannel aed,
                                            Channel dummy,
                                            AedChannelAssignment assignment,
                                            AedEvent event,
                                            String channelPrefix) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (assignment != null && assignment.matchedLookupName() != null && !assignment.matchedLookupName().isBlank()) {
            candidates.add(assignment.matchedLookupName());
        }
        if (event != null && event.regexLookupName() != null && !event.regexLookupName().isBlank()) {
            candidates.add(event.regexLookupName());
        }
        candidates.addAll(AedChannelNameResolver.getOrderedLookupNames(dummy, aed));

        // Titles come from the assignment's parsedTitles, or from the event summary when those are
        // null or blank.
        String parsedPayload = assignment == null ? null : assignment.parsedTitles();
        if ((parsedPayload == null || parsedPayload.isBlank()) && event != null) {
            parsedPayload = event.summary();
        }
        // Stored titles are joined with the unit separator character
        List<String> parsedTitles = parsedPayload == null || parsedPayload.isBlank()
                ? List.of()
                : Arrays.asList(parsedPayload.split("\u001f", -1));
        // Splitting with limit -1 keeps trailing empty entries; resolveTemplate later drops blank
        // ones. League and team are passed as null, so sports data comes only from the converted
        // event.
        return resolve(
                aed,
                dummy,
                null,
                event == null ? null : event.toBossEvent(),
                null,
                channelPrefix,
                new ArrayList<>(candidates),
                parsedTitles
        );
    }

    private static String resolve(EpgAdvancedDummyChannel aed,
                                  Channel dummy,
                                  BossLeague league,
                                  BossEvent event,
                                  BossTeam team,
                                  String channelPrefix,
                                  List<String> candidateNames,
                                  List<String> storedRegexTitles) {
        // The fallback is computed up front because every early exit below returns it.
        String fallbackName = getFallbackName(dummy);
        if (aed == null) {
            return fallbackName;
        }

        String template = aed.getChannelNameRegex();
        if (template == null || template.isBlank()) {
            return fallbackName;
        }
        // A template with none of the known placeholders is used as a regex whose match becomes
        // the name.
        if (!usesAdvancedChannelNameTemplate(template)) {
            return getPlainRegexMatch(candidateNames, template, fallbackName);
        }

        // Stored titles are used only when no candidate yields title parts; the first candidate
        // with a non-empty parse wins and later ones are ignored.
        List<String> regexTitles = storedRegexTitles;
        for (String name : candidateNames) {
            List<String> parsedTitles = RegexAEDService.getAEDTitleParts(name, aed.getTitleRegex(), false);
            if (!parsedTitles.isEmpty()) {
                regexTitles = parsedTitles;
                break;
            }
        }

        // Channels that are not regex-based are treated as sports-based, which makes an event
        // mandatory in resolveTemplate.
        return resolveTemplate(
                template,
                fallbackName,
                regexTitles,
                !aed.isRegexBased(),
                aed.getTeamDelimiter(),
                aed.isNormalizeOutput(),
                aed.isUseAmericanLogo(),
                league,
                event,
                team,
                channelPrefix
        );
    }

    /**
     * Overload with no channel prefix.
     */
    public static String resolveTemplate(String template,
                                         String fallbackName,
                                         List<String> titleParts,
                                         boolean sportsBased,
                                         String teamDelimiter,
                                         boolean normalize,
                                         boolean useAmericanLogo,
                                         BossLeague league,
                                         BossEvent event,
                                         BossTeam team) {
        return resolveTemplate(template, fallbackName, titleParts, sportsBased, teamDelimiter,
                normalize, useAmericanLogo, league, event, team, null);
    }

    public static String resolveTemplate(String template,
                                         String fallbackName,
                                         List<String> titleParts,
                                         boolean sportsBased,
                                         String teamDelimiter,
                                         boolean normalize,
                                         boolean useAmericanLogo,
                                         BossLeague league,
                                         BossEvent event,
                                         BossTeam team,
                                         String channelPrefix) {
        if (template == null || template.isBlank()) {
            return fallbackName;
        }

        // A sports-based name cannot be built without an event, so the fallback is returned.
        if (sportsBased && event == null) {
            return fallbackName;
        }

        // Title order matters: for sports-based channels the event title sits at index 0, followed
        // by the non-blank title parts in their original order.
        List<String> titles = new ArrayList<>();
        if (sportsBased) {
            // If the utility gives no title, the event name is used, then the short name; when
            // both are blank the fallback is returned.
            String eventTitle = BossSportUtils.getEventTitle(league, event, useAmericanLogo);
            if (eventTitle == null || eventTitle.isBlank()) {
                eventTitle = event == null ? "" : firstNonBlank(event.name(), event.shortName());
            }
            if (eventTitle == null || eventTitle.isBlank()) {
                return fallbackName;
            }
            titles.add(eventTitle);
        }
        if (titleParts != null) {
            titles.addAll(titleParts.stream()
                    .filter(value -> value != null && !value.isBlank())
                    .toList());
        }

        // {team} is an alias for {team1}; the replace is case-sensitive, so only the exact
        // lowercase form is rewritten, e.g. "{team} live" becomes "{team1} live".
        String normalizedTemplate = template.replace("{team}", "{team1}");
        String resolved;

        // With an event, the event-aware overload fills placeholders from league, event and team,
        // and the final flag is true when no league was given.
        if (event != null) {
            resolved = BossSportUtils.getChannelNameSectionText(
                    normalizedTemplate,
                    normalizedTemplate,
                    titles,
                    null,
                    null,
                    null,
                    null,
                    TEMPLATE_TIME_FORMAT,
                    league,
                    event,
                    team,
                    normalize,
                    channelPrefix,
                    league == null
            );
        } else {
            // Without an event, team names come only from splitting a title on the team delimiter.
            resolved = BossSportUtils.getChannelNameSectionText(
                    normalizedTemplate,
                    normalizedTemplate,
                    titles,
                    null,
                    getTeams(titles, teamDelimiter),
                    TEMPLATE_TIME_FORMAT,
                    normalize,
                    channelPrefix
            );
        }

        // Any brace left in the output counts as an unfilled placeholder, so even a literal brace
        // in the result triggers the fallback.
        if (resolved == null || resolved.isBlank() || resolved.contains("{")) {
            return fallbackName;
        }
        return resolved.trim();
    }

    /**
     * Case-insensitive substring test; the open-ended checks such as "{title", "{league", "{team"
     * and "{if" match any placeholder beginning with those letters.
     */
    public static boolean usesAdvancedChannelNameTemplate(String template) {
        if (template == null || template.isBlank()) {
            return false;
        }

        String lower = template.toLowerCase(Locale.ROOT);
        return lower.contains("{prefix}")
                || lower.contains("{title")
                || lower.contains("{shorttitle}")
                || lower.contains("{league")
                || lower.contains("{team")
                || lower.contains("{summary}")
                || lower.contains("{predictor}")
                || lower.contains("{oddsml}")
                || lower.contains("{arena}")
                || lower.contains("{city}")
                || lower.contains("{state}")
                || lower.contains("{series}")
                || lower.contains("{time}")
                || lower.contains("{countdown}")
                || lower.contains("{livetag}")
                || lower.contains("{newline}")
                || lower.contains("{if")
                || lower.contains("{or:");
    }

    /**
     * The first candidate in which the pattern is found decides the result: the first capturing
     * group that participated, trimmed, or else the whole match; e.g. "(\w+) HD" on "Fox HD East"
     * gives "Fox". A participating but blank group returns the fallback without trying later
     * groups. An invalid pattern throws a RuntimeException and also yields the fallback.
     */
    private static String getPlainRegexMatch(List<String> candidateNames, String regex, String fallbackName) {
        try {
            Pattern pattern = Pattern.compile(regex);
            for (String candidateName : candidateNames) {
                Matcher matcher = pattern.matcher(candidateName);
                if (!matcher.find()) {
                    continue;
                }
                if (matcher.groupCount() >= 1) {
                    for (int index = 1; index <= matcher.groupCount(); index++) {
                        if (matcher.group(index) != null) {
                            return matcher.group(index).isBlank() ? fallbackName : matcher.group(index).trim();
                        }
                    }
                }
                return matcher.group(0).isBlank() ? fallbackName : matcher.group(0).trim();
            }
            return fallbackName;
        } catch (RuntimeException exception) {
            return fallbackName;
        }
    }

    /**
     * A missing channel or channel name yields an empty string, never null.
     */
    private static String getFallbackName(Channel dummy) {
        return dummy == null || dummy.getChannelname() == null ? "" : dummy.getChannelname();
    }

    /**
     * Returns the second value as-is, even when it is null or blank.
     */
    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? second : first;
    }

    /**
     * Returns the two halves of the first title that contains the delimiter, split at its first
     * occurrence, e.g. "A @ B @ C" with " @ " gives ["A", "B @ C"]. Quoting makes the delimiter
     * literal. Returns null when the input is empty or no title contains the delimiter.
     */
    private static String[] getTeams(List<String> titles, String separator) {
        if (titles == null || titles.isEmpty() || separator == null || separator.isEmpty()) {
            return null;
        }
        for (String title : titles) {
            String[] parts = title.split(Pattern.quote(separator), 2);
            if (parts.length > 1) {
                return parts;
            }
        }
        return null;
    }
}
