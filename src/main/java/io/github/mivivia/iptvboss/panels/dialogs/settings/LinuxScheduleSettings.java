package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;

/**
 * The sync schedule settings on every system but Windows: the schedule manager in
 * system-scheduler mode, whose schedules go to the platform's scheduler (crontab on Linux, a
 * launchd agent on macOS).
 */
public class LinuxScheduleSettings {

    public LinuxScheduleSettings() {
        new SyncScheduleManagerDialog(IPTVBoss.getSchedulingUtil());
    }
}
