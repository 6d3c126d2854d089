package com.sollenex;

import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class CastHttpServer extends NanoHTTPD {
    public final AssetManager assets;
    public final int port;
    public final u2.l_2 onPlayUrl;

    public CastHttpServer(AssetManager assets, u2.l_2 onPlayUrl) {
        super(8970);
        this.assets = assets;
        this.onPlayUrl = onPlayUrl;
        this.port = 8970;
    }

    @Override // fi.iki.elonen.NanoHTTPD
    public final NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        if (session.getMethod() == NanoHTTPD.Method.GET && p2.c_2.b(uri, "/")) {
            NanoHTTPD.Response senderResponse;
            try {
                // Read the whole sender page as UTF-8 text
                senderResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", p2.c_2.q(new BufferedReader(new InputStreamReader(this.assets.open("sender.html"), b3.a_2.a), 8192)));
            } catch (Exception e) {
                senderResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Error loading sender page: " + e.getMessage());
            }
            return senderResponse;
        }
        if (session.getMethod() != NanoHTTPD.Method.POST || !p2.c_2.b(uri, "/cast")) {
            if (session.getMethod() == NanoHTTPD.Method.GET && p2.c_2.b(uri, "/status")) {
                NanoHTTPD.Response statusResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", p2.c_2.u("\n            {\n                \"playing\": false,\n                \"url\": \"\"\n            }\n        "));
                return statusResponse;
            }
            if (session.getMethod() == NanoHTTPD.Method.GET && p2.c_2.b(uri, "/api/info")) {
                NanoHTTPD.Response infoResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", p2.c_2.u("\n            {\n                \"name\": \"VideoCast Receiver\",\n                \"port\": " + this.port + "\n            }\n        "));
                return infoResponse;
            }
            NanoHTTPD.Response notFoundResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not Found");
            return notFoundResponse;
        }
        try {
            HashMap<String, String> map = new HashMap<>();
            session.parseBody(map);
            String postData = map.get("postData");
            if (postData == null) {
                postData = "";
            }
            // Prefer a "url" field from the JSON body, fall back to the "url" query parameter
            String matchedUrl = null;
            if (!b3.l_2.H(postData)) {
                b3.e_2 match = b3.f_2.a(new b3.f_2("\"url\"\\s*:\\s*\"([^\"]+)\""), postData);
                if (match != null) {
                    matchedUrl = (String) ((b3.d_2) match.a()).get(1);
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
            if (!b3.l_2.H(url)) {
                this.onPlayUrl.invoke(b3.l_2.W(url).toString());
                castResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"status\":\"ok\",\"message\":\"Playing\"}");
            } else {
                castResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "application/json", "{\"status\":\"error\",\"message\":\"No URL provided\"}");
            }
            return castResponse;
        } catch (Exception e) {
            NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
            String message = e.getMessage();
            NanoHTTPD.Response errorResponse = NanoHTTPD.newFixedLengthResponse(status, "application/json", "{\"status\":\"error\",\"message\":\"" + (message != null ? b3.l_2.O(message, "\"", "'") : null) + "\"}");
            return errorResponse;
        }
    }
}
