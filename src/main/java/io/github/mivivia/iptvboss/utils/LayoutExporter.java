package io.github.mivivia.iptvboss.utils;

public class LayoutExporter {
}
