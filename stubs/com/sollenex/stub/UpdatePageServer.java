// Stand-in (stubs/) for the update page that AppUpdate reads; not the real server.
package com.sollenex.stub;

import com.sollenex.util.AppUpdate;
import com.sollenex.util.Rc4Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the update page that AppUpdate reads (AppUpdate.DEFAULT_URL cannot be reached here).
 * Serves, on 127.0.0.1, an HTML page holding the given manifest JSON, RC4-encrypted with
 * Rc4Util's key and Base64-encoded, between AppUpdate's start and end markers.
 * Point AppUpdatePrefs' "url" at http://127.0.0.1:PORT/ to use it.
 */
public final class UpdatePageServer extends NanoHTTPD {
    private final String page;

    /** port 0 takes a free port; see getListeningPort() after start(). */
    public UpdatePageServer(int port, String manifestJson) throws Exception {
        super("127.0.0.1", port);
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Rc4Util.KEY.getBytes(StandardCharsets.ISO_8859_1), "ARCFOUR"));
        String cipher = Base64.getEncoder().encodeToString(rc4.doFinal(manifestJson.getBytes(StandardCharsets.UTF_8)));
        page = "<html><body><p>" + AppUpdate.MARK_START + cipher + AppUpdate.MARK_END + "</p></body></html>";
    }

    @Override
    public Response serve(IHTTPSession session) {
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page);
    }

    /** Usage: UpdatePageServer PORT MANIFEST (a JSON text, or the path of a file holding it). */
    public static void main(String[] args) throws Exception {
        String manifest = args[1].trim().startsWith("{") ? args[1]
                : new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        UpdatePageServer server = new UpdatePageServer(Integer.parseInt(args[0]), manifest);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("update page on http://127.0.0.1:" + server.getListeningPort() + "/");
    }
}
