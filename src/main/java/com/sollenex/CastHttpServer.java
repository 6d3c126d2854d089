/*
 * Serves a small HTTP control surface on port 8970. A GET on the root returns sender.html from the
 * app's assets, GET /status and GET /api/info return fixed JSON, and a POST to /cast pulls a media
 * URL from the request and hands it to the onPlayUrl callback. Any other method or path gets a
 * plain 404. The server keeps no playback state, so /status always reports the same body.
 */
package com.sollenex;

import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;
import kotlin.Unit;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class CastHttpServer extends NanoHTTPD {
    public final AssetManager assets;
    public final int port;
    public final Function1<? super String, Unit> onPlayUrl;

    public CastHttpServer(AssetManager assets, Function1<? super String, Unit> onPlayUrl) {
        // The same 8970 is passed to NanoHTTPD for binding and stored in port, which only feeds
        // the /api/info reply, so the two must change together.
        super(8970);
        this.assets = assets;
        this.onPlayUrl = onPlayUrl;
        this.port = 8970;
    }

    @Override // fi.iki.elonen.NanoHTTPD
    public final NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        if (session.getMethod() == NanoHTTPD.Method.GET && Intrinsics.areEqual(uri, "/")) {
            NanoHTTPD.Response senderResponse;
            // The asset is read fully into memory before replying; any failure to open or decode
            // it becomes a 500 carrying the exception text instead of reaching NanoHTTPD.
            try {
                // Read the whole sender page as UTF-8 text
                senderResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", TextStreamsKt.readText(new BufferedReader(new InputStreamReader(this.assets.open("sender.html"), Charsets.UTF_8), 8192)));
            } catch (Exception e) {
                senderResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Error loading sender page: " + e.getMessage());
            }
            return senderResponse;
        }
        // Every request that is not POST /cast lands here, so the checks below only separate the
        // two JSON GETs from the 404 fallback.
        if (session.getMethod() != NanoHTTPD.Method.POST || !Intrinsics.areEqual(uri, "/cast")) {
            if (session.getMethod() == NanoHTTPD.Method.GET && Intrinsics.areEqual(uri, "/status")) {
                NanoHTTPD.Response statusResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", StringsKt.trimIndent("\n            {\n                \"playing\": false,\n                \"url\": \"\"\n            }\n        "));
                return statusResponse;
            }
            if (session.getMethod() == NanoHTTPD.Method.GET && Intrinsics.areEqual(uri, "/api/info")) {
                NanoHTTPD.Response infoResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", StringsKt.trimIndent("\n            {\n                \"name\": \"VideoCast Receiver\",\n                \"port\": " + this.port + "\n            }\n        "));
                return infoResponse;
            }
            NanoHTTPD.Response notFoundResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not Found");
            return notFoundResponse;
        }
        try {
            HashMap<String, String> map = new HashMap<>();
            // For a body that is not form-encoded, NanoHTTPD's parseBody stores the raw text under
            // the postData key; a missing key becomes an empty string.
            session.parseBody(map);
            String postData = map.get("postData");
            if (postData == null) {
                postData = "";
            }
            // Prefer a "url" field from the JSON body, fall back to the "url" query parameter
            String matchedUrl = null;
            if (!StringsKt.isBlank(postData)) {
                MatchResult match = new Regex("\"url\"\\s*:\\s*\"([^\"]+)\"").find(postData, 0);
                if (match != null) {
                    matchedUrl = match.getGroupValues().get(1);
                }
            }
            String url;
            if (matchedUrl == null) {
                url = session.getParms().get("url");
                if (url == null) {
                    url = "";
                }
            } else {
                url = matchedUrl;
            }
            NanoHTTPD.Response castResponse;
            if (!StringsKt.isBlank(url)) {
                // The URL is trimmed and the callback runs synchronously inside serve, so the 200
                // reply is built only after it returns.
                this.onPlayUrl.invoke(StringsKt.trim(url).toString());
                castResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"status\":\"ok\",\"message\":\"Playing\"}");
            } else {
                castResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"status\":\"error\",\"message\":\"No URL provided\"}");
            }
            return castResponse;
        } catch (Exception e) {
            NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
            String message = e.getMessage();
            // Double quotes in the message become single quotes so they do not end the JSON string
            // early.
            NanoHTTPD.Response errorResponse = NanoHTTPD.newFixedLengthResponse(status, "application/json", "{\"status\":\"error\",\"message\":\"" + (message != null ? message.replace("\"", "'") : null) + "\"}");
            return errorResponse;
        }
    }
}
