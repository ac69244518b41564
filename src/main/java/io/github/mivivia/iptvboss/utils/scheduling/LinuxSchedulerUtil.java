package io.github.mivivia.iptvboss.utils.scheduling;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps the schedule in the user's crontab: one line per time, "MM HH * * * command", each ending
 * in the comment "# IPTVBoss NoGUI" so the program finds its own lines and leaves all others alone.
 */
public class LinuxSchedulerUtil extends SchedulingUtil {

    private static final String LINE_SUFFIX = " # " + SCHEDULE_MARKER;

    @Override
    protected void writeSchedule(List<LocalTime> times) throws IOException {
        List<String> lines = foreignLines();
        String command = launchCommand("iptvboss").stream().map(LinuxSchedulerUtil::quote).collect(Collectors.joining(" "));
        for (LocalTime time : times) {
            lines.add(time.getMinute() + " " + time.getHour() + " * * * " + command + LINE_SUFFIX);
        }
        install(lines);
    }

    @Override
    protected void removeSchedule() throws IOException {
        List<String> current = crontabLines();
        List<String> kept = foreignLines(current);
        if (kept.size() != current.size()) {
            install(kept);
        }
    }

    @Override
    protected List<LocalTime> readSchedule() throws IOException {
        List<LocalTime> times = new ArrayList<>();
        for (String line : crontabLines()) {
            if (!line.endsWith(LINE_SUFFIX)) {
                continue;
            }
            String[] fields = line.trim().split("\\s+");
            try {
                times.add(LocalTime.of(Integer.parseInt(fields[1]), Integer.parseInt(fields[0])));
            } catch (RuntimeException ignored) {
                // A hand-edited line that no longer has a plain minute and hour is not ours to read.
            }
        }
        return times;
    }

    private List<String> foreignLines() throws IOException {
        return foreignLines(crontabLines());
    }

    private static List<String> foreignLines(List<String> lines) {
        return lines.stream().filter(line -> !line.endsWith(LINE_SUFFIX)).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The current crontab; a user without one ("no crontab for ...") has none.
     */
    private static List<String> crontabLines() throws IOException {
        CommandResult result = run(List.of("crontab", "-l"), null);
        if (result.exitCode() != 0) {
            if (result.output().toLowerCase().contains("no crontab")) {
                return new ArrayList<>();
            }
            result.requireSuccess("crontab -l");
        }
        return result.output().lines().collect(Collectors.toCollection(ArrayList::new));
    }

    private static void install(List<String> lines) throws IOException {
        String content = lines.isEmpty() ? "" : String.join("\n", lines) + "\n";
        run(List.of("crontab", "-"), content).requireSuccess("crontab -");
    }

    /**
     * Single-quotes one word for the shell; cron turns an unescaped % into a new line, so it is
     * escaped.
     */
    private static String quote(String word) {
        return "'" + word.replace("'", "'\\''").replace("%", "\\%") + "'";
    }
}
