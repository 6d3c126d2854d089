/*
 * Routes each request by path in serve. The description and SCPD documents are generated from the
 * constants, while POSTs to a service's control path go to control. control reads the body, checks
 * the SOAPAction against that service's row in ACTIONS, and answers through soap or fault. The
 * current URI, its metadata, a transport state string and a volume persist across requests in
 * volatile fields that NanoHTTPD's request threads read and write. The transport state records
 * only what the control point last asked for, and position and duration replies are fixed values.
 */
package com.sollenex;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UPnP part of the DLNA renderer: a NanoHTTPD on port 8971 of the given address that serves the
 * MediaRenderer description and the AVTransport, RenderingControl and ConnectionManager service
 * descriptions, and answers their SOAP actions. SetAVTransportURI hands the URI and the DIDL-Lite
 * title on to the callback.
 */
public final class UpnpServer extends NanoHTTPD {
    public static final int PORT = 8971;
    public static final String SERVICE_PREFIX = "urn:schemas-upnp-org:service:";
    /**
     * A service's index here is also its row in ACTIONS and the index control receives, so the two
     * arrays must stay in the same order.
     */
    public static final String[] SERVICES = {"AVTransport", "RenderingControl", "ConnectionManager"};
    // Each service's actions: the name, then its arguments as name:relatedStateVariable[:type],
    // out arguments marked with '>'
    public static final String[][] ACTIONS = {
            {"SetAVTransportURI InstanceID:A_ARG_TYPE_InstanceID:ui4 CurrentURI:AVTransportURI CurrentURIMetaData:AVTransportURIMetaData",
                    "Play InstanceID:A_ARG_TYPE_InstanceID:ui4 Speed:TransportPlaySpeed",
                    "Pause InstanceID:A_ARG_TYPE_InstanceID:ui4",
                    "Stop InstanceID:A_ARG_TYPE_InstanceID:ui4",
                    "Seek InstanceID:A_ARG_TYPE_InstanceID:ui4 Unit:A_ARG_TYPE_SeekMode Target:A_ARG_TYPE_SeekTarget",
                    "GetTransportInfo InstanceID:A_ARG_TYPE_InstanceID:ui4 >CurrentTransportState:TransportState >CurrentTransportStatus:TransportStatus >CurrentSpeed:TransportPlaySpeed",
                    "GetPositionInfo InstanceID:A_ARG_TYPE_InstanceID:ui4 >Track:CurrentTrack:ui4 >TrackDuration:CurrentTrackDuration >TrackMetaData:CurrentTrackMetaData >TrackURI:CurrentTrackURI >RelTime:RelativeTimePosition >AbsTime:AbsoluteTimePosition >RelCount:RelativeCounterPosition:i4 >AbsCount:AbsoluteCounterPosition:i4",
                    "GetMediaInfo InstanceID:A_ARG_TYPE_InstanceID:ui4 >NrTracks:NumberOfTracks:ui4 >MediaDuration:CurrentMediaDuration >CurrentURI:AVTransportURI >CurrentURIMetaData:AVTransportURIMetaData >NextURI:NextAVTransportURI >NextURIMetaData:NextAVTransportURIMetaData >PlayMedium:PlaybackStorageMedium >RecordMedium:RecordStorageMedium >WriteStatus:RecordMediumWriteStatus"},
            {"GetVolume InstanceID:A_ARG_TYPE_InstanceID:ui4 Channel:A_ARG_TYPE_Channel >CurrentVolume:Volume:ui2",
                    "SetVolume InstanceID:A_ARG_TYPE_InstanceID:ui4 Channel:A_ARG_TYPE_Channel DesiredVolume:Volume:ui2"},
            {"GetProtocolInfo >Source:SourceProtocolInfo >Sink:SinkProtocolInfo"}};
    public static final String SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,http-get:*:video/webm:*,http-get:*:video/mp2t:*,http-get:*:application/x-mpegURL:*,http-get:*:application/vnd.apple.mpegurl:*,http-get:*:video/*:*,http-get:*:audio/*:*";
    public static final String XML = "text/xml; charset=utf-8";
    /**
     * Matches the five named XML entities plus decimal and hex character references; anything
     * else, such as &nbsp;, is left unchanged by unescape.
     */
    public static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);");
    public final String uuid;
    public final String friendlyName;
    public final kotlin.jvm.functions.Function2<String, String, kotlin.Unit> onSetUri;
    /**
     * Empty until the first SetAVTransportURI; GetMediaInfo reports 0 tracks while it stays empty.
     */
    public volatile String currentUri = "";
    public volatile String currentMetaData = "";
    /**
     * Starts as NO_MEDIA_PRESENT, then moves among STOPPED, PLAYING and PAUSED_PLAYBACK only as
     * control actions set it.
     */
    public volatile String transportState = "NO_MEDIA_PRESENT";
    /**
     * Kept within 0 to 100 by SetVolume and only reported back by GetVolume; nothing else in this
     * class reads it.
     */
    public volatile int volume = 50;

    public UpnpServer(Context context, String ip, kotlin.jvm.functions.Function2<String, String, kotlin.Unit> onSetUri) {
        // NanoHTTPD binds to this host and port when started, so the server is reachable only on
        // that address.
        super(ip, PORT);
        this.onSetUri = onSetUri;
        this.friendlyName = "投屏-" + Build.MODEL;
        // Derived from the device, so control points see the same renderer after a restart
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes builds a version 3 UUID from an MD5 hash, so the same model and
        // ANDROID_ID always give the same uuid.
        this.uuid = UUID.nameUUIDFromBytes(("VideoCast-" + Build.MODEL + "-" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override // fi.iki.elonen.NanoHTTPD
    public final NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        // Paths are compared exactly, so a trailing slash or a different letter case gives Not
        // Found.
        if (uri.equals("/description.xml")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, XML, description());
        }
        for (int i = 0; i < SERVICES.length; i++) {
            String service = SERVICES[i];
            if (uri.equals("/" + service + "/scpd.xml")) {
                // Each service's SCPD is rebuilt from its ACTIONS row on every request.
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, XML, scpd(ACTIONS[i]));
            }
            // Control requires POST; a GET on a control path falls through to Not Found.
            if (uri.equals("/" + service + "/control") && session.getMethod() == NanoHTTPD.Method.POST) {
                try {
                    return control(i, session);
                } catch (Exception e) {
                    Log.e(DlnaHelper.TAG, "SOAP error", e);
                    // Any exception from control, such as a non-numeric DesiredVolume, becomes
                    // UPnP error 501 instead of an HTTP error page.
                    return fault(501, "Action Failed");
                }
            }
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    public final String description() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>")
                .append(SsdpServer.DEVICE_TYPE).append("</deviceType><friendlyName>").append(escape(this.friendlyName))
                .append("</friendlyName><manufacturer>VideoCast</manufacturer><modelName>").append(escape(Build.MODEL))
                .append("</modelName><UDN>uuid:").append(this.uuid).append("</UDN><dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC><serviceList>");
        for (String service : SERVICES) {
            // Each service is listed with /Name/scpd.xml, /Name/control and /Name/event paths, of
            // which serve answers the first two.
            sb.append("<service><serviceType>").append(SERVICE_PREFIX).append(service).append(":1</serviceType><serviceId>urn:upnp-org:serviceId:")
                    .append(service).append("</serviceId><SCPDURL>/").append(service).append("/scpd.xml</SCPDURL><controlURL>/")
                    .append(service).append("/control</controlURL><eventSubURL>/").append(service).append("/event</eventSubURL></service>");
        }
        return sb.append("</serviceList></device></root>").toString();
    }

    public static String scpd(String[] actions) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        // The LinkedHashMap keeps state variables unique and in first-use order; when two
        // arguments share a variable, the later one's type wins.
        LinkedHashMap<String, String> variables = new LinkedHashMap<>();
        for (String action : actions) {
            String[] parts = action.split(" ");
            sb.append("<action><name>").append(parts[0]).append("</name><argumentList>");
            for (int j = 1; j < parts.length; j++) {
                boolean out = parts[j].startsWith(">");
                // For ">CurrentVolume:Volume:ui2" this gives direction out, name CurrentVolume,
                // variable Volume and type ui2; an entry with only two parts gets type string.
                String[] arg = parts[j].substring(out ? 1 : 0).split(":");
                variables.put(arg[1], arg.length > 2 ? arg[2] : "string");
                sb.append("<argument><name>").append(arg[0]).append("</name><direction>").append(out ? "out" : "in")
                        .append("</direction><relatedStateVariable>").append(arg[1]).append("</relatedStateVariable></argument>");
            }
            sb.append("</argumentList></action>");
        }
        sb.append("</actionList><serviceStateTable>");
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            sb.append("<stateVariable sendEvents=\"no\"><name>").append(variable.getKey()).append("</name><dataType>")
                    .append(variable.getValue()).append("</dataType></stateVariable>");
        }
        return sb.append("</serviceStateTable></scpd>").toString();
    }

    public final NanoHTTPD.Response control(int serviceIndex, NanoHTTPD.IHTTPSession session) throws Exception {
        // Read first, so an unread body is not taken for the next request on a kept-alive connection
        String body = readBody(session);
        // NanoHTTPD stores header names in lower case, so this lookup finds SOAPAction however the
        // client wrote it.
        String soapAction = session.getHeaders().get("soapaction");
        // A value such as "urn:schemas-upnp-org:service:AVTransport:1#Play" in quotes is reduced
        // to Play. Without a '#', indexOf gives -1 and the whole value is kept.
        String action = soapAction == null ? "" : soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "").trim();
        boolean known = false;
        for (String declared : ACTIONS[serviceIndex]) {
            // The trailing space stops a prefix such as Get from matching GetVolume. An empty
            // action never matches, because every entry begins with a name.
            known |= declared.startsWith(action + " ");
        }
        if (!known) {
            return fault(401, "Invalid Action");
        }
        String service = SERVICES[serviceIndex];
        switch (action) {
            case "SetAVTransportURI":
                String uri = argument(body, "CurrentURI");
                String metaData = argument(body, "CurrentURIMetaData");
                // A blank CurrentURI is refused with 402 before any state changes.
                if (uri == null || uri.trim().isEmpty()) {
                    return fault(402, "Invalid Args");
                }
                this.currentUri = uri.trim();
                this.currentMetaData = metaData == null ? "" : metaData;
                this.transportState = "STOPPED";
                // The callback runs on the request thread before the SOAP reply is sent; the title
                // is null when the metadata has no non-blank dc:title.
                this.onSetUri.invoke(this.currentUri, parseTitle(metaData));
                return soap(service, action);
            case "Play":
                this.transportState = "PLAYING";
                return soap(service, action);
            case "Pause":
                this.transportState = "PAUSED_PLAYBACK";
                return soap(service, action);
            case "Stop":
                this.transportState = "STOPPED";
                return soap(service, action);
            case "Seek":
                // Seek is acknowledged without reading Unit or Target, and it changes no state.
                return soap(service, action);
            case "GetTransportInfo":
                return soap(service, action, "CurrentTransportState", this.transportState, "CurrentTransportStatus", "OK", "CurrentSpeed", "1");
            case "GetPositionInfo":
                // Position replies are fixed: zero times, and 2147483647, the largest i4, for both
                // counters.
                return soap(service, action, "Track", "1", "TrackDuration", "00:00:00", "TrackMetaData", this.currentMetaData, "TrackURI", this.currentUri,
                        "RelTime", "00:00:00", "AbsTime", "00:00:00", "RelCount", "2147483647", "AbsCount", "2147483647");
            case "GetMediaInfo":
                return soap(service, action, "NrTracks", this.currentUri.isEmpty() ? "0" : "1", "MediaDuration", "00:00:00", "CurrentURI", this.currentUri,
                        "CurrentURIMetaData", this.currentMetaData, "NextURI", "", "NextURIMetaData", "", "PlayMedium", "NETWORK",
                        "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED");
            case "GetVolume":
                return soap(service, action, "CurrentVolume", String.valueOf(this.volume));
            case "SetVolume":
                String desired = argument(body, "DesiredVolume");
                // A DesiredVolume of 150 is clamped to 100 and -5 to 0. A missing value parses an
                // empty string and throws, which serve turns into fault 501.
                this.volume = Math.max(0, Math.min(100, Integer.parseInt(desired == null ? "" : desired.trim())));
                return soap(service, action);
            // An action reaches default only after passing the known check for the
            // ConnectionManager row, whose single entry is GetProtocolInfo.
            default: // GetProtocolInfo
                return soap(service, action, "Source", "", "Sink", SINK_PROTOCOLS);
        }
    }

    // The body is read as UTF-8 whatever the request's charset says, so titles keep their text
    public static String readBody(NanoHTTPD.IHTTPSession session) throws Exception {
        String length = session.getHeaders().get("content-length");
        // A missing Content-Length reads nothing; a non-numeric one throws, which serve reports as
        // fault 501.
        byte[] data = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        InputStream in = session.getInputStream();
        int read = 0;
        while (read < data.length) {
            int n = in.read(data, read, data.length - read);
            // The loop stops early at end of stream, and only the bytes actually read are decoded.
            if (n < 0) {
                break;
            }
            read += n;
        }
        return new String(data, 0, read, StandardCharsets.UTF_8);
    }

    // The unescaped text of the first <name> element (with any prefix or attributes), or null
    public static String argument(String xml, String name) {
        // The name is inserted into the pattern unquoted, so callers pass plain element names. The
        // optional prefix lets both s:CurrentURI and u:CurrentURI match, and the lazy group stops
        // at the first closing tag.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    // The dc:title of a DIDL-Lite document, or null when there is none
    public static String parseTitle(String didl) {
        if (didl == null) {
            return null;
        }
        // The title is unescaped once more here, on top of argument's unescape of the whole
        // metadata. So "Tom &amp;amp; Jerry" in the SOAP body becomes "Tom &amp; Jerry" in the
        // metadata and "Tom & Jerry" as the title.
        Matcher m = Pattern.compile("<dc:title(?:\\s[^>]*)?>(.*?)</dc:title>", Pattern.DOTALL).matcher(didl);
        if (!m.find()) {
            return null;
        }
        String title = unescape(m.group(1)).trim();
        return title.isEmpty() ? null : title;
    }

    public static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1);
            // &#x41; and &#65; both become "A"; Character.toChars turns code points above 0xFFFF
            // into surrogate pairs and throws for values outside the Unicode range.
            String replacement = entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : entity.equals("amp") ? "&"
                    : new String(Character.toChars(entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1))));
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String escape(String text) {
        // '&' is replaced first, so the ampersands of the other entities are not escaped twice;
        // apostrophes are left unchanged.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    // A response with the given out arguments as name, value pairs
    public static NanoHTTPD.Response soap(String service, String action, String... values) {
        StringBuilder sb = new StringBuilder("<u:").append(action).append("Response xmlns:u=\"").append(SERVICE_PREFIX).append(service).append(":1\">");
        // Values are taken in pairs, so a trailing name without a value is dropped.
        for (int i = 0; i + 1 < values.length; i += 2) {
            // Only values are escaped, so metadata XML is sent as escaped text inside
            // TrackMetaData and CurrentURIMetaData.
            sb.append('<').append(values[i]).append('>').append(escape(values[i + 1])).append("</").append(values[i]).append('>');
        }
        sb.append("</u:").append(action).append("Response>");
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, XML, envelope(sb.toString()));
    }

    public static NanoHTTPD.Response fault(int code, String description) {
        // Every fault is sent as HTTP 500 with faultcode s:Client, and the UPnP error code, such
        // as 401 for an unknown action, goes in the detail.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, XML, envelope(
                "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>"
                        + code + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }
}
