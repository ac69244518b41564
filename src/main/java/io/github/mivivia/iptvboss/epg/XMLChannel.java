package io.github.mivivia.iptvboss.epg;

import java.util.ArrayList;

/**
 * A channel element of an XMLTV guide: its id, display names and logo.
 */
public class XMLChannel {
    private String id;
    private ArrayList<String> names = new ArrayList<>();
    private String logo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names == null ? new ArrayList<>() : names;
    }

    /**
     * The names joined by ':', the stored form.
     */
    public String getStringNames() {
        return String.join(":", names);
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
