package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudPath;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * Static helpers used all over the program: launch arguments, OS checks, files, small JavaFX
 * controls, text conversions, database backups and stopping a running NoGUI.
 */
public class Utils {

    /**
     * How a backup's copy to the cloud ended: uploaded, not attempted (cloud backup off or not
     * allowed now), or tried and failed.
     */
    public enum CloudBackupOutcome { SUCCESS, SKIPPED, FAILED }

    /**
     * How a request to stop NoGUI ended: it removed its marker (STOPPED), it did not within the
     * wait (TIMED_OUT), or the request could not be made or watched (FAILED).
     */
    public enum NoGuiTerminationResult { STOPPED, TIMED_OUT, FAILED }

    /**
     * backupTime names the local archive (see DBBackupManager.backupFile). cloudSyncEnabled tells
     * whether a cloud copy was due at all.
     */
    public record BackupDatabaseResult(long backupTime, boolean cloudSyncEnabled,
                                       CloudBackupOutcome cloudBackupOutcome, String cloudBackupMessage) {}

    /**
     * A numbering placeholder in a text: "{num}" counts from 1, "{num:5}" from 5, and
     * "{num:001}" from 1 padded to three digits.
     */
    public record SequentialPlaceholder(String placeholder, int startingNumber, int width) {

        /**
         * Replaces every copy of the placeholder in text with the number.
         */
        public String render(String text, int number) {
            String digits = width > 0 ? String.format("%0" + width + "d", number) : Integer.toString(number);
            return text.replace(placeholder, digits);
        }
    }

    private static final Pattern SEQUENTIAL_PLACEHOLDER = Pattern.compile("\\{num(?::(\\d+))?}");
    private static final Pattern SVG_PATH_DATA = Pattern.compile("<path[^>]*?\\sd\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern SVG_VIEW_BOX = Pattern.compile("viewBox\\s*=\\s*\"\\s*([-\\d.]+)[ ,]+([-\\d.]+)[ ,]+([-\\d.]+)[ ,]+([-\\d.]+)\\s*\"", Pattern.CASE_INSENSITIVE);
    private static final String SVG_ICON_STYLE_CLASS = "svg-icon";
    private static final Pattern COMMON_NAME_PREFIX = Pattern.compile("^\\s*[A-Za-z]{2,4}\\s*[:|]\\s*|^\\s*[A-Z]{2,3}\\s+-\\s+");
    private static final Pattern COMMON_NAME_SUFFIX = Pattern.compile("(?i)\\s+(?:UHD|FHD|HD|SD|4K|HEVC|H265|1080P?|720P?)\\s*$");
    private static final DateTimeFormatter XMLTV_UTC = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter XMLTV_WITH_OFFSET = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
    private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final int PASSWORD_LENGTH = 10;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CLOUD_SYNC_FOLDER = "/Sync/";
    private static final Pattern CLOUD_SYNC_FILE = Pattern.compile("^IPTVBossSync-(\\d+)\\.zip$", Pattern.CASE_INSENSITIVE);
    private static final long NOGUI_STOP_TIMEOUT_MILLIS = 120_000L;
    private static final long NOGUI_STOP_POLL_MILLIS = 500L;

    private static volatile NoGuiTerminationResult lastNoGuiTerminationResult;

    private Utils() {
    }

    // ---------------------------------------------------------------- arguments and OS

    public static boolean isArgsContains(String[] args, String arg) {
        return getArgsIndex(args, arg) >= 0;
    }

