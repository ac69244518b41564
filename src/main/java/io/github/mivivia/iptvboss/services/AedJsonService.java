/*
 * Turns one AED into a flat JSON object tagged with a format name and version, and rebuilds a
 * fresh AED from such an object. writeAed and readAed use the same keys, so a key renamed in one
 * must be renamed in the other. Enum fields are stored as their constant names and turned back
 * with valueOf. An unknown name fails the whole import with an IOException.
 */
package io.github.mivivia.iptvboss.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes one AED to a JSON file and reads it back, for sharing AED templates between
 * installations. Blank values are written as they are, so an inherited field stays inherited
 * after import.
 */
public final class AedJsonService {

    /**
     * readAed refuses any file whose "format" text is not exactly this value.
     */
    private static final String FORMAT = "iptvboss-aed";
    /**
     * Written into every exported file; readAed does not compare it.
     */
    private static final int VERSION = 1;
    /**
     * One mapper is shared by both directions; INDENT_OUTPUT makes exported files pretty-printed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private AedJsonService() {
    }

    public static void writeAed(File file, EpgAdvancedDummyChannel aed) throws IOException {
        // A null AED is refused before the file is opened, so no empty file is left behind.
        if (aed == null) {
            throw new IOException("No AED to export");
        }
        ObjectNode root = MAPPER.createObjectNode();
        root.put("format", FORMAT);
        root.put("version", VERSION);
        // Only the output id is exported; readAed sets both id and original id from it.
        root.put("id", aed.getOutputId());
        ArrayNode names = root.putArray("names");
        // A null names list is written as an empty array, so it reads back as an empty list rather
        // than null.
        if (aed.getNames() != null) {
            aed.getNames().forEach(names::add);
        }
        root.put("logo", aed.getLogo());
        root.put("category", aed.getCategory());
        root.put("titleRegex", aed.getTitleRegex());
        root.put("timeRegex", aed.getTimeRegex());
        root.put("timeFormat", aed.getTimeFormat());
        root.put("timeZone", aed.getTimeZone());
        root.put("dateRegex", aed.getDateRegex());
        root.put("dateFormat", aed.getDateFormat());
        // Enums are written by name() and null stays JSON null, which readAed's duration helper
        // turns back into null.
        root.put("duration", aed.getDuration() == null ? null : aed.getDuration().name());
        root.put("entryDuration", aed.getEntryDuration() == null ? null : aed.getEntryDuration().name());
        root.put("outputTimeFormat", aed.getOutputTimeFormat());
        root.put("outputTimeZone", aed.getOutputTimeZone());
        root.put("channelNameRegex", aed.getChannelNameRegex());
        root.put("channelNamePriority", aed.getChannelNamePriority() == null ? null : aed.getChannelNamePriority().name());
        root.put("outputTitleFormat", aed.getOutputTitleFormat());
        root.put("outputDescriptionFormat", aed.getOutputDescriptionFormat());
        root.put("nextEventFormat", aed.getNextEventFormat());
        root.put("nextEventDescriptionFormat", aed.getNextEventDescriptionFormat());
        root.put("teamDelimiter", aed.getTeamDelimiter());
        root.put("afterEventFormat", aed.getAfterEventFormat());
        root.put("noEventFormat", aed.getNoEventFormat());
        root.put("sportsIds", aed.getSportsIds());
        root.put("leagueIds", aed.getLeagueIds());
        root.put("simpleRegexDummy", aed.isSimpleRegexDummy());
        root.put("useAmericanLogo", aed.isUseAmericanLogo());
        root.put("useFuzzyMatching", aed.isUseFuzzyMatching());
        root.put("matchByDisplayName", aed.isMatchByDisplayName());
        root.put("matchByName", aed.isMatchByName());
        root.put("matchByAbbreviation", aed.isMatchByAbbreviation());
        root.put("matchByLocation", aed.isMatchByLocation());
        root.put("regexFallback", aed.isRegexFallback());
        root.put("fallbackId", aed.getFallBackId());
        root.put("hoursAhead", aed.getHoursAhead());
        root.put("hoursBack", aed.getHoursBack());
        root.put("hoursBackExplicit", aed.isHoursBackExplicit());
        root.put("afterEvent", aed.getAfterEvent());
        root.put("signingOffCutoffHour", aed.getSigningOffCutoffHour());
        root.put("bossEventWindowMinutes", aed.getStoredBossEventWindowMinutes());
        root.put("normalizeOutput", aed.isNormalizeOutput());
        // The file is written from the finished tree only after every field has been put.
        MAPPER.writeValue(file, root);
    }

    /**
     * Reads an AED written by writeAed. The result is a new AED with no source or stored state; a
     * missing field keeps the new AED's own value. A file of another format is refused.
     */
    public static EpgAdvancedDummyChannel readAed(File file) throws IOException {
        JsonNode root = MAPPER.readTree(file);
        // Jackson's path gives a missing node for an absent key, so a file without "format", or
        // whose top level is an array, fails here and is refused.
        if (root == null || !root.isObject() || !FORMAT.equals(root.path("format").asText())) {
            throw new IOException("Not an AED file: " + file.getName());
        }
        EpgAdvancedDummyChannel aed = new EpgAdvancedDummyChannel();
        String id = text(root, "id");
        aed.setId(id);
        // Both ids come from the exported output id, so id(aed) in AedFallbackChain resolves the
        // imported AED under that value.
        aed.setOriginalId(id);
        ArrayList<String> names = new ArrayList<>();
        // A missing "names" key iterates nothing and gives an empty list; each entry is taken
        // through asText.
        root.path("names").forEach(name -> names.add(name.asText()));
        aed.setNames(names);
        aed.setLogo(text(root, "logo"));
        aed.setCategory(text(root, "category"));
        aed.setTitleRegex(text(root, "titleRegex"));
        aed.setTimeRegex(text(root, "timeRegex"));
        aed.setTimeFormat(text(root, "timeFormat"));
        aed.setTimeZone(text(root, "timeZone"));
        aed.setDateRegex(text(root, "dateRegex"));
        aed.setDateFormat(text(root, "dateFormat"));
        // duration(null) returns null, so an absent key sets the duration to null rather than
        // keeping the default.
        aed.setDuration(duration(text(root, "duration")));
        aed.setEntryDuration(duration(text(root, "entryDuration")));
        aed.setOutputTimeFormat(text(root, "outputTimeFormat"));
        aed.setOutputTimeZone(text(root, "outputTimeZone"));
        aed.setChannelNameRegex(text(root, "channelNameRegex"));
        String priority = text(root, "channelNamePriority");
        // An absent or blank priority leaves the new AED's default priority in place, unlike the
        // duration fields above.
        if (priority != null && !priority.isBlank()) {
            try {
                aed.setChannelNamePriority(AedChannelNamePriority.valueOf(priority));
            } catch (IllegalArgumentException exception) {
                throw new IOException("Unknown channel name priority: " + priority, exception);
            }
        }
        aed.setOutputTitleFormat(text(root, "outputTitleFormat"));
        aed.setOutputDescriptionFormat(text(root, "outputDescriptionFormat"));
        aed.setNextEventFormat(text(root, "nextEventFormat"));
        aed.setNextEventDescriptionFormat(text(root, "nextEventDescriptionFormat"));
        aed.setTeamDelimiter(text(root, "teamDelimiter"));
        aed.setAfterEventFormat(text(root, "afterEventFormat"));
        aed.setNoEventFormat(text(root, "noEventFormat"));
        aed.setSportsIds(text(root, "sportsIds"));
        aed.setLeagueIds(text(root, "leagueIds"));
        // asBoolean falls back to the new AED's own value when the key is missing, so older or
        // hand-made files keep the defaults.
        aed.setSimpleRegexDummy(root.path("simpleRegexDummy").asBoolean(aed.isSimpleRegexDummy()));
        aed.setUseAmericanLogo(root.path("useAmericanLogo").asBoolean(aed.isUseAmericanLogo()));
        aed.setUseFuzzyMatching(root.path("useFuzzyMatching").asBoolean(aed.isUseFuzzyMatching()));
        aed.setMatchByDisplayName(root.path("matchByDisplayName").asBoolean(aed.isMatchByDisplayName()));
        aed.setMatchByName(root.path("matchByName").asBoolean(aed.isMatchByName()));
        aed.setMatchByAbbreviation(root.path("matchByAbbreviation").asBoolean(aed.isMatchByAbbreviation()));
        aed.setMatchByLocation(root.path("matchByLocation").asBoolean(aed.isMatchByLocation()));
        aed.setRegexFallback(root.path("regexFallback").asBoolean(aed.isRegexFallback()));
        // An absent or null fallbackId gives null, which AedFallbackChain treats as the end of the
        // chain.
        aed.setFallBackId(text(root, "fallbackId"));
        // asInt takes the current value as default when the key is missing; text holding a number
        // is parsed as that number.
        aed.setHoursAhead(root.path("hoursAhead").asInt(aed.getHoursAhead()));
        aed.setHoursBack(root.path("hoursBack").asInt(aed.getHoursBack()));
        aed.setHoursBackExplicit(root.path("hoursBackExplicit").asBoolean(aed.isHoursBackExplicit()));
        aed.setAfterEvent(root.path("afterEvent").asInt(aed.getAfterEvent()));
        aed.setSigningOffCutoffHour(root.path("signingOffCutoffHour").asInt(aed.getSigningOffCutoffHour()));
        // The default comes from the stored window getter, the same one writeAed exports, so a
        // missing key leaves the stored value unchanged.
        aed.setBossEventWindowMinutes(root.path("bossEventWindowMinutes").asInt(aed.getStoredBossEventWindowMinutes()));
        aed.setNormalizeOutput(root.path("normalizeOutput").asBoolean(aed.isNormalizeOutput()));
        return aed;
    }

    /**
     * Returns null for an absent key or JSON null; any other node comes back as its text, so a
     * number such as 5 becomes "5".
     */
    private static String text(JsonNode root, String field) {
        JsonNode value = root.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Blank or absent gives null; a name that matches no EpgDuration constant is reported as an
     * IOException with the original exception as cause.
     */
    private static EpgDuration duration(String value) throws IOException {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unknown duration: " + value, exception);
        }
    }
}
