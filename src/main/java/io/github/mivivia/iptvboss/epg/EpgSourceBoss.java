/*
 * Builds a source of this kind from its stored settings by copying each argument into the fields
 * it inherits from EpgSource, putting defaults in where a value is missing. Only an order of -1
 * makes the constructor read the EPG manager's source list, so that list must already be reachable
 * then.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;

import java.util.ArrayList;

/**
 * An EPG source whose guide comes from the program maker's own service. It has no URL of its
 * own: its link is the provided source of the same name (see EpgManager.getProvidedSources).
 */
public class EpgSourceBoss extends EpgSource {

    public EpgSourceBoss(int sourceid, String displayname, String lastsync, ArrayList<EpgComponent> title,
            ArrayList<EpgComponent> description, ArrayList<EpgComponent> toRemove, int order, String lastLoad,
            double offset, String colorWeb, String colorDark, int daysToKeep, ArrayList<String> langs,
            String preferredLang, boolean useLogoTemplate, String templateLocation, int previousHoursToKeep,
            boolean keepCatchupData) {
        this.displayName = displayname;
        this.sourceid = sourceid;
        this.lastSync = lastsync;
        this.lastOutput = lastLoad;
        this.offset = offset;
        this.color = colorWeb;
        this.colorDark = colorDark;
        // A null or empty colour gets a fixed default, but a string of blanks is not empty and is
        // kept as given.
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        // Zero is stored as -1, while any other value, negative ones included, is kept as given.
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        }
        this.epgLayout.put(EpgSections.TITLE, title);
        this.epgLayout.put(EpgSections.DESCRIPTION, description);
        this.epgLayout.put(EpgSections.TO_REMOVE, toRemove);
        // For example, with three sources already loaded, -1 gives order 3.
        if (order != -1) {
            this.order = order;
        } else {
            // -1 places the source after the existing ones.
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }
        // Both flags are set true here, whatever the stored settings hold.
        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferredLang;
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
        this.previousHoursToKeep = previousHoursToKeep;
        this.keepCatchupData = keepCatchupData;
    }
}
