package io.github.mivivia.iptvboss.panels.dialogs.sources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SourceDialogCategoryGateTest {

    @Test
    void opensTheCategoryManagerOnlyForFilledFieldsWithoutCategories() {
        assertTrue(SourceDialogCategoryGate.shouldOpenCategoryManager(true, true));
        assertFalse(SourceDialogCategoryGate.shouldOpenCategoryManager(true, false));
        assertFalse(SourceDialogCategoryGate.shouldOpenCategoryManager(false, true));
        assertFalse(SourceDialogCategoryGate.shouldOpenCategoryManager(false, false));
    }
}
