/*
 * Turns a downloaded EPG file into an XML file and rejects it unless the result looks like XML.
 * normalize clears earlier output, passes both files to Utils.unzipXML, then sniffs the written
 * file with isXmlPayload; if either step throws an IOException, the output file is deleted before
 * rethrowing, so a failed run leaves no xmlFile behind.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;

final class EpgPayloadNormalizer {

    private EpgPayloadNormalizer() {
    }

    static void normalize(File downloadedFile, File xmlFile) throws IOException {
        // Removing old output first means the check below only ever judges what this run wrote.
        Files.deleteIfExists(xmlFile.toPath());
        try {
            Utils.unzipXML(downloadedFile, xmlFile.getPath());
            if (!isXmlPayload(xmlFile)) {
                throw new IOException("Downloaded EPG payload is not XML");
            }
        } catch (IOException error) {
            Files.deleteIfExists(xmlFile.toPath());
            throw error;
        }
    }

    private static boolean isXmlPayload(File file) throws IOException {
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file.toPath()));
             BOMInputStream bomInput = BOMInputStream.builder()
                     .setInputStream(input)
                     .get()) {
            ByteArrayOutputStream prefix = new ByteArrayOutputStream(64);
            int value;
            while ((value = bomInput.read()) != -1) {
                // Tabs, newlines, carriage returns and spaces are skipped only before the first
                // kept byte; after that every byte is kept, up to 64.
                if (prefix.size() == 0 && isXmlWhitespace(value)) {
                    continue;
                }
                prefix.write(value);
                if (prefix.size() >= 64) {
                    break;
                }
            }
            if (prefix.size() == 0) {
                return false;
            }
            String start = prefix.toString(StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            // Example: after a BOM and blank lines, "<?xml version" passes, while "<!DOCTYPE
            // html>" lowercases to "<!doctype html" and fails, as does any text not starting with
            // '<'.
            return start.charAt(0) == '<'
                && !start.startsWith("<html")
                && !start.startsWith("<!doctype html");
        }
    }

    private static boolean isXmlWhitespace(int value) {
        return value == '\t' || value == '\n' || value == '\r' || value == ' ';
    }
}
