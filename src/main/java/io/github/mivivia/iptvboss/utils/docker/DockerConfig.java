package io.github.mivivia.iptvboss.utils.docker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Docker image's /config/config.yml. On the first run (firstRun: true) the database is
 * restored from restoreLink, and firstRun is then written back as false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerConfig {

    private boolean firstRun;
    private String restoreLink = "";

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public String getRestoreLink() {
        return restoreLink;
    }

    public void setRestoreLink(String restoreLink) {
        this.restoreLink = restoreLink;
    }
}
