package io.github.mivivia.iptvboss.panels.dialogs.sources;

/**
 * Decides whether OK in a source dialog opens the category manager first instead of closing: a
 * source whose fields are filled in but that has no categories loaded yet must load them before
 * it is saved.
 */
final class SourceDialogCategoryGate {

    private SourceDialogCategoryGate() {
    }

    static boolean shouldOpenCategoryManager(boolean sourceFieldsValid, boolean categoriesEmpty) {
        return sourceFieldsValid && categoriesEmpty;
    }
}
