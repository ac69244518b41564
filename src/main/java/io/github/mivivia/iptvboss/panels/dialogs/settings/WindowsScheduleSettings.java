package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;

/**
 * The sync schedule settings on Windows: the schedule manager in system-scheduler mode, whose
 * schedules become Task Scheduler tasks through the platform's scheduling utility.
 */
public class WindowsScheduleSettings {

    public WindowsScheduleSettings() {
        new SyncScheduleManagerDialog(IPTVBoss.getSchedulingUtil());
    }
}
