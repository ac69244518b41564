package io.github.mivivia.iptvboss.panels;

public class EpgViewerGUI {
}
