/*
 * Detects a help request among the raw command-line arguments and prints a fixed usage text to a
 * stream the caller chooses.
 */
package io.github.mivivia.iptvboss;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Set;

/**
 * The command-line help: which arguments ask for it, and the usage text of the flags that main and
 * the headless starts read.
 */
final class CommandLineHelp {

    /**
     * Entries must stay lower case, because isHelpRequested lowercases each argument before the
     * lookup; "--HELP" becomes "--help" and matches, while an upper-case entry here would never
     * match.
     */
    private static final Set<String> HELP_FLAGS = Set.of("-help", "--help", "-h", "-?", "/?");

    /**
     * The text block drops its common indentation and ends with a newline. Nothing checks it
     * against the flags, so it has to be edited by hand whenever a flag changes.
     */
    private static final String USAGE = """
            Usage: iptvboss [options]

            Without a mode flag IPTVBoss opens its window.

            Headless modes:
              -noGui [layout numbers...]   Sync sources and EPGs, write the M3U and EPG outputs, then exit.
                                           Layout numbers limit the outputs to those layouts.
              -noGuiM3U                    Sync sources and write the M3U outputs only.
              -noGuiEPG                    Sync EPGs and write the EPG outputs only.
              -manualSync                  With a sync mode: run as a manual full sync.
              -scheduledSync               With a sync mode: run the enabled sync schedule that matches now.
              -xcserver                    Run the XC Server without a window (console commands: stop, reload, sync).
                                           Wins over the sync modes when both are given.
              -xc-reset-admin              With -xcserver: clear the XC administrator login, keep the server data.
              -xc-bind-address <loopback|all>
                                           With -xcserver: listen on this machine only, or on all addresses.
              -xc-port <1-65535>           With -xcserver: TCP port, instead of the port in the settings.
              -xc-proxy                    With -xcserver: take the client's scheme from X-Forwarded-Proto.
              -httpsOnly                   With -xcserver: refuse plain HTTP.
              -setup                       Set up Dropbox or Google Drive backup from the console.
              -link <url>                  Restore the database from a backup link, then exit.
              -docker                      Start in the Docker container (reads /config/config.yml).

            Options for every mode:
              -directory <path>            Keep databases, logs and outputs in this folder.
              -dev                         Developer mode: data folder under the working folder.
              -help, --help, -h, -?        Show this text.
            """;

    private CommandLineHelp() {
    }

    /**
     * True when any argument, in any case, is one of the help flags.
     */
    static boolean isHelpRequested(String[] args) {
        // A null array counts as no help request instead of throwing.
        if (args == null) {
            return false;
        }
        for (String arg : args) {
            // Null elements are skipped, and a flag anywhere in the array counts, so "-noGui -h"
            // asks for help. Locale.ROOT keeps the lowercasing the same under every default
            // locale; a Turkish locale would otherwise turn "-HELP" into a dotless i.
            if (arg != null && HELP_FLAGS.contains(arg.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    static void print(PrintStream out) {
        // print rather than println, since the text already ends with a newline; the flush makes
        // the text appear even when the process exits right after.
        out.print(USAGE);
        out.flush();
    }
}