    /**
     * The index of the first argument equal to arg, ignoring case, or -1.
     */
    public static int getArgsIndex(String[] args, String arg) {
        if (args == null || arg == null) {
            return -1;
        }
        for (int i = 0; i < args.length; i++) {
            if (arg.equalsIgnoreCase(args[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isWindows() {
        return osName().contains("win");
    }

    public static boolean isMac() {
        return osName().contains("mac");
    }

    public static boolean isUnix() {
        String os = osName();
        return os.contains("nix") || os.contains("nux") || os.contains("aix");
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- files

    /**
     * Deletes a file, or a folder with everything in it. A missing file is not an error; a file
     * that cannot be deleted is logged.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            log("Could not delete " + file.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    public static void makeDirectories(File directory) {
        if (directory != null && !directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            log("Could not create folder " + directory.getAbsolutePath());
        }
    }

    /**
     * The file's text as UTF-8, or an empty string when it cannot be read.
     */
    public static String readFile(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("Could not read " + file.getAbsolutePath() + ": " + e.getMessage());
            return "";
        }
    }

    public static double getFileSizeMegaBytes(File file) {
        return file.length() / (1024.0 * 1024.0);
    }

    /**
     * Writes the XML held in a downloaded guide to outputPath. A gzip file is unpacked, a zip file
     * gives its first entry, and anything else is copied as it is.
     */
    public static void unzipXML(File source, String outputPath) throws IOException {
        File output = new File(outputPath);
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(source.toPath()))) {
            raw.mark(4);
            int first = raw.read();
            int second = raw.read();
            int third = raw.read();
            int fourth = raw.read();
            raw.reset();
            if (first == 0x1f && second == 0x8b) {
                try (InputStream in = new GZIPInputStream(raw)) {
                    Files.copy(in, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (first == 'P' && second == 'K' && third == 3 && fourth == 4) {
                try (ZipInputStream in = new ZipInputStream(raw)) {
                    ZipEntry entry = in.getNextEntry();
                    while (entry != null && entry.isDirectory()) {
                        entry = in.getNextEntry();
                    }
                    if (entry == null) {
                        throw new IOException("The zip file " + source.getName() + " holds no file");
                    }
                    Files.copy(in, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                Files.copy(raw, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Empties the data folder's temp folder; the folder itself stays.
     */
    public static void clearTempFolder() {
        File[] files = new File(IPTVBoss.getTempDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * The old and the new value of one change, as the modify events keep them.
     */
    public static String[] getArrayValues(String oldValue, String newValue) {
        return new String[]{oldValue, newValue};
    }

    public static int getIntFromString(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads colon-separated component names such as "title:description"; null or empty text
     * gives an empty list.
     */
    public static ArrayList<EpgComponent> stringToEpgComponents(String text) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (String component : text.split(":")) {
                components.add(EpgComponent.valueOf(component.toUpperCase(Locale.ROOT)));
            }
        }
        return components;
    }

    public static String encodeBase64(String text) {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes base64 text as UTF-8. Null gives an empty string, and text that is no base64 is
     * returned as it is.
     */
    public static String decodeBase64(String text) {
        if (text == null) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * The field's text with line breaks removed and trimmed.
     */
    public static String trimTextAreaReturn(TextInputControl field) {
        String text = field.getText();
        return text == null ? "" : text.replace("\r", "").replace("\n", "").trim();
    }

    /**
     * A random password of letters and digits, without the easily confused 0, O, 1, l and I.
     */
    public static String getNewPassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }

    /**
     * An XC expiry in epoch seconds as a local date and time. Zero or less (no expiry given) gives
     * "Unlimited".
     */
    public static String convertDate(long epochSeconds) {
        if (epochSeconds <= 0) {
            return "Unlimited";
        }
        return EXPIRY_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()));
    }

    /**
     * Turns an XMLTV time such as "20240101120000 +0100" into UTC as yyyyMMddHHmmss
     * ("20240101110000"). A time without an offset is taken as UTC already.
     */
    public static String getUTCTime(String xmltvTime) {
        String value = xmltvTime == null ? "" : xmltvTime.trim();
        try {
            if (value.length() > 14) {
                String digits = value.substring(0, 14);
                String offset = value.substring(14).trim();
                ZonedDateTime time = ZonedDateTime.parse(digits + " " + offset, XMLTV_WITH_OFFSET);
                return XMLTV_UTC.format(time.withZoneSameInstant(ZoneOffset.UTC));
            }
        } catch (DateTimeParseException e) {
            // Falls back to the plain digits below.
        }
        return value.length() >= 14 ? value.substring(0, 14) : value;
    }

    /**
     * Splits the first title that holds the delimiter into the two team names. Null when no
     * title holds it or no delimiter is set.
     */
    public static String[] getTeams(List<String> titles, String delimiter) {
        if (titles == null || titles.isEmpty() || delimiter == null || delimiter.isEmpty()) {
            return null;
        }
        for (String title : titles) {
            String[] parts = title.split(Pattern.quote(delimiter), 2);
            if (parts.length > 1) {
                return parts;
            }
        }
        return null;
    }

    /**
     * The channel name as a guide would name it: bracketed tags, a leading country or provider
     * prefix ("US: ", "UK | ") and a trailing quality tag ("HD", "FHD", "4K") are removed.
     * "US: ESPN 2 [Backup] HD" gives "ESPN 2".
     */
    public static String getChannelNameWithoutCommonPrefixes(String channelName) {
        if (channelName == null) {
            return "";
        }
        String name = channelName.replaceAll("\\{.*?}", " ")
                .replaceAll("\\[.*?]", " ")
                .replaceAll("\\(.*?\\)", " ");
        name = COMMON_NAME_PREFIX.matcher(name).replaceFirst("");
        String previous;
        do {
            previous = name;
            name = COMMON_NAME_SUFFIX.matcher(name).replaceFirst("");
        } while (!name.equals(previous));
        return name.replaceAll("\\s+", " ").trim();
    }

    public static Optional<SequentialPlaceholder> findSequentialPlaceholder(String text) {
        if (text == null) {
            return Optional.empty();
        }
        Matcher matcher = SEQUENTIAL_PLACEHOLDER.matcher(text);
        if (!matcher.find()) {
            return Optional.empty();
        }
        String start = matcher.group(1);
        if (start == null) {
            return Optional.of(new SequentialPlaceholder(matcher.group(), 1, 0));
        }
        int width = start.length() > 1 && start.startsWith("0") ? start.length() : 0;
        try {
            return Optional.of(new SequentialPlaceholder(matcher.group(), Integer.parseInt(start), width));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Best match first: a higher score, then the longer matched text.
     */
    public static void sortMatchedResults(ArrayList<MatchingResult> results) {
        results.sort(Comparator.comparingInt(MatchingResult::getScore)
                .thenComparingInt(result -> result.getMatchedText() == null ? 0 : result.getMatchedText().length())
                .reversed());
    }

    // ---------------------------------------------------------------- JavaFX helpers

    public static void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text == null ? "" : text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Opens the page in the desktop's browser; on Linux without AWT desktop support through
     * xdg-open.
     */
    public static void openWebpage(URL url) {
        Thread thread = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(url.toURI());
                } else if (isMac()) {
                    new ProcessBuilder("open", url.toString()).start();
                } else if (isWindows()) {
                    new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url.toString()).start();
                } else {
                    new ProcessBuilder("xdg-open", url.toString()).start();
                }
            } catch (Exception e) {
                log("Could not open " + url + ": " + e.getMessage());
            }
        }, "open-webpage");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A label, a read-only field with the link, and a copy button that puts the link on the
     * clipboard.
     */
    public static HBox getLinkBox(String labelText, String link) {
        return getLinkBox(labelText, link, 400);
    }

    public static HBox getLinkBox(String labelText, String link, int fieldWidth) {
        Label label = new Label(labelText);
        TextField field = new TextField(link == null ? "" : link);
        field.setEditable(false);
        field.setPrefWidth(fieldWidth);
        HBox.setHgrow(field, Priority.ALWAYS);
        Button copy = getSvgButton("svg_icons/copy.svg", "copy.png", 16, false,
                new TextFormatter().format("dialogs.copyToClipboard"));
        copy.setOnAction(e -> copyToClipboard(field.getText()));
        HBox box = new HBox(label, field, copy);
        box.setSpacing(5);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * The label followed by a "?" whose tooltip, wrapped at width, explains it.
     */
    public static HBox getToolTipHelper(String help, int width, Label label) {
        return toolTipBox(help, width, label);
    }

    public static HBox getToolTipHelperCheckBox(String help, int width, CheckBox checkBox) {
        return toolTipBox(help, width, checkBox);
    }

    private static HBox toolTipBox(String help, int width, Node control) {
        Label helper = new Label("?");
        helper.getStyleClass().add("tooltip-helper");
        Tooltip tooltip = new Tooltip(help);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(width);
        tooltip.setShowDelay(Duration.millis(200));
        tooltip.setShowDuration(Duration.seconds(30));
        helper.setTooltip(tooltip);
        HBox box = new HBox(control, helper);
        box.setSpacing(5);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    public static Button getSvgButton(String svgResource, String pngResource, int size, boolean transparent) {
        Button button = new Button();
        button.setGraphic(getSvgGraphic(svgResource, pngResource, size));
        // The button is as wide as its icon: the Layout Editor's toolbars are laid out for that.
        button.setPadding(Insets.EMPTY);
        if (transparent) {
            button.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
        }
        return button;
    }

    public static Button getSvgButton(String svgResource, String pngResource, int size, boolean transparent, String tooltip) {
        Button button = getSvgButton(svgResource, pngResource, size, transparent);
        if (tooltip != null && !tooltip.isEmpty()) {
            button.setTooltip(new Tooltip(tooltip));
        }
        return button;
    }

    public static Button getImageButton(InputStream image, int size, boolean transparent, String tooltip) {
        Button button = new Button();
        if (image != null) {
            ImageView view = new ImageView(new Image(image, size, size, true, true));
            button.setGraphic(view);
        } else {
            Region blank = new Region();
            blank.setPrefSize(size, size);
            button.setGraphic(blank);
        }
        if (transparent) {
            button.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
        }
        if (tooltip != null && !tooltip.isEmpty()) {
            button.setTooltip(new Tooltip(tooltip));
        }
        return button;
    }

    /**
     * An icon of size x size pixels drawn from the paths of the SVG resource (next to IPTVBoss),
     * coloured for the current theme. Without the SVG the PNG resource is shown, and without
     * either an empty space of that size.
     */
    public static Node getSvgGraphic(String svgResource, String pngResource, int size) {
        String svg = readResource(svgResource);
        if (svg != null) {
            Node icon = buildSvgIcon(svg, size);
            if (icon != null) {
                updateIconTheme(icon, IPTVBoss.getTheme());
                return icon;
            }
        }
        InputStream png = pngResource == null ? null : IPTVBoss.class.getResourceAsStream(pngResource);
        if (png != null) {
            try (png) {
                return new ImageView(new Image(png, size, size, true, true));
            } catch (IOException e) {
                log("Could not read icon " + pngResource + ": " + e.getMessage());
            }
        }
        Region blank = new Region();
        blank.setMinSize(size, size);
        blank.setPrefSize(size, size);
        blank.setMaxSize(size, size);
        return blank;
    }

    /**
     * Colours every SVG icon under node for the theme: dark strokes on the light theme, light ones
     * on the others.
     */
    public static void updateIconTheme(Node node, Theme theme) {
        if (node == null) {
            return;
        }
        if (node instanceof SVGPath path && path.getStyleClass().contains(SVG_ICON_STYLE_CLASS)) {
            path.setFill(theme == null || theme == Theme.LIGHT ? Color.web("#2b2b2b") : Color.web("#e6e6e6"));
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                updateIconTheme(child, theme);
            }
        }
        if (node instanceof javafx.scene.control.Labeled labeled && labeled.getGraphic() != null) {
            updateIconTheme(labeled.getGraphic(), theme);
        }
    }

    private static Node buildSvgIcon(String svg, int size) {
        Group paths = new Group();
        Matcher matcher = SVG_PATH_DATA.matcher(svg);
        while (matcher.find()) {
            SVGPath path = new SVGPath();
            path.setContent(matcher.group(1));
            path.getStyleClass().add(SVG_ICON_STYLE_CLASS);
            paths.getChildren().add(path);
        }
        if (paths.getChildren().isEmpty()) {
            return null;
        }
        double viewWidth = 24;
        double viewHeight = 24;
        Matcher viewBox = SVG_VIEW_BOX.matcher(svg);
        if (viewBox.find()) {
            viewWidth = Double.parseDouble(viewBox.group(3));
            viewHeight = Double.parseDouble(viewBox.group(4));
            paths.setTranslateX(-Double.parseDouble(viewBox.group(1)));
            paths.setTranslateY(-Double.parseDouble(viewBox.group(2)));
        }
        double scale = size / Math.max(viewWidth, viewHeight);
        Group scaled = new Group(paths);
        scaled.setScaleX(scale);
        scaled.setScaleY(scale);
        Group holder = new Group(scaled);
        Region box = new Region();
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        javafx.scene.layout.StackPane pane = new javafx.scene.layout.StackPane(box, holder);
        pane.setMinSize(size, size);
        pane.setPrefSize(size, size);
        pane.setMaxSize(size, size);
        return pane;
    }

    private static String readResource(String resource) {
        if (resource == null) {
            return null;
        }
        try (InputStream in = IPTVBoss.class.getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- exports

    /**
     * Writes a logo template of the EPG source to the data folder as NAME_logos.csv: one line per
     * guide channel with its id and logo. With layout logos, a logo given to a layout channel
     * mapped to that guide channel replaces the guide's own.
     */
    public static void exportEpgIds(EpgSource source, boolean useLayoutLogos) {
        Map<String, String> layoutLogos = useLayoutLogos ? getLayoutLogos(source) : Map.of();
        File file = new File(IPTVBoss.getMainFolder() + safeFileName(source.getDisplayName()) + "_logos.csv");
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write("tvg-id,tvg-logo");
            writer.newLine();
            for (EpgChannel channel : source.getEpgChannels()) {
                writer.write(csvValue(channel.getOriginalId()) + "," + csvValue(logoFor(channel, layoutLogos)));
                writer.newLine();
            }
            log("Logo template written: " + file.getAbsolutePath());
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * The same template as an M3U file, NAME_logos.m3u, one entry per guide channel.
     */
    public static void exportEpgIdsAsM3u(EpgSource source, boolean useLayoutLogos) {
        Map<String, String> layoutLogos = useLayoutLogos ? getLayoutLogos(source) : Map.of();
        File file = new File(IPTVBoss.getMainFolder() + safeFileName(source.getDisplayName()) + "_logos.m3u");
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write("#EXTM3U");
            writer.newLine();
            for (EpgChannel channel : source.getEpgChannels()) {
                String id = channel.getOriginalId() == null ? "" : channel.getOriginalId();
                writer.write("#EXTINF:-1 tvg-id=\"" + id.replace("\"", "'") + "\" tvg-logo=\""
                        + logoFor(channel, layoutLogos).replace("\"", "'") + "\"," + id);
                writer.newLine();
                writer.write("http://localhost/" + id);
                writer.newLine();
            }
            log("Logo template written: " + file.getAbsolutePath());
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Writes the layout's channel list to the data folder as LAYOUT_channels.csv, in layout order.
     */
    public static void exportLayout(Layout layout) {
        if (layout == null) {
            return;
        }
        File file = new File(IPTVBoss.getMainFolder() + safeFileName(layout.getName()) + "_channels.csv");
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write("name,tvg-id,tvg-logo");
            writer.newLine();
            for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.TOTAL, null)) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel == null) {
                    continue;
                }
                writer.write(csvValue(channel.getChannelname()) + "," + csvValue(channel.getTvgid()) + ","
                        + csvValue(channel.getTvglogo()));
                writer.newLine();
            }
            log("Channel list written: " + file.getAbsolutePath());
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    private static Map<String, String> getLayoutLogos(EpgSource source) {
        Map<String, String> logos = new HashMap<>();
        if (IPTVBoss.getLayoutManager() == null || IPTVBoss.getSourceManager() == null) {
            return logos;
        }
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.TOTAL, null)) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel != null && channel.getEpgSourceId() == source.getSourceid()
                        && channel.getTvglogo() != null && !channel.getTvglogo().isEmpty()) {
                    logos.putIfAbsent(channel.getTvgid(), channel.getTvglogo());
                }
            }
        }
        return logos;
    }

    private static String logoFor(EpgChannel channel, Map<String, String> layoutLogos) {
        String logo = layoutLogos.get(channel.getOutputId());
        if (logo == null) {
            logo = layoutLogos.get(channel.getOriginalId());
        }
        if (logo == null && channel instanceof EpgRealChannel realChannel) {
            logo = realChannel.getLogo();
        }
        return logo == null ? "" : logo;
    }

    private static String csvValue(String value) {
        String text = value == null ? "" : value;
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private static String safeFileName(String name) {
        return (name == null || name.isBlank() ? "export" : name).replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    // ---------------------------------------------------------------- backups

    /**
     * Makes a local backup and, when cloudBackup is set and the configuration asks for one, its
     * cloud copy.
     */
    public static void backupDatabase(boolean cloudBackup) {
        backupDatabaseAndGetResult(cloudBackup);
    }

    /**
     * Writes a local backup archive through DBBackupManager, then copies it to the configured
     * cloud: to the XC server when that is the sync provider, else to the /Sync/ folder of
     * Dropbox or Google Drive as IPTVBossSync-TIME.zip, where the cloud restore looks for the
     * newest copy. The cloud copy is skipped while IPTVBoss does not own the cloud lock.
     */
    public static BackupDatabaseResult backupDatabaseAndGetResult(boolean cloudBackup) {
        return backup(cloudBackup, false);
    }

    /**
     * The same backup for an XC-synced GUI closing: the archive goes to the XC server as its
     * shutdown publication.
     */
    public static BackupDatabaseResult backupDatabaseForShutdown() {
        return backup(true, true);
    }

    private static BackupDatabaseResult backup(boolean cloudBackup, boolean shutdown) {
        long backupTime = System.currentTimeMillis();
        IPTVBoss.getDatabaseBackuper().doScript(new CountDownLatch(1), backupTime);
        File archive = IPTVBoss.getDatabaseBackuper().backupFile(backupTime);
        Config config = IPTVBoss.getConfig();
        if (!cloudBackup || config == null || !config.isDbBackupEnabled(false)) {
            return new BackupDatabaseResult(backupTime, false, CloudBackupOutcome.SKIPPED, "cloud backup is disabled");
        }
        if (!archive.exists() || archive.length() == 0) {
            return new BackupDatabaseResult(backupTime, true, CloudBackupOutcome.FAILED,
                    "local backup archive was not created");
        }
        if (config.isXcDatabaseSyncProvider()) {
            XCCloudSyncCoordinator coordinator = IPTVBoss.getXcCloudSyncCoordinator();
            if (!config.isXcCloudSyncEnabled() || coordinator == null) {
                return new BackupDatabaseResult(backupTime, false, CloudBackupOutcome.SKIPPED, "XC cloud sync is disabled");
            }
            XCCloudSyncCoordinator.PushResult push = shutdown
                    ? coordinator.pushBackupForShutdown(archive.toPath())
                    : coordinator.pushBackup(archive.toPath(), "backup");
            log("XC Server backup " + (push.success() ? "published" : "failed") + ": " + push.message());
            return new BackupDatabaseResult(backupTime, true,
                    push.success() ? CloudBackupOutcome.SUCCESS : CloudBackupOutcome.FAILED, push.message());
        }
        CloudProviderUtil cloud = IPTVBoss.getCloudProviderUtil();
        if (cloud == null) {
            return new BackupDatabaseResult(backupTime, false, CloudBackupOutcome.SKIPPED, "cloud provider is not configured");
        }
        IPTVBoss.CloudBackupDecision decision = IPTVBoss.evaluateCloudBackupDecision();
        if (!decision.allowed()) {
            log("Cloud backup skipped: " + decision.message());
            return new BackupDatabaseResult(backupTime, true, CloudBackupOutcome.SKIPPED, decision.message());
        }
        String uploadName = "IPTVBossSync-" + backupTime + ".zip";
        cloud.uploadFile(archive, CLOUD_SYNC_FOLDER, uploadName, null, null, null);
        CloudListResult listed = cloud.listFiles(CLOUD_SYNC_FOLDER);
        if (!listed.success()) {
            return new BackupDatabaseResult(backupTime, true, CloudBackupOutcome.FAILED,
                    "cloud backup could not be verified: " + listed.message());
        }
        boolean uploaded = false;
        List<String> olderBackups = new ArrayList<>();
        for (String entry : listed.entries()) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String fileName = CloudPath.fileName(entry);
            Matcher matcher = CLOUD_SYNC_FILE.matcher(fileName);
            if (fileName.equalsIgnoreCase(uploadName)) {
                uploaded = true;
            } else if (matcher.matches() && Long.parseLong(matcher.group(1)) < backupTime) {
                olderBackups.add(CloudPath.resolveListedEntry(CLOUD_SYNC_FOLDER, entry));
            }
        }
        if (!uploaded) {
            return new BackupDatabaseResult(backupTime, true, CloudBackupOutcome.FAILED,
                    "cloud backup " + uploadName + " was not found after the upload");
        }
        // Only the newest copy is ever restored, so the older ones are removed.
        for (String olderBackup : olderBackups) {
            cloud.deleteFile(olderBackup);
        }
        log("Cloud backup uploaded: " + CLOUD_SYNC_FOLDER + uploadName);
        return new BackupDatabaseResult(backupTime, true, CloudBackupOutcome.SUCCESS, "uploaded " + uploadName);
    }

    // ---------------------------------------------------------------- stopping NoGUI

    public static Runnable getKillNoGUIRunnable(Runnable onStopped) {
        return getKillNoGUIRunnable(onStopped, null);
    }

    /**
     * The returned task writes the kill file that a running NoGUI checks, then watches on a
     * background thread for NoGUI to remove its marker file. Once it has, the kill file is
     * removed and onStopped runs. onResult, when given, always receives how the request ended.
     */
    public static Runnable getKillNoGUIRunnable(Runnable onStopped, Consumer<NoGuiTerminationResult> onResult) {
        return () -> {
            lastNoGuiTerminationResult = null;
            try {
                IPTVBoss.createKillFile();
            } catch (RuntimeException e) {
                finishNoGuiTermination(NoGuiTerminationResult.FAILED, onStopped, onResult);
                return;
            }
            if (!IPTVBoss.killFileExists()) {
                finishNoGuiTermination(NoGuiTerminationResult.FAILED, onStopped, onResult);
                return;
            }
            Thread watcher = new Thread(() -> {
                NoGuiTerminationResult result;
                long deadline = System.currentTimeMillis() + NOGUI_STOP_TIMEOUT_MILLIS;
                try {
                    while (IPTVBoss.noGUIFileExists() && System.currentTimeMillis() < deadline) {
                        Thread.sleep(NOGUI_STOP_POLL_MILLIS);
                    }
                    result = IPTVBoss.noGUIFileExists() ? NoGuiTerminationResult.TIMED_OUT : NoGuiTerminationResult.STOPPED;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    result = NoGuiTerminationResult.FAILED;
                } catch (RuntimeException e) {
                    result = NoGuiTerminationResult.FAILED;
                }
                finishNoGuiTermination(result, onStopped, onResult);
            }, "nogui-termination-watch");
            watcher.setDaemon(true);
            watcher.start();
        };
    }

    private static void finishNoGuiTermination(NoGuiTerminationResult result, Runnable onStopped,
                                               Consumer<NoGuiTerminationResult> onResult) {
        lastNoGuiTerminationResult = result;
        log("NoGUI cancellation result: " + result);
        if (result == NoGuiTerminationResult.STOPPED) {
            IPTVBoss.deleteKillFile();
            IPTVBoss.refreshNoGuiRunningState();
            if (onStopped != null) {
                onStopped.run();
            }
        }
        if (onResult != null) {
            onResult.accept(result);
        }
    }

    public static NoGuiTerminationResult getLastNoGuiTerminationResult() {
        return lastNoGuiTerminationResult;
    }

    public static void clearNoGuiTerminationResult() {
        lastNoGuiTerminationResult = null;
    }

    /**
     * What the user is told about a cancellation, by how the last one ended.
     */
    public static String noGuiCancellationMessage() {
        NoGuiTerminationResult result = lastNoGuiTerminationResult;
        if (result == NoGuiTerminationResult.TIMED_OUT) {
            return "NoGUI did not confirm that it stopped within " + (NOGUI_STOP_TIMEOUT_MILLIS / 1000)
                    + " seconds. It stops at its next checkpoint; if it is no longer running, use Force Clear NoGUI Status.";
        }
        if (result == NoGuiTerminationResult.FAILED) {
            return "The cancellation request could not be written or watched. Check the data folder's db folder "
                    + "and try again, or use Force Clear NoGUI Status once NoGUI has stopped.";
        }
        return "Cancellation was requested. NoGUI stops at its next checkpoint, and the status clears once it has stopped.";
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }
}
