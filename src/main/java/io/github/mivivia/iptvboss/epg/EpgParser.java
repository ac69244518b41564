package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads XMLTV guides. A guide's channels and programmes go into its source's EPG database, and
 * its channels into the main database's EPG channels, each keeping the id the guide gives it as
 * its original id.
 */
public class EpgParser {

    private static final int PROGRAMME_BATCH = 1000;

    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Loads the programmes of a custom source whose EPG database was not made at sync, from its
     * downloaded guide (downloaded again when it is gone). Other sources need no loading.
     *
     * @return whether the source's programmes are loaded
     */
    public boolean getEpgProgrammes(EpgSource source) {
        if (!(source instanceof EpgSourceCustom custom)) {
            return true;
        }
        return custom.ensureCustomDatabaseCreated(() -> {
            EPGDatabase existing = source.openGuideDatabase();
            if (existing != null) {
                existing.close();
                return true;
            }
            try {
                File guide = source.getGuideFile();
                if (!guide.isFile()) {
                    guide = source.download(source.getSyncUrl());
                }
                parse(source, guide, true);
                return true;
            } catch (IOException | RuntimeException e) {
                IPTVBoss.getMainLogger().write("Loading programmes of EPG Source " + source.getDisplayName()
                        + " failed: " + e.getMessage(), LogLevel.INFO);
                return false;
            }
        });
    }

    /**
     * Reads an XMLTV file into the source's EPG database (channels and languages, and programmes
     * when asked; otherwise its programmes table is dropped so they load later) and stores the
     * source's channels in the main database. The whole file is checked first, so a malformed
     * guide throws before any stored data changes.
     *
     * @throws IOException when the file can't be read or is not a well-formed XMLTV guide
     */
    void parse(EpgSource source, File xmlFile, boolean loadProgrammes) throws IOException {
        read(xmlFile, null, null, null);

        EPGDatabase database = IPTVBoss.openEPGDatabase(source.getDatabaseName());
        if (database == null) {
            throw new IOException("EPG database of " + source.getDisplayName() + " could not be opened");
        }
        ArrayList<XMLChannel> channels = new ArrayList<>();
        LinkedHashSet<String> langs = new LinkedHashSet<>();
        try {
            database.dropChannelsTable();
            database.dropLangsTable();
            database.dropProgramsTable();
            database.createEpgChannelsTable();
            database.createEpgLangsTable();
            ProgrammeWriter programmes = null;
            if (loadProgrammes) {
                database.createProgramsTable();
                programmes = new ProgrammeWriter(database, source);
            }
            read(xmlFile, channels, programmes, langs);
            if (programmes != null) {
                programmes.flush();
            }
            for (XMLChannel channel : channels) {
                database.addNewChannel(channel);
            }
            for (String lang : langs) {
                database.addNewLang(lang);
            }
        } finally {
            database.close();
        }
        source.setLangs(new ArrayList<>(langs));
        if (source.getPreferredLang() == null) {
            source.setPreferredLang("");
        }
        storeChannels(source, channels);
    }

    /**
     * Adds the guide's new channels to the main database as real EPG channels (an output id
     * already taken gets a counter appended), updates the names and logos of known ones, and
     * reloads the source's channels.
     */
    private void storeChannels(EpgSource source, List<XMLChannel> channels) {
        Database database = IPTVBoss.getDatabase();
        HashMap<String, EpgRealChannel> known = new HashMap<>();
        for (EpgChannel channel : database.getEpgChannelsBySourceId(source.getSourceid())) {
            if (channel instanceof EpgRealChannel real) {
                known.put(real.getOriginalId(), real);
            }
        }
        String now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        for (XMLChannel channel : channels) {
            EpgRealChannel real = known.get(channel.getId());
            if (real != null) {
                if (!real.getStringNames().equals(channel.getStringNames())
                        || !String.valueOf(real.getLogo()).equals(String.valueOf(channel.getLogo()))) {
                    real.setNames(channel.getNames());
                    real.setLogo(channel.getLogo());
                    real.setLastSync(now);
                    database.updateEpgChannel(real);
                }
                continue;
            }
            real = new EpgRealChannel();
            real.setOriginalId(channel.getId());
            String outputId = channel.getId();
            int count = 1;
            while (database.hasEpgidKey(outputId)) {
                outputId = channel.getId() + count;
                count++;
            }
            real.setId(outputId);
            real.setSourceId(source.getSourceid());
            real.setNames(channel.getNames());
            real.setLogo(channel.getLogo());
            real.setLastSync(now);
            real.setOffset(0);
            database.addNewEpgChannel(real);
            known.put(channel.getId(), real);
        }
        source.reloadEpgChannels();
    }

