package io.github.mivivia.iptvboss;

/**
 * Start of a NoGUI sync run (-noGui, -noGuiM3U, -noGuiEPG). Nothing starts while an update of
 * IPTVBoss is pending. Once the process is set up, an uncaught error anywhere ends the run through
 * NoGuiFatalHandler with exit status 1.
 */
final class SyncHeadlessMain {

    private SyncHeadlessMain() {
    }

    static void main(String[] args) {
        if (!StartupUpdates.admitHeadless()) {
            return;
        }
        IPTVBoss.initializeHeadlessProcess(args, HeadlessMode.SYNC);
        NoGuiFatalHandler.install();
        IPTVBoss.runHeadlessSync(args);
    }
}
