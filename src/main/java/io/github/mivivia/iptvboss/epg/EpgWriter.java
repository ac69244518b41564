/*
 * Builds XMLTV guide files from layouts' live channels. writeEpg gathers channels through
 * collectChannels into an insertion-ordered map keyed by output id, and write then emits every
 * channel element before each channel's programmes. Programmes come either from a source's EPG
 * database through writeSourceProgrammes, or from the dummy builders, which produce Programme
 * objects with Base64 texts that the preview methods also return. The finished file is written
 * under a temp name, moved into place and gzipped, copied to the XC files folder for XC layouts,
 * uploaded, and its status recorded on the layout. The only state kept between calls is the cached
 * advanced dummy resolution context, reloaded when unavailable and cleared by releaseRuntimeState.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.AtomicFilePublisher;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.boss.BossExports;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Writes XMLTV guides: a layout's guide from the EPG ids, EPG sources, offsets and dummy
 * channels of its enabled live channels, or the universal guide of all enabled layouts. Each
 * guide is written as a plain file and a .gz copy in the output folder (an XC layout's guide
 * also to the XC files folder, for the XC Server) and uploaded when cloud sync asks for it.
 */
public class EpgWriter {

    /**
     * Days a guide covers when the layout keeps all days and no guide data bounds it.
     */
    private static final int DEFAULT_DAYS = 3;

    /**
     * Snapshot of advanced dummy data reused across guide writes. getAedContext loads it lazily
     * and reloads it once it reports itself unavailable; releaseRuntimeState sets it back to null.
     */
    private AedResolutionContext aedContext;

    /**
     * One channel of a guide: the output id, display name and logo, and where its programmes come
     * from.
     */
    private record OutputChannel(String outputId, String name, String logo, Channel channel,
                                 LayoutGroup group) {
    }

    /**
     * Writes a layout's guide, or with null the universal guide.
     *
     * @return whether the guide was written
     */
    public boolean writeEpg(Layout layout) {
        String label = layout == null ? "Universal EPG" : layout.getName();
        // Taken before any work, so the recorded attempt time marks the start of the write rather
        // than its end.
        long attemptAt = System.currentTimeMillis();
        File temp = null;
        try {
            // Insertion order keeps the layout's group and channel order in the guide. For the
            // universal guide, an output id keeps the name and logo from the first enabled layout
            // that has it.
            LinkedHashMap<String, OutputChannel> channels = new LinkedHashMap<>();
            if (layout == null) {
                for (Layout each : IPTVBoss.getLayoutManager().getLayouts()) {
                    if (each.isEnabled()) {
                        collectChannels(each, channels);
                    }
                }
            } else {
                collectChannels(layout, channels);
            }
            String fileName = layout == null ? IPTVBoss.getConfig().getEpgFileName() : layout.getEpgFileName();
            if (fileName == null || fileName.isBlank()) {
                // Fallback names are "universal.xml" for the universal guide, otherwise the layout
                // name plus ".xml"; for example, layout "Sports" gives "Sports.xml".
                fileName = layout == null ? "universal.xml" : layout.getName() + ".xml";
            }
            File directory = getOutputDirectory(layout);
            Utils.makeDirectories(directory);
            File file = new File(directory, fileName);
            // The guide is written to a ".tmp" sibling and moved over the real file only once
            // complete, so a failed write leaves the previous guide in place.
            temp = new File(directory, fileName + ".tmp");
            // Zero or negative days to keep, and the universal guide, become -1, which write
            // treats as no upper bound for source programmes; dummy channels then cover
            // DEFAULT_DAYS ahead.
            int days = layout == null || layout.getDaysToKeep() <= 0 ? -1 : layout.getDaysToKeep();
            write(temp, channels.values(), layout, days);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File gzip = new File(directory, fileName + ".gz");
            // Compressed from the final file after the move, so the .gz copy matches the plain
            // guide just published.
            gzip(file, gzip);
            // The XC Server's xmltv.php serves an XC layout's guide from the XC files folder as
            // "layoutId.xml" (XCServer.guide).
            if (layout != null && layout.isXCEnabled() && IPTVBoss.getXcFilesPath() != null) {
                Path xcGuide = Path.of(IPTVBoss.getXcFilesPath(), layout.getLayoutId() + ".xml");
                // The guide is copied to a staging path and published from there; the staging copy
                // is removed in the finally block whether publishing worked or not.
                Path staged = AtomicFilePublisher.stagingPath(xcGuide);
                try {
                    Files.copy(file.toPath(), staged, StandardCopyOption.REPLACE_EXISTING);
                    AtomicFilePublisher.publish(staged, xcGuide);
                } finally {
                    AtomicFilePublisher.deleteQuietly(staged);
                }
            }
            // Runs only after both files exist. A RuntimeException from uploading still reaches
            // the catch below and marks the output failed, even though the files were written.
            upload(layout, file, gzip, fileName);
            IPTVBoss.getMainLogger().write("Wrote EPG " + label + " to " + file.getPath() + " (" + channels.size()
                    + " channels)", LogLevel.INFO);
            recordOutput(layout, attemptAt, "success", "");
            return true;
        } catch (IOException | XMLStreamException | RuntimeException e) {
            // The universal guide records nothing, because recordOutput returns at once for a null
            // layout.
            recordOutput(layout, attemptAt, "failed", e.getMessage());
            IPTVBoss.getMainLogger().write("Writing EPG " + label + " failed: " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.VERBOSE);
            // Only the temp file is removed; a guide already moved into place stays.
            if (temp != null) {
                temp.delete();
            }
            return false;
        }
    }

