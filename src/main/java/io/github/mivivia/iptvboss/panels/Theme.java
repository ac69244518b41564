package io.github.mivivia.iptvboss.panels;

/**
 * The look of the program. The lower-case name gives the style sheet ({@code lightmode.css},
 * {@code darkmode.css}) and the prefix of the themed icons ({@code lightundo.png}).
 */
public enum Theme {
    LIGHT,
    DARK
}
