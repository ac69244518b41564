/*
 * Checks how IPTVBoss reads its command-line flags. A help request prints usage and skips all
 * setup, and headless flags decide between a GUI and a headless launch whatever their letter case.
 * Each headless mode then picks its logger, its data folder and its XC server options. The tests
 * call the static entry points on IPTVBoss directly. XC options set by initializeHeadlessProcess
 * are read back through static getters and are replaced as a whole by the next
 * configureHeadlessXcServerMode call.
 */
package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IPTVBossArgumentsTest {

    @TempDir
    Path folder;

    @Test
    void helpIsPrintedAndNothingStartsEvenBesideAHeadlessFlag() {
        // Keep the real System.out so the finally block can put it back; without that, later tests
        // would print into this buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush with UTF-8 makes the buffer hold everything main printed, decoded below with
        // the same charset.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // "--HELP" is upper case and mixed with -xcserver and -directory; help still wins and
            // no headless start happens.
            IPTVBoss.main(new String[]{"-xcserver", "--HELP", "-directory", folder.toString()});
        } finally {
            System.setOut(console);
        }
        String usage = printed.toString(StandardCharsets.UTF_8);
        assertTrue(usage.startsWith("Usage: iptvboss"));
        assertTrue(usage.contains("-xc-port <1-65535>"));
        // Nothing was set up: the data folder stays empty.
        assertFalse(Files.exists(folder.resolve("db")));

        // "/?" counts as a help request but "-helper" does not, so a help flag must match a whole
        // argument; an empty array asks for no help.
        assertTrue(CommandLineHelp.isHelpRequested(new String[]{"-noGui", "/?"}));
        assertFalse(CommandLineHelp.isHelpRequested(new String[]{"-noGui", "-helper"}));
        assertFalse(CommandLineHelp.isHelpRequested(new String[0]));
    }

    @Test
    void headlessFlagsInAnyCaseAreNoGuiLaunch() {
        // "-XCSERVER" in upper case and "-nogui" followed by a value are both headless, while
        // -directory and -dev alone still mean a GUI launch.
        assertFalse(StartupUpdates.isGuiLaunch(new String[]{"-XCSERVER"}));
        assertFalse(StartupUpdates.isGuiLaunch(new String[]{"-nogui", "2"}));
        assertTrue(StartupUpdates.isGuiLaunch(new String[]{"-directory", "/data", "-dev"}));
    }

    @Test
    void syncProcessLogsToNoGuiAndKeepsItsDataInTheGivenFolder() {
        // The folder comes from -directory; getMainFolder returns it with a trailing separator,
        // for example "/tmp/x" becomes "/tmp/x/" on Unix, and a db subfolder is created under it.
        IPTVBoss.initializeHeadlessProcess(new String[]{"-noGui", "-directory", folder.toString()}, HeadlessMode.SYNC);

        assertEquals(folder + File.separator, IPTVBoss.getMainFolder());
        assertTrue(Files.isDirectory(folder.resolve("db")));
        assertFalse(IPTVBoss.isUsingGUI());
        assertSame(LoggerManager.getInstance().getLogger("NoGUI"), IPTVBoss.getMainLogger());
    }

    @Test
    void xcServerProcessTakesItsFlagsAndAResetWithoutConsoleIsRefused() {
        // The XC values come back as the raw strings given, so the port is "8088" as text, not a
        // number.
        IPTVBoss.initializeHeadlessProcess(new String[]{"-xcserver", "-directory", folder.toString(),
                "-xc-bind-address", "loopback", "-xc-port", "8088", "-xc-proxy", "-httpsOnly", "-xc-reset-admin"},
                HeadlessMode.XC_SERVER);

        // XC server mode logs through the "IPTVBoss" logger, not the "NoGUI" one used by a sync
        // run.
        assertSame(LoggerManager.getInstance().getLogger("IPTVBoss"), IPTVBoss.getMainLogger());
        assertEquals("loopback", IPTVBoss.getXcServerBindAddressRequested());
        assertEquals("8088", IPTVBoss.getXcServerPortRequested());
        assertTrue(IPTVBoss.isXcServerProxyModeRequested());
        assertTrue(IPTVBoss.isXcServerHttpsOnlyRequested());
        assertTrue(IPTVBoss.isXcAdminResetRequested());
        // Tests run without a console, so the reset refuses before touching any data.
        assertEquals(2, IPTVBoss.runXcAdminReset());

        // A later start without the flags keeps none of them.
        IPTVBoss.configureHeadlessXcServerMode(new String[]{"-xcserver"});
        // After the flagless call every requested value is back to null or false.
        assertNull(IPTVBoss.getXcServerBindAddressRequested());
        assertNull(IPTVBoss.getXcServerPortRequested());
        assertFalse(IPTVBoss.isXcAdminResetRequested());
    }

    @Test
    void xcPortAndBindAddressNeedAValue() {
        // The next four cases each leave a flag without a usable value: the flag is the last
        // argument, the value is blank, or the next argument is itself a flag. The check applies
        // even without -xcserver.
        assertThrows(IllegalArgumentException.class,
                () -> IPTVBoss.configureHeadlessXcServerMode(new String[]{"-xcserver", "-xc-port"}));
        assertThrows(IllegalArgumentException.class,
                () -> IPTVBoss.configureHeadlessXcServerMode(new String[]{"-xc-port", " ", "-xcserver"}));
        assertThrows(IllegalArgumentException.class,
                () -> IPTVBoss.configureHeadlessXcServerMode(new String[]{"-xc-bind-address", "-xc-port", "80"}));
        assertThrows(IllegalArgumentException.class,
                () -> IPTVBoss.configureHeadlessXcServerMode(new String[]{"-xcserver", "-xc-bind-address"}));
    }
}
