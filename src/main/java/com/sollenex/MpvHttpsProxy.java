package com.sollenex;

import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MpvHttpsProxy {
    public final AtomicBoolean running = new AtomicBoolean(false);

    public ServerSocket serverSocket;
    public int port;

    public static String extractUrlParam(String query) throws UnsupportedEncodingException {
        String[] paramSeparators = new String[1];
        paramSeparators[0] = "&";
        for (String param : StringsKt.split(query, paramSeparators, false, 0)) {
            String[] pairSeparators = new String[1];
            pairSeparators[0] = "=";
            List<String> pair = StringsKt.split(param, pairSeparators, false, 2);
            if (pair.size() == 2 && "u".equals(pair.get(0))) {
                return URLDecoder.decode(pair.get(1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * Tries four patterns in a fixed order and returns the first hit: an absolute .m3u8 link, then
     * an absolute .mp4 or .flv link, then the src of a source or video tag resolved against
     * baseUrl, then a quoted absolute media URL after a url, src, file or video key.
     */
    public static String findMediaUrl(String html, String baseUrl) throws MalformedURLException {
        // Parsed before any matching, so a malformed baseUrl throws even when the page holds an
        // absolute link.
        URL base = new URL(baseUrl);

        MatchResult m3u8Match = new Regex("(https?://[^\\s\"'<>]+\\.m3u8[^\\s\"'<>]*)").find(html, 0);
        if (m3u8Match != null) {
            return m3u8Match.getGroupValues().get(1);
        }

        MatchResult mp4Match = new Regex("(https?://[^\\s\"'<>]+\\.(?:mp4|flv)[^\\s\"'<>]*)").find(html, 0);
        if (mp4Match != null) {
            return mp4Match.getGroupValues().get(1);
        }

        MatchResult sourceMatch = new Regex("<(?:source|video)[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(html, 0);
        if (sourceMatch != null) {
            return resolveUrl(sourceMatch.getGroupValues().get(1), base);
        }

        MatchResult jsMediaMatch = new Regex("(?:url|src|file|video)[\"'\\s:=]+[\"'](https?://[^\"']+\\.(?:m3u8|mp4|flv)[^\"']*)[\"']", RegexOption.IGNORE_CASE).find(html, 0);
        if (jsMediaMatch != null) {
            return jsMediaMatch.getGroupValues().get(1);
        }

        return null;
    }

    public static String resolveUrl(String link, URL base) throws MalformedURLException {
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = new URL(base, link).toString();
        }
        return link;
    }

    /**
     * The message is both the reason phrase and the body. Content-Length counts UTF-8 bytes, not
     * characters, so "Not Found" sends 9. No other headers are written.
     */
    public static void writeResponse(OutputStream out, int code, String message) throws IOException {
        Charset charset = Charsets.UTF_8;
        byte[] bodyBytes = message.getBytes(charset);
        String statusLine = "HTTP/1.1 " + code + " " + message + "\r\n";
        StringBuilder sb = new StringBuilder(statusLine);
        sb.append("Content-Length: ");
        sb.append(bodyBytes.length);
        sb.append("\r\n");
        String headerStr = "\r\n";
        sb.append(headerStr);
        byte[] headerBytes = sb.toString().getBytes(charset);
        out.write(headerBytes);
        out.write(bodyBytes);
        out.flush();
    }

    public final String toProxyUrl(String httpsUrl) {
        try {
            // Form encoding turns spaces into "+", which URLDecoder in extractUrlParam turns back.
            String encoded = URLEncoder.encode(httpsUrl, "UTF-8");
            return "http://127.0.0.1:" + port + "/?u=" + encoded;
        } catch (UnsupportedEncodingException e) {
            // sneakyThrow throws before returning; the throw only lets this branch end without a
            // return value.
            throw sneakyThrow(e);
        }
    }

    public final String rewritePlaylist(String m3u8Content, String baseUrl) throws MalformedURLException {
        URL base = new URL(baseUrl);
        StringBuilder builder = new StringBuilder();
        for (String line2 : StringsKt.lines(m3u8Content)) {
            // The trimmed copy decides how the line is handled, but unchanged lines are written
            // back untrimmed.
            String line = StringsKt.trim((CharSequence) line2).toString();
            String result;
            if (line.length() == 0 || line.startsWith("#")) {
                // Blank lines and tags other than #EXT-X-MAP, including any that carry a URI
                // attribute, are copied unchanged.
                if (!line.startsWith("#EXT-X-MAP:")) {
                    result = line2;
                } else {
                    MatchResult uriMatch = new Regex("URI=\"([^\"]+)\"").find(line, 0);
                    if (uriMatch == null) {
                        result = line2;
                    } else {
                        String uri = uriMatch.getGroupValues().get(1);
                        String mapUrl = resolveUrl(uri, base);
                        // Every occurrence of the raw URI in the trimmed tag is replaced by the
                        // proxy form of its resolved URL.
                        result = line.replace(uri, toProxyUrl(mapUrl));
                    }
                }
            } else {
                // Any other non-blank line is taken as a media URI, resolved against the playlist
                // URL and routed through the proxy.
                String resolved = resolveUrl(line, base);
                result = toProxyUrl(resolved);
            }
            builder.append(result);
            // Each line, including the last, ends with "\n" whatever line breaks the input had.
            builder.append('\n');
        }
        String sb = builder.toString();
        return sb;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {}
}
