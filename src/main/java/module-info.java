/**
 * Declares the application module: the platform and library modules it reads, the packages opened
 * for runtime reflection and the packages exported to other modules.
 */
module io.github.mivivia.iptvboss {
    requires dev.hydraulic.conveyor.control;
    requires javafx.fxml;
    // Read directly because this module's own code uses databind types such as ObjectMapper and
    // JsonNode.
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.dataformat.yaml;
    requires zip4j;
    requires org.apache.httpcomponents.httpcore;
    requires org.apache.httpcomponents.httpclient;
    requires org.yaml.snakeyaml;
    requires com.google.api.client;
    requires org.apache.commons.text;
    requires dropbox.core.sdk;
    requires com.h2database;
    requires javafx.controls;
    requires javafx.media;
    requires com.google.api.client.auth;
    requires google.api.client;
    requires com.google.api.client.json.gson;
    requires com.google.api.services.drive;
    requires jakarta.mail;
    requires com.zaxxer.hikari;
    requires com.google.gson;
    requires java.sql;
    requires java.sql.rowset;
    requires org.apache.commons.lang3;
    requires com.github.weisj.jsvg;
    requires com.github.weisj.jsvg.javafx;
    requires org.apache.commons.codec;
    requires org.apache.httpcomponents.client5.httpclient5;
    requires org.apache.httpcomponents.core5.httpcore5;
    requires org.apache.commons.io;
    requires jsr305;
    requires java.net.http;
    requires java.management;
    requires java.logging;
    requires org.slf4j.jul;
    requires org.checkerframework.checker.qual;
    requires uk.co.caprica.vlcj.javafx;
    requires uk.co.caprica.vlcj;
    requires java.desktop;
    requires me.xdrop.fuzzywuzzy;
    requires io.javalin;
    requires openapi.specification;
    requires javalin.openapi.plugin;
    requires javalin.swagger.plugin;
    requires com.google.zxing;
    requires com.google.zxing.javase;
    requires kotlin.stdlib;
    requires org.eclipse.jetty.server;
    requires org.eclipse.jetty.util;
    requires openapi.generator;

    // Opening a package, unlike exporting it, lets Jackson databind reflect on all its members,
    // including non-public ones, when binding JSON to its classes. Each package listed here is
    // opened to databind only.
    opens io.github.mivivia.iptvboss.server to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.epg to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.utils.xccloud to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.utils.sync to com.fasterxml.jackson.databind;
    // The root package is also opened to javafx.fxml so FXML loading can reach its non-public
    // members reflectively.
    opens io.github.mivivia.iptvboss to com.fasterxml.jackson.databind, javafx.fxml;
    opens io.github.mivivia.iptvboss.services.Gemini to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.services.regexai.gemini to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.services.regexai.openrouter to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.sources to com.fasterxml.jackson.databind;
    opens io.github.mivivia.iptvboss.sources.channel to com.fasterxml.jackson.databind;
    // Exports make public types usable by other modules at compile time and run time without
    // opening them to deep reflection.
    exports io.github.mivivia.iptvboss;
    exports io.github.mivivia.iptvboss.server;
    exports io.github.mivivia.iptvboss.services;
    exports io.github.mivivia.iptvboss.database;
    exports io.github.mivivia.iptvboss.sources;
    exports io.github.mivivia.iptvboss.epg;
    exports io.github.mivivia.iptvboss.layouts;
    exports io.github.mivivia.iptvboss.events;
    exports io.github.mivivia.iptvboss.panels;
    exports io.github.mivivia.iptvboss.epg.enums;
    exports io.github.mivivia.iptvboss.panels.dialogs;
    exports io.github.mivivia.iptvboss.sources.xc;
    exports io.github.mivivia.iptvboss.sources.m3u;
    exports io.github.mivivia.iptvboss.utils;
    exports io.github.mivivia.iptvboss.utils.sync;
    exports io.github.mivivia.iptvboss.utils.text;
    exports io.github.mivivia.iptvboss.utils.backup;
    exports io.github.mivivia.iptvboss.utils.cloudproviders;
    exports io.github.mivivia.iptvboss.utils.xccloud;
    exports io.github.mivivia.iptvboss.utils.scheduling;
    exports io.github.mivivia.iptvboss.sources.channel;
    exports io.github.mivivia.iptvboss.utils.loggers;
    // Exported but not opened, so reflection from other modules, Jackson included, reaches only
    // the public members of this package, such as its public dataset records.
    exports io.github.mivivia.iptvboss.epg.events;
    exports io.github.mivivia.iptvboss.utils.requests;
    exports io.github.mivivia.iptvboss.utils.bossauth;
}
