package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * A custom EPG source whose guide data lives in its own database. That database is created on
 * demand, and at most one thread runs the creator at a time.
 */
public class EpgSourceCustom extends EpgSource {

  /**
   * Both flags are volatile, so the getters can read them without taking the monitor.
   */
  private volatile boolean autoLoadPrograms = true;
  private volatile boolean createdCustomDatabase = false;

  /**
   * Guarded by this object's monitor. It is true while one thread runs the creator in
   * ensureCustomDatabaseCreated.
   */
  private boolean creatingCustomDatabase = false;
  private boolean syncLimitsEnabled = true;
  private int maximumDailySyncs;
  private int earliestSyncTimeHour;
  private int dailySyncCount;

  public EpgSourceCustom(int sourceid, String displayname, String url, String lastsync, ArrayList<EpgComponent> title,
      ArrayList<EpgComponent> description, ArrayList<EpgComponent> toRemove, int order, String lastLoad,
      double offset, String colorWeb, String colorDark, int daysToKeep, ArrayList<String> langs,
      String preferredLang, boolean useLogoTemplate, String templateLocation, int maximumDailySyncs,
      int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep, boolean keepCatchupData) {
    // Sources built without a sync limits flag have limits enabled.
    this(sourceid, displayname, url, lastsync, title, description, toRemove, order, lastLoad, offset,
        colorWeb, colorDark, daysToKeep, langs, preferredLang, useLogoTemplate, templateLocation, true,
        maximumDailySyncs, earliestSyncTimeHour, dailySyncCount, previousHoursToKeep, keepCatchupData);
  }

  public EpgSourceCustom(int sourceid, String displayname, String url, String lastsync, ArrayList<EpgComponent> title,
      ArrayList<EpgComponent> description, ArrayList<EpgComponent> toRemove, int order, String lastLoad,
      double offset, String colorWeb, String colorDark, int daysToKeep, ArrayList<String> langs,
      String preferredLang, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled,
      int maximumDailySyncs, int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep,
      boolean keepCatchupData) {

    this.displayName = displayname;
    this.sourceid = sourceid;
    this.url = url;
    this.lastSync = lastsync;
    this.lastOutput = lastLoad;
    this.offset = offset;
    this.color = colorWeb;
    this.colorDark = colorDark;
    if (this.color == null || this.color.equalsIgnoreCase("")) {
      this.color = "#0000FF";
    }
    if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
      this.colorDark = "#00FFFF";
    }
    this.daysToKeep = daysToKeep;
    // Zero days is stored as -1.
    if (daysToKeep == 0) {
      this.daysToKeep = -1;
    }
    // Fills the inherited layout map with the three sections passed separately.
    this.epgLayout.put(EpgSections.TITLE, title);
    this.epgLayout.put(EpgSections.DESCRIPTION, description);
    this.epgLayout.put(EpgSections.TO_REMOVE, toRemove);
    if (order != -1) {
      this.order = order;
    } else {
      // -1 places the source after the existing ones. With 3 sources loaded, it gets order 3.
      this.order = IPTVBoss.getEpgManger().getEpgSources().size();
    }
    this.includeInSearch = true;
    this.sortByEpgid = true;
    this.langs = langs;
    this.preferredLang = preferredLang;

