package io.github.mivivia.iptvboss.utils.scheduling;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the schedule as a launchd agent of the user: the property list
 * ~/Library/LaunchAgents/io.github.mivivia.iptvboss.nogui.plist with one StartCalendarInterval
 * entry (Hour, Minute) per time, loaded with launchctl.
 */
public class MacSchedulerUtil extends SchedulingUtil {

    private static final String LABEL = "io.github.mivivia.iptvboss.nogui";
    private static final String PROGRAM = "/Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss";
    private static final Pattern INTERVAL = Pattern.compile(
            "<key>Hour</key>\\s*<integer>(\\d+)</integer>\\s*<key>Minute</key>\\s*<integer>(\\d+)</integer>");

    @Override
    protected void writeSchedule(List<LocalTime> times) throws IOException {
        StringBuilder plist = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
                .append("<plist version=\"1.0\">\n<dict>\n")
                .append("  <key>Label</key>\n  <string>").append(LABEL).append("</string>\n")
                .append("  <key>ProgramArguments</key>\n  <array>\n");
        for (String argument : launchCommand(PROGRAM)) {
            plist.append("    <string>").append(escape(argument)).append("</string>\n");
        }
        plist.append("  </array>\n  <key>StartCalendarInterval</key>\n  <array>\n");
        for (LocalTime time : times) {
            plist.append("    <dict><key>Hour</key><integer>").append(time.getHour())
                    .append("</integer><key>Minute</key><integer>").append(time.getMinute())
                    .append("</integer></dict>\n");
        }
        plist.append("  </array>\n</dict>\n</plist>\n");
        Path file = plistFile();
        Files.createDirectories(file.getParent());
        Files.writeString(file, plist.toString(), StandardCharsets.UTF_8);
        run(List.of("launchctl", "load", "-w", file.toString()), null).requireSuccess("launchctl load");
    }

    @Override
    protected void removeSchedule() throws IOException {
        Path file = plistFile();
        if (Files.exists(file)) {
            // An agent that is not loaded makes unload fail; the file is removed either way.
            run(List.of("launchctl", "unload", "-w", file.toString()), null);
            Files.delete(file);
        }
    }

    @Override
    protected List<LocalTime> readSchedule() throws IOException {
        List<LocalTime> times = new ArrayList<>();
        Path file = plistFile();
        if (!Files.exists(file)) {
            return times;
        }
        Matcher matcher = INTERVAL.matcher(Files.readString(file, StandardCharsets.UTF_8));
        while (matcher.find()) {
            times.add(LocalTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
        }
        return times;
    }

    private static Path plistFile() {
        return Path.of(System.getProperty("user.home"), "Library", "LaunchAgents", LABEL + ".plist");
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
