package io.github.mivivia.iptvboss;

/**
 * Start of the headless XC Server (-xcserver). Nothing starts while an update of IPTVBoss is
 * pending. With -xc-reset-admin the process only resets the XC administrator login and exits with
 * the status runXcAdminReset returns; otherwise the server runs with its console loop.
 */
final class XCServerHeadlessMain {

    private XCServerHeadlessMain() {
    }

    static void main(String[] args) {
        if (!StartupUpdates.admitHeadless()) {
            return;
        }
        IPTVBoss.initializeHeadlessProcess(args, HeadlessMode.XC_SERVER);
        if (IPTVBoss.isXcAdminResetRequested()) {
            System.exit(IPTVBoss.runXcAdminReset());
            return;
        }
        IPTVBoss.runHeadlessXCServer(true);
    }
}
