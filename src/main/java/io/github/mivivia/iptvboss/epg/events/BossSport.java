/*
 * One sport read from JSON with its leagues; Jackson skips unknown properties instead of failing.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BossSport(
        String uid,
        String name,
        List<BossLeague> leagues) {
}
