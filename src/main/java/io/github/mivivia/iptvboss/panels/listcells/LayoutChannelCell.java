package io.github.mivivia.iptvboss.panels.listcells;

public class LayoutChannelCell {
}
