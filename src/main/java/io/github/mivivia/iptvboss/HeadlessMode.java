package io.github.mivivia.iptvboss;

/**
 * The two processes IPTVBoss runs without a window. SYNC is the NoGUI sync run (-noGui,
 * -noGuiM3U, -noGuiEPG), XC_SERVER the headless XC Server (-xcserver).
 */
enum HeadlessMode {
    SYNC,
    XC_SERVER
}