    /**
     * Streams through an XMLTV file. With null collectors it only checks that the file is a
     * well-formed guide.
     */
    private void read(File xmlFile, List<XMLChannel> channels, ProgrammeWriter programmes,
            LinkedHashSet<String> langs) throws IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        try (InputStream input = Files.newInputStream(xmlFile.toPath())) {
            XMLStreamReader reader = factory.createXMLStreamReader(input);
            try {
                boolean root = false;
                while (reader.hasNext()) {
                    if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    if (!root) {
                        if (!reader.getLocalName().equals("tv")) {
                            throw new IOException("Not an XMLTV guide: root element is " + reader.getLocalName());
                        }
                        root = true;
                        continue;
                    }
                    XMLElement element = readElement(reader);
                    if (element.getN().equals("channel")) {
                        XMLChannel channel = toChannel(element, langs);
                        if (channel != null && channels != null) {
                            channels.add(channel);
                        }
                    } else if (element.getN().equals("programme") && programmes != null) {
                        collectLangs(element, langs);
                        programmes.add(element);
                    }
                }
                if (!root) {
                    throw new IOException("Not an XMLTV guide: no tv element");
                }
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException("Malformed XMLTV guide: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the element the reader stands on, with its attributes, text and child elements, and
     * leaves the reader on its end tag.
     */
    private static XMLElement readElement(XMLStreamReader reader) throws XMLStreamException {
        XMLElement element = new XMLElement();
        element.setN(reader.getLocalName());
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        element.setA(attributes);
        ArrayList<XMLElement> children = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                children.add(readElement(reader));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        element.setC(children);
        element.setT(text.toString().trim());
        return element;
    }

    private static XMLChannel toChannel(XMLElement element, LinkedHashSet<String> langs) {
        String id = element.getA().get("id");
        if (id == null || id.isBlank()) {
            return null;
        }
        XMLChannel channel = new XMLChannel();
        channel.setId(id);
        ArrayList<String> names = new ArrayList<>();
        String logo = "";
        for (XMLElement child : element.getC()) {
            if (child.getN().equals("display-name") && !child.getT().isEmpty()) {
                names.add(child.getT());
                addLang(child, langs);
            } else if (child.getN().equals("icon") && logo.isEmpty() && child.getA().get("src") != null) {
                logo = child.getA().get("src");
            }
        }
        if (names.isEmpty()) {
            names.add(id);
        }
        channel.setNames(names);
        channel.setLogo(logo);
        return channel;
    }

    private static void collectLangs(XMLElement programme, LinkedHashSet<String> langs) {
        for (XMLElement child : programme.getC()) {
            if (child.getN().equals("title") || child.getN().equals("desc")) {
                addLang(child, langs);
            }
        }
    }

    private static void addLang(XMLElement element, LinkedHashSet<String> langs) {
        String lang = element.getA().get("lang");
        if (langs != null && lang != null && !lang.isBlank()) {
            langs.add(lang);
        }
    }

    /**
     * Collects a source's programmes that fall in its keep period and stores them in batches.
     * Programmes without a channel or a readable start are skipped.
     */
    private static final class ProgrammeWriter {
        private final EPGDatabase database;
        private final long earliestStop;
        private final long latestStart;
        private final ArrayList<XMLElement> batch = new ArrayList<>();

        private ProgrammeWriter(EPGDatabase database, EpgSource source) {
            this.database = database;
            long now = Instant.now().getEpochSecond();
            // Past programmes are kept for catch-up only, and then for the source's previous hours.
            this.earliestStop = source.isKeepCatchupData()
                    ? now - Math.max(0, source.getPreviousHoursToKeep()) * 3600L
                    : now;
            this.latestStart = source.getDaysToKeep() > 0 ? now + source.getDaysToKeep() * 86_400L : Long.MAX_VALUE;
        }

        private void add(XMLElement programme) {
            String channel = programme.getA().get("channel");
            Instant start = parseTime(programme.getA().get("start"));
            if (channel == null || channel.isBlank() || start == null) {
                return;
            }
            Instant stop = parseTime(programme.getA().get("stop"));
            if (stop != null && stop.getEpochSecond() < earliestStop) {
                return;
            }
            if (start.getEpochSecond() > latestStart) {
                return;
            }
            // Times are stored in the full UTC form, which the programmes table's date needs.
            programme.getA().put("start", formatTime(start));
            if (stop != null) {
                programme.getA().put("stop", formatTime(stop));
            }
            batch.add(programme);
            if (batch.size() >= PROGRAMME_BATCH) {
                flush();
            }
        }

        private void flush() {
            if (!batch.isEmpty()) {
                database.addNewPrograms(new ArrayList<>(batch));
                batch.clear();
            }
        }
    }

    /**
     * Reads an XMLTV time such as "20240101120000 +0100" (the zone is optional and defaults to
     * UTC; shorter forms leave the missing fields zero). Null when it can't be read.
     */
    static Instant parseTime(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        int digits = 0;
        while (digits < trimmed.length() && Character.isDigit(trimmed.charAt(digits))) {
            digits++;
        }
        if (digits < 8) {
            return null;
        }
        String stamp = (trimmed.substring(0, Math.min(digits, 14)) + "000000").substring(0, 14);
        try {
            LocalDateTime local = LocalDateTime.parse(stamp, XMLTV_TIME);
            String zone = trimmed.substring(digits).trim();
            ZoneOffset offset = ZoneOffset.UTC;
            if (!zone.isEmpty() && (zone.startsWith("+") || zone.startsWith("-"))) {
                String sign = zone.substring(0, 1);
                String number = zone.substring(1).replace(":", "");
                if (number.length() == 4) {
                    offset = ZoneOffset.of(sign + number.substring(0, 2) + ":" + number.substring(2));
                }
            }
            return local.toInstant(offset);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Formats an instant as an XMLTV time in UTC, e.g. "20240101120000 +0000".
     */
    static String formatTime(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC).format(XMLTV_TIME) + " +0000";
    }

    /**
     * Turns a stored programme into a Programme: times moved by the offset in hours, title and
     * description (in the preferred language when the guide has it) Base64 encoded.
     */
    static Programme toProgramme(XMLElement element, double offsetHours, String preferredLang) {
        Programme programme = new Programme();
        long shift = Math.round(offsetHours * 3600);
        Instant start = parseTime(element.getA().get("start"));
        Instant stop = parseTime(element.getA().get("stop"));
        programme.setStart_timestamp(start == null ? 0 : start.getEpochSecond() + shift);
        programme.setStop_timestamp(stop == null ? programme.getStart_timestamp() : stop.getEpochSecond() + shift);
        programme.setTitle(Utils.encodeBase64(childText(element, "title", preferredLang)));
        programme.setDescription(Utils.encodeBase64(childText(element, "desc", preferredLang)));
        for (XMLElement child : element.getC()) {
            if (child.getN().equals("icon") && child.getA().get("src") != null) {
                programme.setIcon(child.getA().get("src"));
                break;
            }
        }
        return programme;
    }

    /**
     * Text of the named child in the preferred language, else of the first such child, else "".
     */
    static String childText(XMLElement element, String name, String preferredLang) {
        XMLElement first = null;
        for (XMLElement child : element.getC()) {
            if (!child.getN().equals(name)) {
                continue;
            }
            if (first == null) {
                first = child;
            }
            if (preferredLang != null && !preferredLang.isEmpty() && preferredLang.equals(child.getA().get("lang"))) {
                return child.getT();
            }
        }
        return first == null ? "" : first.getT();
    }
}
