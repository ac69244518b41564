package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * The fallback chain of an AED: the AED itself, then each fallback AED in turn. A link is followed
 * only while the current AED has regex fallback on and its fallback id resolves. A repeated id
 * ends the chain, so a loop is walked once. The chain holds copies with the AED defaults filled
 * in.
 */
public final class AedFallbackChain {

    private AedFallbackChain() {
    }

    /**
     * The id under which assignments name an AED: its original id, or its output id when the
     * original id is blank.
     */
    public static String id(EpgAdvancedDummyChannel aed) {
        if (aed == null) {
            return null;
        }
        return aed.getOriginalId() == null || aed.getOriginalId().isBlank() ? aed.getOutputId() : aed.getOriginalId();
    }

    /**
     * The chain from the AED up to and including the AED with the given id, resolving fallback
     * ids through the EPG manager. When no AED in the chain has that id the whole chain is
     * returned, so its last entry is not the one asked for. A null AED gives an empty list.
     */
    public static List<EpgAdvancedDummyChannel> through(EpgAdvancedDummyChannel current, String effectiveAedId) {
        return through(current, effectiveAedId, AedFallbackChain::lookup);
    }

    static List<EpgAdvancedDummyChannel> through(EpgAdvancedDummyChannel current, String effectiveAedId,
                                                 Function<String, EpgAdvancedDummyChannel> resolver) {
        List<EpgAdvancedDummyChannel> chain = new ArrayList<>();
        for (EpgAdvancedDummyChannel aed : of(current, resolver)) {
            chain.add(aed);
            if (effectiveAedId != null && effectiveAedId.equalsIgnoreCase(id(aed))) {
                break;
            }
        }
        return chain;
    }

    /**
     * The whole chain, first entry the AED itself, each AED with its defaults filled in.
     */
    static List<EpgAdvancedDummyChannel> of(EpgAdvancedDummyChannel current,
                                            Function<String, EpgAdvancedDummyChannel> resolver) {
        List<EpgAdvancedDummyChannel> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        EpgAdvancedDummyChannel aed = current;
        while (aed != null) {
            String key = id(aed);
            if (key != null && !visited.add(key.toLowerCase(Locale.ROOT))) {
                break;
            }
            chain.add(AedDefaultsService.resolve(aed));
            if (!aed.isRegexFallback() || aed.getFallBackId() == null || aed.getFallBackId().isBlank()) {
                break;
            }
            aed = resolver.apply(aed.getFallBackId());
        }
        return chain;
    }

    static EpgAdvancedDummyChannel lookup(String id) {
        return IPTVBoss.getEpgManger() == null ? null : IPTVBoss.getEpgManger().getAdvancedDummyChannel(id);
    }
}
