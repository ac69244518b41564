/*
 * Tests how advanced dummy channel (AED) fields relate to a shared set of defaults. resolve fills
 * blank fields from the defaults into a new object, keeps the channel's own values and leaves the
 * input unchanged. normalizeNewChannel works the other way: it blanks values that equal the
 * defaults, so the channel inherits them, and sets the hours-back explicit flag only for a value
 * that differs.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AedDefaultsServiceTest {

    @Test
    void blankFieldsInheritTheDefaultsAndOwnValuesStay() {
        AedDefaultsService.Defaults defaults = AedDefaultsService.Defaults.builtIn();
        EpgAdvancedDummyChannel aed = new EpgAdvancedDummyChannel();
        aed.setTimeRegex("(\\d+:\\d+)");
        aed.setHoursBack(0);
        // Without the explicit flag a 0 would read as unset and be replaced by the default.
        aed.setHoursBackExplicit(true);

        // The result is a separate object; the last assertion checks that the input keeps its
        // blank time format.
        EpgAdvancedDummyChannel resolved = AedDefaultsService.resolve(aed, defaults);

        assertEquals("(\\d+:\\d+)", resolved.getTimeRegex());
        assertEquals(defaults.getTimeFormat(), resolved.getTimeFormat());
        assertEquals(defaults.getEventDuration(), resolved.getDuration());
        // Hours ahead comes from the defaults' include-within-hours value.
        assertEquals(defaults.getIncludeWithinHours(), resolved.getHoursAhead());
        assertEquals(0, resolved.getHoursBack(), "an explicit 0 hours back is kept");
        assertEquals("", aed.getTimeFormat(), "the AED itself is not changed");
    }

    @Test
    void newChannelValuesEqualToTheDefaultsBecomeInherited() {
        AedDefaultsService.Defaults defaults = AedDefaultsService.Defaults.builtIn();
        EpgAdvancedDummyChannel aed = new EpgAdvancedDummyChannel();
        // Time format and hours back start equal to the defaults, while the duration is set to
        // MIN60.
        aed.setTimeFormat(defaults.getTimeFormat());
        aed.setDuration(EpgDuration.MIN60);
        aed.setHoursBack(defaults.getIncludeEndedHours());

        AedDefaultsService.normalizeNewChannel(aed, defaults);

        // A time format equal to the default is stored as "", which means inherit.
        assertEquals("", aed.getTimeFormat());
        assertEquals(EpgDuration.MIN60, aed.getDuration());
        // Hours back equal to the default include-ended-hours becomes 0 and is not marked
        // explicit.
        assertEquals(0, aed.getHoursBack());
        assertFalse(aed.isHoursBackExplicit());
        // A value that differs from the default is kept and marked explicit on the next
        // normalization.
        aed.setHoursBack(5);
        AedDefaultsService.normalizeNewChannel(aed, defaults);
        assertTrue(aed.isHoursBackExplicit());
    }
}
