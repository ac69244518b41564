/*
 * Checks NameSortUtil's name comparator, which compares embedded numbers by value and takes a
 * boolean that decides whether names starting with a number sort before or after text. It also
 * checks the helper that strips bracketed prefixes and suffixes.
 */
package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NameSortUtilTest {

    @Test
    void numbersCompareByValueAndTheFlagDecidesNumberAgainstText() {
        List<String> names = new ArrayList<>(List.of("ch 10", "Ch 2", "1 News", "ABC", "Ch"));
        names.sort(NameSortUtil.comparing(Function.identity(), true));
        // With true, "1 News" leads, and "Ch 2" comes before "ch 10" because 2 and 10 compare as
        // numbers, not as characters.
        assertEquals(List.of("1 News", "ABC", "Ch", "Ch 2", "ch 10"), names);

        names.sort(NameSortUtil.comparing(Function.identity(), false));
        // With false, the number-led name moves to the end, and the order of the text names stays
        // the same.
        assertEquals(List.of("ABC", "Ch", "Ch 2", "ch 10", "1 News"), names);
    }

    @Test
    void bracketedPartsAreRemoved() {
        // Curly, round and square brackets are all stripped, together with the spaces around them.
        assertEquals("Sky", NameSortUtil.removeBracketedPrefixSuffix("{UK} Sky (HD) [Backup]"));
    }
}
