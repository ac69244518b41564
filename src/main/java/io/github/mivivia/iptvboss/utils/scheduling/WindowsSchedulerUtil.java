package io.github.mivivia.iptvboss.utils.scheduling;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the schedule in the Windows Task Scheduler: one daily task per time, named
 * "IPTVBoss NoGUI HHmm", made and removed with schtasks.
 */
public class WindowsSchedulerUtil extends SchedulingUtil {

    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("HHmm");
    private static final DateTimeFormatter START_TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final Pattern TASK_NAME = Pattern.compile("\"\\\\?(" + SCHEDULE_MARKER + " (\\d{2})(\\d{2}))\"");

    @Override
    protected void writeSchedule(List<LocalTime> times) throws IOException {
        StringBuilder command = new StringBuilder();
        for (String argument : launchCommand("iptvboss")) {
            if (!command.isEmpty()) {
                command.append(' ');
            }
            command.append(argument.contains(" ") ? "\"" + argument + "\"" : argument);
        }
        for (LocalTime time : times) {
            run(List.of("schtasks", "/Create", "/F", "/SC", "DAILY",
                    "/TN", SCHEDULE_MARKER + " " + NAME_TIME.format(time),
                    "/ST", START_TIME.format(time),
                    "/TR", command.toString()), null).requireSuccess("schtasks /Create");
        }
    }

    @Override
    protected void removeSchedule() throws IOException {
        for (String task : taskNames()) {
            run(List.of("schtasks", "/Delete", "/F", "/TN", task), null).requireSuccess("schtasks /Delete");
        }
    }

    @Override
    protected List<LocalTime> readSchedule() throws IOException {
        List<LocalTime> times = new ArrayList<>();
        for (String task : taskNames()) {
            Matcher matcher = TASK_NAME.matcher("\"" + task + "\"");
            if (matcher.matches()) {
                times.add(LocalTime.of(Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))));
            }
        }
        return times;
    }

    /**
     * The names of this program's tasks, read from the CSV listing of all tasks.
     */
    private static List<String> taskNames() throws IOException {
        String listing = run(List.of("schtasks", "/Query", "/FO", "CSV", "/NH"), null)
                .requireSuccess("schtasks /Query").output();
        List<String> names = new ArrayList<>();
        Matcher matcher = TASK_NAME.matcher(listing);
        while (matcher.find()) {
            if (!names.contains(matcher.group(1))) {
                names.add(matcher.group(1));
            }
        }
        return names;
    }
}
