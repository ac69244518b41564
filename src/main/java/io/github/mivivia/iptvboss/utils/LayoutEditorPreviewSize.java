package io.github.mivivia.iptvboss.utils;

/**
 * Size of the programme preview image in the Layout Editor, chosen in Settings. The other
 * preview widths scale with width() relative to MEDIUM.
 */
public enum LayoutEditorPreviewSize {
    SMALL("Small", 240, 135),
    MEDIUM("Medium", 320, 180),
    LARGE("Large", 480, 270);

    private final String label;
    private final double width;
    private final double height;

    LayoutEditorPreviewSize(String label, double width, double height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    @Override
    public String toString() {
        return label;
    }
}