    if (!this.displayName.equals(displayname)) {
      // display name was changed
      IPTVBoss.getDatabase().updateEpgSource(this);
    }
    this.useLogoTemplate = useLogoTemplate;
    this.templateLocation = templateLocation;
    this.syncLimitsEnabled = syncLimitsEnabled;
    this.maximumDailySyncs = maximumDailySyncs;
    this.earliestSyncTimeHour = earliestSyncTimeHour;
    this.dailySyncCount = dailySyncCount;
    this.previousHoursToKeep = previousHoursToKeep;
    this.keepCatchupData = keepCatchupData;
  }

  public EpgSourceCustom(int sourceid, String displayname, String url, String lastsync,
      HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout, int order, String lastLoad,
      double offset, String colorWeb, String colorDark, int daysToKeep, ArrayList<String> langs,
      String preferredLang, boolean useLogoTemplate, String templateLocation, int maximumDailySyncs,
      int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep, boolean keepCatchupData) {
    this(sourceid, displayname, url, lastsync, epgLayout, order, lastLoad, offset, colorWeb, colorDark, daysToKeep,
        langs, preferredLang, useLogoTemplate, templateLocation, true, maximumDailySyncs,
        earliestSyncTimeHour, dailySyncCount, previousHoursToKeep, keepCatchupData);
  }

  public EpgSourceCustom(int sourceid, String displayname, String url, String lastsync, HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout, int order, String lastLoad,
      double offset, String colorWeb, String colorDark, int daysToKeep, ArrayList<String> langs,
      String preferredLang, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled,
      int maximumDailySyncs, int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep,
      boolean keepCatchupData) {

    this.displayName = displayname;
    this.sourceid = sourceid;
    this.url = url;
    this.lastSync = lastsync;
    this.lastOutput = lastLoad;
    this.offset = offset;
    this.color = colorWeb;
    this.colorDark = colorDark;
    if (this.color == null || this.color.equalsIgnoreCase("")) {
      this.color = "#0000FF";
    }
    if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
      this.colorDark = "#00FFFF";
    }
    this.daysToKeep = daysToKeep;
    if (daysToKeep == 0) {
      this.daysToKeep = -1;
    }
    // The caller's map is kept by reference, not copied, so later changes to it show up in this
    // source.
    this.epgLayout = epgLayout;
    if (order != -1) {
      this.order = order;
    } else {
      this.order = IPTVBoss.getEpgManger().getEpgSources().size();
    }
    this.includeInSearch = true;
    this.sortByEpgid = true;
    this.langs = langs;
    this.preferredLang = preferredLang;

    this.useLogoTemplate = useLogoTemplate;
    this.templateLocation = templateLocation;
    this.syncLimitsEnabled = syncLimitsEnabled;
    this.maximumDailySyncs = maximumDailySyncs;
    this.earliestSyncTimeHour = earliestSyncTimeHour;
    this.dailySyncCount = dailySyncCount;
    this.previousHoursToKeep = previousHoursToKeep;
    this.keepCatchupData = keepCatchupData;
  }

  public boolean isAutoLoadPrograms() {
    return autoLoadPrograms;
  }

  public void setAutoLoadPrograms(boolean autoLoadPrograms) {
    this.autoLoadPrograms = autoLoadPrograms;
  }

  @Override
  public String getUrl() {
    // Callers get "" rather than null when no URL is set.
    if (url != null && !url.isEmpty()) {
      return url;
    } else {
      return "";
    }
  }

  public boolean isCreatedCustomDatabase() {
    return createdCustomDatabase;
  }

  public void setCreatedCustomDatabase(boolean createdCustomDatabase) {
    synchronized (this) {
      this.createdCustomDatabase = createdCustomDatabase;
      // Clearing the flag also ends any in-progress mark. A thread waiting in
      // ensureCustomDatabaseCreated then takes over creation instead of waiting on.
      if (!createdCustomDatabase) {
        this.creatingCustomDatabase = false;
      }
      this.notifyAll();
    }
  }

  /**
   * Returns whether the database exists afterwards, and returns true at once if it already does.
   * Concurrent callers wait rather than run the creator twice.
   */
  public boolean ensureCustomDatabaseCreated(BooleanSupplier creator) {
    synchronized (this) {
      if (createdCustomDatabase) {
        return true;
      }
      // wait while another thread is creating; take over if it finished without success
      while (creatingCustomDatabase) {
        try {
          this.wait();
        } catch (InterruptedException e) {
          // Keeps the interrupt status and gives up without running the creator.
          Thread.currentThread().interrupt();
          return createdCustomDatabase;
        }
        if (createdCustomDatabase) {
          return true;
        }
      }
      // Claimed under the lock, so only this thread runs the creator. The creator then runs
      // outside the lock, so readers and setters are not blocked meanwhile.
      creatingCustomDatabase = true;
    }

    boolean created = false;
    try {
      created = creator.getAsBoolean();
      return created;
    } finally {
      synchronized (this) {
        this.createdCustomDatabase = created;
        this.creatingCustomDatabase = false;
        this.notifyAll();
      }
    }
  }

  public int getMaximumDailySyncs() {
    return maximumDailySyncs;
  }

  public boolean isSyncLimitsEnabled() {
    return syncLimitsEnabled;
  }

  public void setSyncLimitsEnabled(boolean syncLimitsEnabled) {
    // Switching limits on or off restarts the daily count at 0. Setting the same value keeps the
    // count.
    if (this.syncLimitsEnabled != syncLimitsEnabled) {
      this.dailySyncCount = 0;
    }
    this.syncLimitsEnabled = syncLimitsEnabled;
  }

  public void recordSuccessfulSync() {
    // Syncs made while limits are off are not counted.
    if (syncLimitsEnabled) {
      dailySyncCount++;
    }
  }

  public void setMaximumDailySyncs(int maximumDailySyncs) {
    this.maximumDailySyncs = maximumDailySyncs;
  }

  public int getEarliestSyncTimeHour() {
    return earliestSyncTimeHour;
  }

  public void setEarliestSyncTimeHour(int earliestSyncTimeHour) {
    this.earliestSyncTimeHour = earliestSyncTimeHour;
  }

  public int getDailySyncCount() {
    return dailySyncCount;
  }

  public void setDailySyncCount(int dailySyncCount) {
    this.dailySyncCount = dailySyncCount;
  }
}
