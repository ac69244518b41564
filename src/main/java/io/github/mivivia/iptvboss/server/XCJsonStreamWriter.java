/*
 * Writes single JSON objects for categories, live channels, movies and series into a
 * caller-supplied Jackson JsonGenerator. Each method emits only one object, or for the panel
 * variants one field name plus its object. The caller must therefore open and close the
 * surrounding array or object and handle flushing. Keys and value types are fixed per method: for
 * example, stream_id is a number in writeLiveStream but a string in writePanelLiveChannel.
 * stream_priority is written only when StreamPriority.isAvailable(), and the overloads without a
 * priority argument pass 0.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.core.JsonGenerator;

import io.github.mivivia.iptvboss.layouts.StreamPriority;

import java.io.IOException;

final class XCJsonStreamWriter {
    private XCJsonStreamWriter() {
    }

    /**
     * Every category is written with parent_id 0, and both ids are plain strings.
     */
    static void writeCategory(JsonGenerator json, String categoryId, String categoryName) throws IOException {
        json.writeStartObject();
        json.writeStringField("category_id", categoryId);
        json.writeStringField("category_name", categoryName);
        json.writeNumberField("parent_id", 0);
        json.writeEndObject();
    }

    static void writeLiveStream(JsonGenerator json, int count, String name, String typeName, long id, String logo,
                                 String epgId, String added, boolean tvArchive, int catchupDays,
                                 String categoryId) throws IOException {
        // Delegates with priority 0, so when priority is available this overload outputs
        // stream_priority 0.
        writeLiveStream(json, count, name, typeName, id, logo, epgId, added, tvArchive, catchupDays, categoryId, 0);
    }

    static void writeLiveStream(JsonGenerator json, int count, String name, String typeName, long id, String logo,
                                 String epgId, String added, boolean tvArchive, int catchupDays,
                                 String categoryId, int streamPriority) throws IOException {
        json.writeStartObject();
        // Availability is checked again for each object. When present, stream_priority is the
        // first key, ahead of num.
        if (StreamPriority.isAvailable()) {
            json.writeNumberField("stream_priority", streamPriority);
        }
        json.writeNumberField("num", count);
        json.writeStringField("name", name);
        json.writeStringField("stream_type", typeName);
        json.writeNumberField("stream_id", id);
        json.writeStringField("stream_icon", logo);
        json.writeStringField("epg_channel_id", epgId);
        json.writeStringField("added", added);
        json.writeStringField("custom_sid", "");
        // The boolean becomes 1 or 0 because the field is numeric.
        json.writeNumberField("tv_archive", tvArchive ? 1 : 0);
        json.writeStringField("direct_source", "");
        json.writeNumberField("tv_archive_duration", catchupDays);
        json.writeStringField("category_id", categoryId);
        // category_ids repeats categoryId as a one-element array next to the single category_id.
        json.writeArrayFieldStart("category_ids");
        json.writeString(categoryId);
        json.writeEndArray();
        json.writeStringField("thumbnail", "");
        json.writeEndObject();
    }

    /**
     * Writes a movie object with stream_type fixed to "movie" and no stream_priority field. Its
     * container_extension comes from the caller.
     */
    static void writeVodStream(JsonGenerator json, int count, String name, String title, String year, long id,
                                String logo, Object rating, double rating5, String added, String categoryId,
                                String extension) throws IOException {
        json.writeStartObject();
        json.writeNumberField("num", count);
        json.writeStringField("name", name);
        json.writeStringField("title", title);
        json.writeStringField("year", year);
        json.writeStringField("stream_type", "movie");
        json.writeNumberField("stream_id", id);
        json.writeStringField("stream_icon", logo);
        // Numeric ratings go out as JSON numbers through doubleValue, so an Integer 7 becomes 7.0.
        // Any other value, including null, is written as its String.valueOf text, so null becomes
        // "null".
        if (rating instanceof Number number) {
            json.writeNumberField("rating", number.doubleValue());
        } else {
            json.writeStringField("rating", String.valueOf(rating));
        }
        // rating_5based is always numeric, whatever form rating took.
        json.writeNumberField("rating_5based", rating5);
        json.writeStringField("added", added);
        json.writeStringField("custom_sid", "");
        json.writeStringField("direct_source", "");
        json.writeStringField("category_id", categoryId);
        json.writeArrayFieldStart("category_ids");
        json.writeString(categoryId);
        json.writeEndArray();
        json.writeStringField("container_extension", extension);
        json.writeEndObject();
    }

    static void writeSeries(JsonGenerator json, int count, String name, String title, String year, String typeName,
                             long seriesId, String cover, String plot, String cast, String director, String genre,
                             String releaseDate, String lastModified, Object rating, double rating5,
                             String backdrop, String trailer, String runtime, String categoryId) throws IOException {
        json.writeStartObject();
        json.writeNumberField("num", count);
        json.writeStringField("name", name);
        json.writeStringField("title", title);
        json.writeStringField("year", year);
        json.writeStringField("stream_type", typeName);
        json.writeNumberField("series_id", seriesId);
        json.writeStringField("cover", cover);
        json.writeStringField("plot", plot);
        json.writeStringField("cast", cast);
        json.writeStringField("director", director);
        json.writeStringField("genre", genre);
        // The same release date is written under both the snake_case and the camelCase key.
        json.writeStringField("release_date", releaseDate);
        json.writeStringField("releaseDate", releaseDate);
        json.writeStringField("last_modified", lastModified);
        if (rating instanceof Number number) {
            json.writeNumberField("rating", number.doubleValue());
        } else {
            json.writeStringField("rating", String.valueOf(rating));
        }
        json.writeNumberField("rating_5based", rating5);
        // backdrop_path is an array holding only the one backdrop string.
        json.writeArrayFieldStart("backdrop_path");
        json.writeString(backdrop);
        json.writeEndArray();
        json.writeStringField("youtube_trailer", trailer);
        json.writeStringField("episode_run_time", runtime);
        json.writeStringField("category_id", categoryId);
        json.writeArrayFieldStart("category_ids");
        json.writeString(categoryId);
        json.writeEndArray();
        json.writeEndObject();
    }

    static void writePanelLiveChannel(JsonGenerator json, int count, String streamId, String name, String logo,
                                       String epgId, String added, String categoryName, String categoryId,
                                       boolean tvArchive, int catchupDays) throws IOException {
        // Delegates with priority 0, like the live-stream overload.
        writePanelLiveChannel(json, count, streamId, name, logo, epgId, added, categoryName, categoryId,
                tvArchive, catchupDays, 0);
    }

    static void writePanelLiveChannel(JsonGenerator json, int count, String streamId, String name, String logo,
                                       String epgId, String added, String categoryName, String categoryId,
                                       boolean tvArchive, int catchupDays, int streamPriority) throws IOException {
        // streamId becomes the field name, so the caller must be inside an open object. The same
        // id is repeated below as the string stream_id.
        json.writeFieldName(streamId);
        json.writeStartObject();
        if (StreamPriority.isAvailable()) {
            json.writeNumberField("stream_priority", streamPriority);
        }
        json.writeNumberField("num", count);
        json.writeStringField("name", name);
        // title mirrors name, while year, series_no and container_extension are empty strings.
        json.writeStringField("title", name);
        json.writeStringField("year", "");
        json.writeStringField("stream_type", "live");
        json.writeStringField("type_name", "Live Streams");
        json.writeStringField("stream_id", streamId);
        json.writeStringField("stream_icon", logo);
        json.writeStringField("epg_channel_id", epgId);
        json.writeStringField("added", added);
        json.writeStringField("category_name", categoryName);
        json.writeStringField("category_id", categoryId);
        json.writeStringField("series_no", "");
        json.writeStringField("container_extension", "");
        // live is the string "1" here, whereas tv_archive stays numeric.
        json.writeStringField("live", "1");
        json.writeStringField("custom_sid", "");
        json.writeNumberField("tv_archive", tvArchive ? 1 : 0);
        json.writeStringField("direct_source", "");
        json.writeNumberField("tv_archive_duration", catchupDays);
        json.writeEndObject();
    }

    static void writePanelVodChannel(JsonGenerator json, int count, String streamId, String name, String title,
                                      String year, String logo, String added, String categoryName,
                                      String categoryId) throws IOException {
        // Uses the same keyed layout as the live variant, with fixed movie values. live is "0",
        // the EPG id is empty, tv_archive and its duration are 0, and no stream_priority is
        // written.
        json.writeFieldName(streamId);
        json.writeStartObject();
        json.writeNumberField("num", count);
        json.writeStringField("name", name);
        json.writeStringField("title", title);
        json.writeStringField("year", year);
        json.writeStringField("stream_type", "movie");
        json.writeStringField("type_name", "Movies");
        json.writeStringField("stream_id", streamId);
        json.writeStringField("stream_icon", logo);
        json.writeStringField("epg_channel_id", "");
        json.writeStringField("added", added);
        json.writeStringField("category_name", categoryName);
        json.writeStringField("category_id", categoryId);
        json.writeStringField("series_no", "");
        json.writeStringField("container_extension", "");
        json.writeStringField("live", "0");
        json.writeStringField("custom_sid", "");
        json.writeNumberField("tv_archive", 0);
        json.writeStringField("direct_source", "");
        json.writeNumberField("tv_archive_duration", 0);
        json.writeEndObject();
    }
}