    /**
     * Records a layout's guide as its last output, as M3UWriter records the playlist; the
     * universal guide belongs to no layout.
     */
    private static void recordOutput(Layout layout, long attemptAt, String status, String error) {
        if (layout == null) {
            return;
        }
        // On failure the previous success time is kept, so the layout still shows when its guide
        // last succeeded.
        long successAt = "success".equals(status) ? System.currentTimeMillis() : layout.getLastOutputSuccessAt();
        layout.setOutputMetadata(attemptAt, successAt, status, "EPG", error == null ? "" : error);
        IPTVBoss.getDatabase().updateLayoutOutputStatus(layout);
    }

    /**
     * The layout's output folder (the main folder's "output" unless it uses a custom one); the
     * universal guide goes to the main folder's "output".
     */
    private static File getOutputDirectory(Layout layout) {
        if (layout != null && layout.getOutputDirectory() != null && !layout.getOutputDirectory().isBlank()) {
            return new File(layout.getOutputDirectory());
        }
        // The main folder path is joined by plain string concatenation, so it must already end
        // with a separator for "output" to become a subfolder.
        return new File(IPTVBoss.getMainFolder() + "output");
    }

    /**
     * Adds the enabled live channels of the layout's enabled groups that have an EPG id, each
     * output id once. Dummy channels are left out while dummy EPG is disabled, and channels
     * without EPG (-200) always.
     */
    private void collectChannels(Layout layout, LinkedHashMap<String, OutputChannel> channels) {
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.LIVE);
        // Sorted in place, and this order decides which copy is kept when the same output id
        // appears in two groups.
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        boolean dummyDisabled = IPTVBoss.getConfig().isDisableDummyEpg();
        for (LayoutGroup group : groups) {
            if (!group.isEnabled()) {
                continue;
            }
            ArrayList<LayoutChannel> groupChannels = layout.getChannels(SelectionType.CATEGORY, group);
            groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            for (LayoutChannel layoutChannel : groupChannels) {
                if (!layoutChannel.isEnabled()) {
                    continue;
                }
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                // A channel needs a resolvable source channel and a non-blank tvg id; the source
                // id -200 marks a channel set to no EPG.
                if (channel == null || channel.getTvgid() == null || channel.getTvgid().isBlank()
                        || channel.getEpgSourceId() == -200) {
                    continue;
                }
                // -100 and -300 are the two generated dummy guides.
                if (dummyDisabled && (channel.getEpgSourceId() == -100 || channel.getEpgSourceId() == -300)) {
                    continue;
                }
                String outputId = getOutputId(channel);
                // The first occurrence wins; later duplicates with another name or logo are
                // dropped.
                if (!channels.containsKey(outputId)) {
                    channels.put(outputId, new OutputChannel(outputId,
                            LayoutChannelNameResolver.resolve(layoutChannel, channel), channel.getTvglogo(), channel, group));
                }
            }
        }
    }

    /**
     * The id a channel has in the written guide: its tvg id; for a channel-name dummy (-300) the
     * name's letters and digits, ".d" and the tvg id's digits; for an advanced dummy channel with
     * an AED number the tvg id followed by that number.
     */
    public static String getOutputId(Channel channel) {
        if (channel.getEpgSourceId() == -300) {
            // Example: channel name "Sports 1" with tvg id "ch-30" gives "Sports1.d30".
            // buildDummyProgrammes later reads the digits after ".d" as block minutes, so this
            // channel gets 30-minute blocks.
            return channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + channel.getTvgid().replaceAll("[^0-9]", "");
        }
        if (channel.getEpgSourceId() == -100 && channel.getAEDNumber() > 0
                && IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid()) != null) {
            // Example: tvg id "league" with AED number 2 gives "league2", so channels sharing one
            // advanced dummy definition get distinct guide ids.
            return channel.getTvgid() + channel.getAEDNumber();
        }
        return channel.getTvgid();
    }

    private void write(File file, Iterable<OutputChannel> channels, Layout layout, int days)
            throws IOException, XMLStreamException {
        Instant now = Instant.now();
        // With days 3 the end is now plus 72 hours; with -1 it stays null and source programmes
        // have no upper bound.
        Instant end = days > 0 ? now.plus(days, ChronoUnit.DAYS) : null;
        // One database per source id is opened lazily and kept for the whole write. A source
        // without data gets a null entry, so it is neither reopened nor warned about twice. All of
        // them are closed in the finally block.
        HashMap<Integer, EPGDatabase> databases = new HashMap<>();
        HashMap<Integer, EpgSource> usedSources = new HashMap<>();
        try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeCharacters("\n");
            // The writeCharacters calls around elements only add line breaks and indentation.
            writer.writeDTD("<!DOCTYPE tv SYSTEM \"xmltv.dtd\">");
            writer.writeCharacters("\n");
            writer.writeStartElement("tv");
            writer.writeAttribute("generator-info-name", "IPTVBoss");
            writer.writeCharacters("\n");
            // All channel elements come before any programme. A channel is listed here even if no
            // programmes are found for it later.
            for (OutputChannel channel : channels) {
                writer.writeCharacters("  ");
                writer.writeStartElement("channel");
                writer.writeAttribute("id", channel.outputId());
                writer.writeStartElement("display-name");
                writer.writeCharacters(channel.name() == null ? channel.outputId() : channel.name());
                writer.writeEndElement();
                if (channel.logo() != null && !channel.logo().isBlank()) {
                    writer.writeEmptyElement("icon");
                    writer.writeAttribute("src", channel.logo());
                }
                writer.writeEndElement();
                writer.writeCharacters("\n");
            }
            boolean aedWaited = false;
            for (OutputChannel channel : channels) {
                int sourceId = channel.channel().getEpgSourceId();
                if (sourceId == -100 && !aedWaited
                        && IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.channel().getTvgid()) != null) {
                    // Advanced dummy programmes need the sports data; it is awaited once per guide.
                    IPTVBoss.awaitAedSportsDataReadyForOutput("EPG output");
                    aedWaited = true;
                }
                // Both dummy ids are generated here and are never looked up as EPG sources.
                if (sourceId == -300 || sourceId == -100) {
                    writeDummyProgrammes(writer, channel, now, end);
                    continue;
                }
                EpgSource source = IPTVBoss.getEpgManger().getSourceById(sourceId);
                if (source == null) {
                    continue;
                }
                // A source of the program maker's service contributes programmes only for Pro
                // members; its channel element above is still written.
                if (source instanceof EpgSourceBoss && !isProMember()) {
                    continue;
                }
                // The tvg id is matched exactly against the source's output ids; the programmes
                // are then read by the EPG channel's original id.
                EpgChannel epgChannel = source.getEgpChannelFromOutputId(channel.channel().getTvgid());
                if (epgChannel == null) {
                    continue;
                }
                if (!databases.containsKey(sourceId)) {
                    EPGDatabase database = source.openGuideDatabase();
                    databases.put(sourceId, database);
                    if (database == null) {
                        EpgOutputWarnings.skipped(sourceId, source.getDisplayName());
                    }
                }
                EPGDatabase database = databases.get(sourceId);
                if (database == null) {
                    continue;
                }
                // Only sources whose database opened get a new last output time after the write.
                usedSources.put(sourceId, source);
                writeSourceProgrammes(writer, database, source, epgChannel, channel.outputId(), layout, now, end);
            }
            writer.writeEndElement();
            writer.writeCharacters("\n");
            writer.writeEndDocument();
            // Ends the XML writer; the underlying stream is closed by the try-with-resources.
            writer.close();
        } finally {
            for (EPGDatabase database : databases.values()) {
                if (database != null) {
                    database.close();
                }
            }
        }
        // Reached only when writing finished without an exception, so a failed write leaves each
        // source's last output untouched.
        String outputTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        for (EpgSource source : usedSources.values()) {
            source.setLastOutput(outputTime);
            IPTVBoss.getDatabase().updateEpgSource(source);
        }
    }

    /**
     * Writes a source channel's programmes from its guide data: moved by the source's and the
     * channel's offsets, from the source's kept previous hours on (catch-up only) up to the end.
     */
    private void writeSourceProgrammes(XMLStreamWriter writer, EPGDatabase database, EpgSource source,
            EpgChannel epgChannel, String outputId, Layout layout, Instant now, Instant end) throws XMLStreamException {
        // Example: source offset 1.5 and channel offset -0.5 give 1.0 hour, so the shift is 3600
        // seconds; a fractional total is rounded to the nearest second.
        double hours = source.getOffset() + (epgChannel instanceof EpgRealChannel real ? real.getOffset() : 0);
        long shift = Math.round(hours * 3600);
        // Without catch-up, only programmes still running now are kept. With catch-up and 6
        // previous hours, keepFrom is now minus 21600 seconds. Negative hours count as zero.
        long keepFrom = now.getEpochSecond() - (source.isKeepCatchupData() ? Math.max(0, source.getPreviousHoursToKeep()) * 3600L : 0);
        // The bound is in the guide's unshifted time, hence minus shift. It reaches a further day
        // back so that a programme that started earlier but still runs can be fetched; the exact
        // cut is made in the loop.
        ArrayList<XMLElement> elements = database.getPrograms(epgChannel.getOriginalId(), keepFrom - shift - 86_400L);
        if (elements == null) {
            return;
        }
        // The layout's title, description and removal components replace the source's only when
        // the layout overrides EPG and the user is a Pro member.
        boolean override = layout != null && layout.isEpgOverride() && isProMember();
        ArrayList<EpgComponent> title = override ? layout.getComponents(EpgSections.TITLE) : source.getComponents(EpgSections.TITLE);
        ArrayList<EpgComponent> description = override ? layout.getComponents(EpgSections.DESCRIPTION) : source.getComponents(EpgSections.DESCRIPTION);
        ArrayList<EpgComponent> toRemove = override ? layout.getComponents(EpgSections.TO_REMOVE) : source.getComponents(EpgSections.TO_REMOVE);
        for (XMLElement element : elements) {
            Instant start = EpgParser.parseTime(element.getA().get("start"));
            Instant stop = EpgParser.parseTime(element.getA().get("stop"));
            // Programmes with an unparseable start are dropped. A missing stop is allowed and is
            // simply omitted from the output.
            if (start == null) {
                continue;
            }
            start = start.plusSeconds(shift);
            stop = stop == null ? null : stop.plusSeconds(shift);
            // Example: with keepFrom 1000, a programme shifted to stop at exactly 1000 is dropped,
            // and one stopping at 1001 is kept.
            if (stop != null && stop.getEpochSecond() <= keepFrom) {
                continue;
            }
            // A start equal to the end is still written; only programmes starting strictly after
            // it are dropped.
            if (end != null && start.isAfter(end)) {
                continue;
            }
            writeProgramme(writer, element, outputId, start, stop, source.getPreferredLang(), title, description, toRemove);
        }
    }

    private void writeProgramme(XMLStreamWriter writer, XMLElement element, String outputId, Instant start,
            Instant stop, String preferredLang, List<EpgComponent> titleComponents,
            List<EpgComponent> descriptionComponents, List<EpgComponent> toRemove) throws XMLStreamException {
        String title = compose(element, titleComponents, "title", preferredLang);
        String description = compose(element, descriptionComponents, "desc", preferredLang);
        // Tags are applied after composing, so a key brought in by a component can still be found
        // in the title.
        title = applyNewTags(element, title, description);
        // Mapped to XMLTV element names so they can be compared with child names; for example,
        // SUB_TITLE becomes "sub-title".
        ArrayList<String> removed = new ArrayList<>();
        for (EpgComponent component : toRemove) {
            removed.add(elementName(component));
        }
        writer.writeCharacters("  ");
        writer.writeStartElement("programme");
        writer.writeAttribute("start", EpgParser.formatTime(start));
        if (stop != null) {
            writer.writeAttribute("stop", EpgParser.formatTime(stop));
        }
        writer.writeAttribute("channel", outputId);
        String lang = langOf(element, "title", preferredLang);
        writeText(writer, "title", title, lang);
        // The description is written only when non-empty and not listed for removal; the title is
        // always written, even when empty.
        if (!description.isEmpty() && !removed.contains("desc")) {
            writeText(writer, "desc", description, langOf(element, "desc", preferredLang));
        }
        // Title and desc are skipped because their composed versions were already written. Every
        // other child is copied with its attributes and nested elements unless it is listed for
        // removal.
        for (XMLElement child : element.getC()) {
            if (child.getN().equals("title") || child.getN().equals("desc") || removed.contains(child.getN())) {
                continue;
            }
            writeElement(writer, child);
        }
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * The components' texts joined by " - "; without components the element's own text.
     */
    private static String compose(XMLElement element, List<EpgComponent> components, String defaultName,
            String preferredLang) {
        if (components == null || components.isEmpty()) {
            // With no components, the element's own title or desc text in the preferred language
            // is used.
            return EpgParser.childText(element, defaultName, preferredLang);
        }
        ArrayList<String> parts = new ArrayList<>();
        for (EpgComponent component : components) {
            String text = EpgParser.childText(element, elementName(component), preferredLang);
            if (!text.isEmpty()) {
                parts.add(text);
            }
        }
        // Example: components TITLE and SUB_TITLE with texts "Final" and "Game 7" give "Final -
        // Game 7"; an empty sub-title gives just "Final".
        return String.join(" - ", parts);
    }

    /**
     * The XMLTV element a component stands for: DESCRIPTION is "desc", the others their name in
     * lower case with "-" for "_" (SUB_TITLE is "sub-title").
     */
    private static String elementName(EpgComponent component) {
        if (component.name().equals("DESCRIPTION")) {
            return "desc";
        }
        // A component named A_B becomes "a-b".
        return component.name().toLowerCase().replace('_', '-');
    }

    /**
     * Language of the named child: the preferred language when a matching child carries it, else
     * the first matching child's lang, which may be null. writeText leaves out the lang attribute
     * for null.
     */
    private static String langOf(XMLElement element, String name, String preferredLang) {
        String first = null;
        for (XMLElement child : element.getC()) {
            if (child.getN().equals(name)) {
                String lang = child.getA().get("lang");
                if (preferredLang != null && !preferredLang.isEmpty() && preferredLang.equals(lang)) {
                    return lang;
                }
                if (first == null) {
                    first = lang;
                }
            }
        }
        return first;
    }

    /**
     * For Pro members, a title whose checked parts contain a new tag's key loses the key and gets
     * the new (or live) tag of the settings; a NEW tag marks sports programmes live when the tag
     * says so. An XMLTV new or live flag counts as the NEW or LIVE key.
     */
    private String applyNewTags(XMLElement element, String title, String description) {
        if (!isProMember()) {
            return title;
        }
        String subtitle = EpgParser.childText(element, "sub-title", null);
        boolean sports = false;
        boolean flaggedNew = false;
        boolean flaggedLive = false;
        for (XMLElement child : element.getC()) {
            // The category match is a case-insensitive substring, so "Sports" and "Motorsport"
            // both mark a sports programme.
            if (child.getN().equals("category") && child.getT().toLowerCase().contains("sport")) {
                sports = true;
            } else if (child.getN().equals("new")) {
                flaggedNew = true;
            } else if (child.getN().equals("live")) {
                flaggedLive = true;
            }
        }
        // An XMLTV live flag outranks new; the type stays null when neither flag is present.
        String type = flaggedLive ? "LIVE" : flaggedNew ? "NEW" : null;
        String result = title;
        for (NewTag tag : IPTVBoss.getEpgManger().getNewTags()) {
            String key = tag.getKey();
            if (key == null || key.isEmpty()) {
                continue;
            }
            boolean found = (tag.getCheckTitle() && result.contains(key))
                    || (tag.getCheckSubtitle() && subtitle.contains(key))
                    || (tag.getCheckDescription() && description.contains(key));
            if (!found) {
                continue;
            }
            // Every occurrence of the key is removed from the title, even when the key was found
            // only in the subtitle or description.
            result = result.replace(key, "");
            String tagType = tag.getType();
            if ("NEW".equalsIgnoreCase(tagType) && tag.getSportsAreLive() && sports) {
                tagType = "LIVE";
            }
            // A LIVE tag always wins. Any other tag type is taken only when no type is set yet, so
            // the first match or an XMLTV flag stands.
            if (type == null || "LIVE".equalsIgnoreCase(tagType)) {
                type = tagType;
            }
        }
        // Example: tag key "(N)" of type NEW that checks titles turns "Final (N)" into "Final", a
        // space and the configured new tag. If the programme has a sport category and the tag
        // treats sports as live, the live tag is used instead.
        if ("LIVE".equalsIgnoreCase(type)) {
            return result.trim() + " " + IPTVBoss.getConfig().getLiveTag();
        }
        if ("NEW".equalsIgnoreCase(type)) {
            return result.trim() + " " + IPTVBoss.getConfig().getNewTag();
        }
        // A matched tag of another type still strips its key but adds no tag, and this result is
        // not trimmed.
        return result;
    }

    private void writeDummyProgrammes(XMLStreamWriter writer, OutputChannel channel, Instant now, Instant end)
            throws XMLStreamException {
        Channel source = channel.channel();
        ArrayList<Programme> programmes;
        if (source.getEpgSourceId() == -100
                && IPTVBoss.getEpgManger().getAdvancedDummyChannel(source.getTvgid()) != null) {
            // Advanced dummy programmes use the cached resolution context and the channel's layout
            // group.
            programmes = getAdvancedDummyEpgPrograms(IPTVBoss.getEpgManger().getAdvancedDummyChannel(source.getTvgid()),
                    source, channel.group(), getAedContext(), now, end);
        } else {
            // The dummy source is looked up only for -100, whose dummy channels hold the titles;
            // -300 needs none.
            EpgSource dummySource = source.getEpgSourceId() == -100 ? IPTVBoss.getEpgManger().getSourceById(-100) : null;
            // -300 channels pass the output id built by getOutputId, whose ".d" digits set the
            // block length; -100 uses the tvg id to find its dummy channel.
            String epgId = source.getEpgSourceId() == -300 ? channel.outputId() : source.getTvgid();
            programmes = buildDummyProgrammes(dummySource, source.getEpgSourceId(), epgId, source.getChannelname(),
                    now.minus(1, ChronoUnit.DAYS), end == null ? now.plus(DEFAULT_DAYS, ChronoUnit.DAYS) : end);
        }
        for (Programme programme : programmes) {
            writer.writeCharacters("  ");
            writer.writeStartElement("programme");
            writer.writeAttribute("start", EpgParser.formatTime(Instant.ofEpochSecond(programme.getStart_timestamp())));
            writer.writeAttribute("stop", EpgParser.formatTime(Instant.ofEpochSecond(programme.getStop_timestamp())));
            writer.writeAttribute("channel", channel.outputId());
            // Programme texts are stored in Base64 and are decoded here before writing.
            writeText(writer, "title", Utils.decodeBase64(programme.getTitle()), null);
            String description = Utils.decodeBase64(programme.getDescription());
            if (description != null && !description.isEmpty()) {
                writeText(writer, "desc", description, null);
            }
            if (programme.getIcon() != null && !programme.getIcon().isBlank()) {
                writer.writeEmptyElement("icon");
                writer.writeAttribute("src", programme.getIcon());
            }
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }
    }

    private static void writeText(XMLStreamWriter writer, String name, String text, String lang) throws XMLStreamException {
        writer.writeStartElement(name);
        if (lang != null && !lang.isEmpty()) {
            writer.writeAttribute("lang", lang);
        }
        // Null text is written as an empty element body.
        writer.writeCharacters(text == null ? "" : text);
        writer.writeEndElement();
    }

    private static void writeElement(XMLStreamWriter writer, XMLElement element) throws XMLStreamException {
        // Elements with neither children nor text are written self-closing, with their attributes.
        if (element.getC().isEmpty() && element.getT().isEmpty()) {
            writer.writeEmptyElement(element.getN());
            for (Map.Entry<String, String> attribute : element.getA().entrySet()) {
                writer.writeAttribute(attribute.getKey(), attribute.getValue());
            }
            return;
        }
        writer.writeStartElement(element.getN());
        // Attributes go before text and child content, because the stream writer accepts
        // attributes only right after a start element.
        for (Map.Entry<String, String> attribute : element.getA().entrySet()) {
            writer.writeAttribute(attribute.getKey(), attribute.getValue());
        }
        if (!element.getT().isEmpty()) {
            writer.writeCharacters(element.getT());
        }
        for (XMLElement child : element.getC()) {
            writeElement(writer, child);
        }
        writer.writeEndElement();
    }

    /**
     * Dummy programmes of a channel for the guide preview (a day back to a day ahead); see the
     * five-argument form.
     */
    public ArrayList<Programme> getDummyEpgPrograms(EpgSource source, String epgId,
            HashMap<Integer, ArrayList<String>> dummyEpgIds, boolean outputWindow) {
        return getDummyEpgPrograms(source, epgId, dummyEpgIds, outputWindow, null);
    }

    /**
     * Programmes of a dummy channel: for the dummy source (-100) blocks of its dummy channel's
     * length with its title, description and category; for the channel-name dummy (-300) blocks
     * of the minutes after ".d" in the id (60 without) titled with the channel name (the id's
     * part before ".d" when no name is given). The id is noted under the source's id in
     * dummyEpgIds when given. With outputWindow the programmes cover a day back to the output
     * days ahead, else a day back to a day ahead.
     */
    public ArrayList<Programme> getDummyEpgPrograms(EpgSource source, String epgId,
            HashMap<Integer, ArrayList<String>> dummyEpgIds, boolean outputWindow, String channelName) {
        if (source == null || epgId == null) {
            return new ArrayList<>();
        }
        if (dummyEpgIds != null) {
            // One id list per source id, without duplicates, so callers can collect every dummy id
            // shown.
            ArrayList<String> ids = dummyEpgIds.computeIfAbsent(source.getSourceid(), id -> new ArrayList<>());
            if (!ids.contains(epgId)) {
                ids.add(epgId);
            }
        }
        Instant now = Instant.now();
        // The window ends 1 day ahead for previews, or DEFAULT_DAYS ahead with outputWindow.
        Instant end = now.plus(outputWindow ? DEFAULT_DAYS : 1, ChronoUnit.DAYS);
        return buildDummyProgrammes(source, source.getSourceid(), epgId, channelName, now.minus(1, ChronoUnit.DAYS), end);
    }

    private ArrayList<Programme> buildDummyProgrammes(EpgSource source, int sourceId, String epgId, String channelName,
            Instant from, Instant to) {
        ArrayList<Programme> programmes = new ArrayList<>();
        String title;
        String description = "";
        String category = null;
        long minutes;
        if (sourceId == -300) {
            int marker = epgId.lastIndexOf(".d");
            // Example: "Sports1.d30" gives digits "30", so 30-minute blocks titled "Sports1" when
            // no channel name is passed. An id without ".d" gets 60 minutes and the whole id as
            // its title.
            String digits = marker < 0 ? "" : epgId.substring(marker + 2).replaceAll("[^0-9]", "");
            minutes = digits.isEmpty() ? 60 : Long.parseLong(digits);
            title = channelName != null ? channelName : marker < 0 ? epgId : epgId.substring(0, marker);
        } else {
            EpgChannel channel = source == null ? null : source.getEpgChannel(epgId);
            // A -100 id that is not a plain dummy channel of the source yields no programmes.
            if (!(channel instanceof EpgDummyChannel dummy)) {
                return programmes;
            }
            title = dummy.getTitle();
            description = dummy.getDescription() == null ? "" : dummy.getDescription();
            category = dummy.getCategory();
            minutes = getDuration(dummy.getDuration());
        }
        // Zero or negative minutes, such as from ".d0", fall back to 60 so that the loop below
        // advances.
        if (minutes <= 0) {
            minutes = 60;
        }
        long length = minutes * 60;
        // Blocks are aligned to the day's midnight (UTC), so every channel's blocks line up.
        long start = from.getEpochSecond() - Math.floorMod(from.getEpochSecond(), length);
        // Example with 60 minutes: from at epoch second 7500 gives a first block at 7200 that
        // covers from. Blocks continue until one would start at or after to, so the last block may
        // stop past to.
        for (long time = start; time < to.getEpochSecond(); time += length) {
            Programme programme = new Programme();
            programme.setStart_timestamp(time);
            programme.setStop_timestamp(time + length);
            programme.setTitle(Utils.encodeBase64(title == null ? "" : title));
            String text = description;
            // The category stands in for the description only when there is no description.
            if (category != null && !category.isBlank() && description.isEmpty()) {
                text = category;
            }
            programme.setDescription(Utils.encodeBase64(text));
            programmes.add(programme);
        }
        return programmes;
    }

    /**
     * Programmes of an advanced dummy channel for the editor's preview, anchored at the given
     * time.
     */
    public ArrayList<Programme> getAdvancedDummyEpgProgramsPreview(EpgSource source, EpgAdvancedDummyChannel aed,
            Channel channel, SourceManager.AdvancedDummyDetails details, AedResolutionContext context, Instant anchor) {
        LayoutGroup group = details == null ? null : details.layoutGroup();
        // The preview covers the anchor's previous day, truncated to the hour, up to one day after
        // the anchor.
        return getAdvancedDummyEpgPrograms(aed, channel, group, context, anchor, anchor.plus(1, ChronoUnit.DAYS));
    }

    /**
     * Programmes of an advanced dummy channel. With an event assigned: the next-event text from a
     * day back up to the event, the event for the AED's length, then the after-event text for its
     * after-event minutes (the rest of the window when none) and the no-event text after that.
     * Without an event: the no-event text in blocks of the AED's entry length.
     */
    ArrayList<Programme> getAdvancedDummyEpgPrograms(EpgAdvancedDummyChannel aed, Channel channel, LayoutGroup group,
            AedResolutionContext context, Instant anchor, Instant end) {
        ArrayList<Programme> programmes = new ArrayList<>();
        if (aed == null || channel == null) {
            return programmes;
        }
        // Resolved defaults supply formats and durations; the raw AED is used when resolving gives
        // null, and it is also what the state resolver receives.
        EpgAdvancedDummyChannel effective = AedDefaultsService.resolve(aed);
        if (effective == null) {
            effective = aed;
        }
        // An unavailable context is passed as null.
        AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(
                context != null && context.isAvailable() ? context : null, channel, aed, group);
        // Example: an anchor at 14:37 gives a window starting at 14:00 the day before.
        Instant windowStart = anchor.minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        Instant windowEnd = end == null ? anchor.plus(DEFAULT_DAYS, ChronoUnit.DAYS) : end;
        String logo = state.logo();
        // With no active event or no start time, the whole window is filled with no-event blocks.
        if (!state.active() || state.startTime() == null) {
            String noEvent = textOrDefault(effective.getNoEventFormat(), "No Event Scheduled");
            long minutes = getDuration(effective.getEntryDuration());
            addBlocks(programmes, windowStart, windowEnd, minutes <= 0 ? 60 : minutes, noEvent, "", logo);
            return programmes;
        }
        AedEvent event = state.event();
        BossEvent bossEvent = event.toBossEvent();
        BossLeague league = null;
        // A league is looked up only for events with a league uid that were not matched by regex:
        // from the context when it is available, otherwise from the EPG manager.
        if (event.leagueUid() != null && event.origin() != AedEvent.Origin.REGEX) {
            league = context != null && context.isAvailable() ? context.league(event.leagueUid())
                    : IPTVBoss.getEpgManger().getBossLeagueFromUid(event.leagueUid());
        }
        ZoneId outputZone = zone(effective.getOutputTimeZone());
        DateTimeFormatter dtf = formatter(effective.getOutputTimeFormat());
        ZonedDateTime titleTime = state.startTime().atZone(outputZone);
        // current is the anchor in the output zone, and titleTime is the event start in that zone;
        // both feed the text formats.
        LocalDateTime current = LocalDateTime.ofInstant(anchor, outputZone);
        List<String> titles = List.of(event.name() == null ? "" : event.name());
        boolean normalize = effective.isNormalizeOutput();
        boolean sportsBased = !effective.isRegexBased();
        AedDefaultsService.Defaults defaults = AedDefaultsService.loadDefaults();

        String eventTitle = BossSportUtils.getSectionText(effective.getOutputTitleFormat(),
                AedDefaultsService.resolveTitleOutputFormat(effective, defaults, sportsBased), titles, current,
                titleTime.toLocalDateTime(), titleTime, null, dtf, league, bossEvent, normalize);
        String eventDescription = BossSportUtils.getSectionText(effective.getOutputDescriptionFormat(),
                AedDefaultsService.resolveDescriptionOutputFormat(effective, defaults, sportsBased), titles, current,
                titleTime.toLocalDateTime(), titleTime, null, dtf, league, bossEvent, normalize);
        String nextTitle = BossSportUtils.getSectionText(effective.getNextEventFormat(),
                AedDefaultsService.resolveNextEventTitleFormat(effective, defaults, sportsBased), titles, current,
                titleTime.toLocalDateTime(), titleTime, null, dtf, league, bossEvent, normalize);
        String nextDescription = BossSportUtils.getSectionText(effective.getNextEventDescriptionFormat(),
                AedDefaultsService.resolveNextEventDescriptionFormat(effective, defaults, sportsBased, league, bossEvent),
                titles, current, titleTime.toLocalDateTime(), titleTime, null, dtf, league, bossEvent, normalize);
        String afterTitle = BossSportUtils.getSectionText(effective.getAfterEventFormat(), "Signing Off", titles,
                current, titleTime.toLocalDateTime(), titleTime, null, dtf, league, bossEvent, normalize);

        Instant eventStart = state.startTime();
        // Example: an event starting at 20:00 with no end time and duration MIN120 ends at 22:00.
        Instant eventEnd = state.endTime() == null ? eventStart.plus(getDuration(effective.getDuration()), ChronoUnit.MINUTES)
                : state.endTime();
        // The next-event block appears only when the window starts before the event; an event
        // already begun at the window start gets no lead-in.
        if (windowStart.isBefore(eventStart)) {
            addProgramme(programmes, windowStart, eventStart, nextTitle, nextDescription, logo);
        }
        addProgramme(programmes, eventStart, eventEnd, eventTitle, eventDescription, logo);
        // Example: 30 after-event minutes make 22:00–22:30 the after block, and no-event blocks
        // then fill up to the window end. With 0, the after text fills the rest of the window and
        // no blocks follow.
        Instant afterEnd = effective.getAfterEvent() > 0 ? eventEnd.plus(effective.getAfterEvent(), ChronoUnit.MINUTES)
                : windowEnd;
        if (afterEnd.isAfter(eventEnd)) {
            addProgramme(programmes, eventEnd, afterEnd, afterTitle, "", logo);
        }
        if (afterEnd.isBefore(windowEnd)) {
            long minutes = getDuration(effective.getEntryDuration());
            addBlocks(programmes, afterEnd, windowEnd, minutes <= 0 ? 60 : minutes,
                    textOrDefault(effective.getNoEventFormat(), "No Event Scheduled"), "", logo);
        }
        return programmes;
    }

    private static void addBlocks(ArrayList<Programme> programmes, Instant from, Instant to, long minutes, String title,
            String description, String icon) {
        // Example: 22:30 to 23:45 in 60-minute blocks gives 22:30–23:30 and a clipped 23:30–23:45.
        for (Instant time = from; time.isBefore(to); time = time.plus(minutes, ChronoUnit.MINUTES)) {
            Instant stop = time.plus(minutes, ChronoUnit.MINUTES);
            addProgramme(programmes, time, stop.isAfter(to) ? to : stop, title, description, icon);
        }
    }

    private static void addProgramme(ArrayList<Programme> programmes, Instant start, Instant stop, String title,
            String description, String icon) {
        Programme programme = new Programme();
        programme.setStart_timestamp(start.getEpochSecond());
        programme.setStop_timestamp(stop.getEpochSecond());
        programme.setTitle(Utils.encodeBase64(title == null ? "" : title));
        // Texts are stored Base64-encoded, as the Programme objects built elsewhere in this class
        // expect; writeDummyProgrammes decodes them again.
        programme.setDescription(Utils.encodeBase64(description == null ? "" : description));
        programme.setIcon(icon);
        programmes.add(programme);
    }

    private static String textOrDefault(String text, String fallback) {
        return text == null || text.isBlank() ? fallback : text;
    }

    private static ZoneId zone(String id) {
        try {
            // A blank or unknown zone id falls back to the same fixed zone.
            return id == null || id.isBlank() ? ZoneId.of("America/New_York") : ZoneId.of(id);
        } catch (DateTimeException e) {
            return ZoneId.of("America/New_York");
        }
    }

    private static DateTimeFormatter formatter(String pattern) {
        try {
            // A blank pattern uses a 12-hour time with month and day; an invalid pattern falls
            // back to the 24-hour "HH:mm".
            return DateTimeFormatter.ofPattern(pattern == null || pattern.isEmpty() ? "hh:mma 'on' MMM d" : pattern);
        } catch (IllegalArgumentException e) {
            return DateTimeFormatter.ofPattern("HH:mm");
        }
    }

    /**
     * Epoch second at which the channel's assigned event starts, or null when it has none.
     */
    public static Long getAssignedProgrammeEventStart(AedResolutionContext context, Channel channel) {
        if (channel == null || IPTVBoss.getEpgManger() == null) {
            return null;
        }
        EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
        if (aed == null) {
            return null;
        }
        AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(
                context != null && context.isAvailable() ? context : null, channel, aed, null);
        // Resolved without a layout group; the result is epoch seconds.
        return state.active() && state.startTime() != null ? state.startTime().getEpochSecond() : null;
    }

    /**
     * Minutes of a duration such as MIN90 (the digits of its name); 60 for null.
     */
    public static long getDuration(EpgDuration duration) {
        if (duration == null) {
            return 60;
        }
        // Example: MIN90 gives 90; a name without digits gives 60.
        String digits = duration.name().replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 60 : Long.parseLong(digits);
    }

    private static boolean isProMember() {
        // A missing authorization counts as not Pro.
        return IPTVBoss.getBossAuthorization() != null && IPTVBoss.getBossAuthorization().isProMember();
    }

    public Logger getAEDLogger() {
        return LoggerManager.getInstance().getLogger("AdvEPGDummy");
    }

    /**
     * Drops the advanced dummy data snapshot kept between writes.
     */
    public void releaseRuntimeState() {
        aedContext = null;
    }

    private AedResolutionContext getAedContext() {
        if (aedContext == null || !aedContext.isAvailable()) {
            // Loaded from the cache when nothing is held yet or the held snapshot is no longer
            // available.
            aedContext = AedResolutionContext.loadCachedAll();
        }
        return aedContext;
    }

    private static void gzip(File file, File gzip) throws IOException {
        // Compressed into a ".tmp" file and moved over the old .gz only when complete.
        File temp = new File(gzip.getPath() + ".tmp");
        try (InputStream input = Files.newInputStream(file.toPath());
             OutputStream output = new GZIPOutputStream(Files.newOutputStream(temp.toPath()))) {
            // The gzip trailer is written when the stream closes at the end of the try, before the
            // move.
            input.transferTo(output);
        }
        Files.move(temp.toPath(), gzip.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Uploads the plain and/or zipped guide to the layout's (or, universal, the settings') cloud
     * folder when cloud sync is on and a cloud provider is linked.
     */
    private static void upload(Layout layout, File file, File gzip, String fileName) {
        CloudProviderUtil provider = IPTVBoss.getCloudProviderUtil();
        if (provider == null) {
            return;
        }
        boolean raw;
        boolean zipped;
        String folder;
        if (layout != null) {
            // Layout uploads need cloud sync on for the layout; the universal guide needs the
            // universal EPG setting on.
            if (!layout.isCloudSyncEnabled()) {
                return;
            }
            raw = layout.isUploadRawEPG();
            zipped = layout.isUploadZippedEPG();
            folder = layout.getCloudFolder();
        } else {
            if (!IPTVBoss.getConfig().isEnableUniversalEpg()) {
                return;
            }
            raw = IPTVBoss.getConfig().isUploadRawEPG();
            zipped = IPTVBoss.getConfig().isUploadZippedEPG();
            folder = IPTVBoss.getConfig().getCloudFolder();
        }
        if (raw) {
            // Raw and zipped uploads are independent, so either, both or neither may run; each
            // passes the provider's hash for the folder plus file name.
            BossExports.upload(provider, file, folder, fileName, layout, null, provider.getContentHash(folder + fileName));
        }
        if (zipped) {
            BossExports.upload(provider, gzip, folder, fileName + ".gz", layout, null,
                    provider.getContentHash(folder + fileName + ".gz"));
        }
    }
}
