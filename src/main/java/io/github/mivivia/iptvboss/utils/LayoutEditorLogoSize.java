package io.github.mivivia.iptvboss.utils;

/**
 * Size of the logo card in the Layout Editor, chosen in Settings. The combo box shows the label.
 */
public enum LayoutEditorLogoSize {
    SMALL("Small", 96, 60),
    MEDIUM("Medium", 144, 90),
    LARGE("Large", 192, 120);

    private final String label;
    private final double width;
    private final double height;

    LayoutEditorLogoSize(String label, double width, double height) {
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
