/*
 * Runs one of two jobs, chosen by lane: lane 8 starts a service from a MainActivity using an
 * Intent, and every other lane serves one client socket of MpvHttpsProxy as a small HTTP proxy.
 * The proxy reads a GET request whose query carries the upstream address and fetches it with
 * HttpURLConnection. It then answers in one of four ways: a 302 back through the proxy when an
 * HTML or plain-text page yields a media URL, a rewritten HLS playlist, a streamed copy of the
 * upstream body with range headers passed on, or an error status. Static helpers on MpvHttpsProxy
 * parse the query, find media URLs and write simple responses, while the receiver instance builds
 * proxy URLs and rewrites playlists. Every proxy path closes the client socket before returning,
 * and any exception inside the try becomes a 502.
 */
package app.task

import android.util.Log
import com.sollenex.MainActivity
import com.sollenex.MpvHttpsProxy
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL

/**
 * target and argument are cast according to lane when run executes. A caller must pair lane 8 with
 * a MainActivity and an Intent, and any other lane with an MpvHttpsProxy and a connected Socket. A
 * mismatch throws ClassCastException out of run, because these casts sit outside the try block.
 */
class MultiTaskRunnable(
    @JvmField val target: Any?,
    @JvmField val lane: Int,
    @JvmField val argument: Any?
) : Runnable {

    override fun run() {
        when (lane) {

            8 -> {
                val receiverMainActivity = target as MainActivity

                val intent = argument as android.content.Intent
                // startForegroundService exists only from API 26, so older releases fall back to
                // startService.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    receiverMainActivity.startForegroundService(intent)
                } else {
                    receiverMainActivity.startService(intent)
                }
                return
            }
            else -> {
                val receiverMpvHttpsProxy = target as MpvHttpsProxy

                val clientSocket = argument as Socket
                try {
                    // A 15 second read timeout stops a client that never finishes its request line
                    // or headers from holding this thread forever. The timeout exception lands in
                    // the 502 handler below.
                    clientSocket.soTimeout = 15000
                    val clientInput = clientSocket.getInputStream()
                    val clientOutput = clientSocket.getOutputStream()

                    // ISO-8859-1 maps each byte to exactly one char, so request bytes of any value
                    // survive as text.
                    val reader = BufferedReader(InputStreamReader(clientInput, "ISO-8859-1"))
                    // A null line means the client closed before sending anything, so there is
                    // nothing to answer.
                    val requestLine = reader.readLine() ?: run {
                        clientSocket.close()
                        return
                    }

                    // Parse "GET /?u=URL HTTP/1.1"
                    val parts = requestLine.split(" ")
                    // "GET /?u=x HTTP/1.1" splits into three parts. A bare "GET" gives one part
                    // and, like any other method, is refused with 405.
                    if (parts.size < 2 || !parts[0].equals("GET", ignoreCase = true)) {
                        MpvHttpsProxy.writeResponse(clientOutput, 405, "Method Not Allowed")
                        clientSocket.close()
                        return
                    }

                    // URI.getQuery returns the decoded query. A path without '?' gives null, which
                    // becomes "". A malformed path makes URI throw, and the request ends in a 502.
                    val queryString = URI(parts[1]).query ?: ""
                    val targetUrl = MpvHttpsProxy.extractUrlParam(queryString)

                    if (targetUrl == null || targetUrl.isBlank()) {
                        MpvHttpsProxy.writeResponse(clientOutput, 400, "Missing 'u' parameter")
                        clientSocket.close()
                        return
                    }

                    // Read headers
                    val headers = mutableMapOf<String, String>()
                    // Headers are read until the blank line or end of stream. Lines with no colon,
                    // or a colon in first position, are skipped. A repeated name keeps its last
                    // value.
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (line.isEmpty()) break
                        val colonIndex = line.indexOf(':')
                        if (colonIndex > 0) {
                            val key = line.substring(0, colonIndex).trim()
                            val value = line.substring(colonIndex + 1).trim()
                            headers[key] = value
                        }
                    }

                    Log.d("MpvHttpsProxy", "Proxying: $targetUrl")

                    val connection = URL(targetUrl).openConnection() as HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 30000
                    connection.instanceFollowRedirects = true
                    connection.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 12; SM-A515F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                    )

                    // Set proper Referer based on the target URL's host
                    val targetUri = URI(targetUrl)
                    val referer = "${targetUri.scheme}://${targetUri.host}/"
                    connection.setRequestProperty("Referer", referer)


                    // Only Range and Origin are passed upstream. Forwarding Range lets the player
                    // seek, and upstream then answers 206 with a Content-Range that the streaming
                    // branch relays.
                    headers["Range"]?.let { connection.setRequestProperty("Range", it) }
                    headers["Origin"]?.let { connection.setRequestProperty("Origin", it) }

                    // Reading responseCode sends the request. contentLengthLong is -1 when
                    // upstream gives no length.
                    val responseCode = connection.responseCode
                    val contentType = connection.contentType ?: "application/octet-stream"
                    val contentLength = connection.contentLengthLong

                    // If response is HTML (video page), try to extract video URL
                    if (contentType.contains("text/html", ignoreCase = true) ||
                        contentType.contains("text/plain", ignoreCase = true)) {
                        // The whole page is read into memory so findMediaUrl can search it against
                        // the page address.
                        val bodyStream = connection.inputStream
                        val body = bodyStream.bufferedReader().readText()
                        val videoUrl = MpvHttpsProxy.findMediaUrl(body, targetUrl)

                        if (videoUrl != null) {
                            Log.d("MpvHttpsProxy", "Extracted video URL: $videoUrl")
                            val proxied = receiverMpvHttpsProxy.toProxyUrl(videoUrl)
                            // Location points back at this proxy, so the player's follow-up
                            // request runs through this class again with the extracted URL.
                            val redirectResponse = "HTTP/1.1 302 Found\r\nLocation: $proxied\r\nContent-Length: 0\r\n\r\n"
                            clientOutput.write(redirectResponse.toByteArray())
                            clientOutput.flush()
                            connection.disconnect()
                            clientSocket.close()
                            return
                        } else {
                            // Could not extract; the body may itself be a playlist
                            val startsWithMarker = body.trimStart().startsWith("#EXTM3U")
                            if (startsWithMarker) {
                                // It's an m3u8 playlist served as HTML
                                val rewrittenBody = receiverMpvHttpsProxy.rewritePlaylist(body, targetUrl)
                                val headerResp = buildString {
                                    append("HTTP/1.1 200 OK\r\n")
                                    append("Content-Type: application/vnd.apple.mpegurl\r\n")
                                    // Content-Length counts the UTF-8 bytes that the next write
                                    // sends, not the string's character count.
                                    append("Content-Length: ${rewrittenBody.toByteArray().size}\r\n")
                                    append("\r\n")
                                }
                                clientOutput.write(headerResp.toByteArray())
                                clientOutput.write(rewrittenBody.toByteArray())
                            } else {
                                val errorMsg = "Not a video stream: $targetUrl (content-type=${contentType})"
                                Log.w("MpvHttpsProxy", errorMsg)
                                MpvHttpsProxy.writeResponse(clientOutput, 415, errorMsg)
                            }
                            // This path does not close the socket here; execution falls through to
                            // the close after the branches.
                            clientOutput.flush()
                            connection.disconnect()
                        }
                    } else if (contentType.contains("mpegurl", ignoreCase = true) ||
                        targetUrl.contains(".m3u8")) {
                        // HLS playlist
                        val bodyStream = connection.inputStream
                        val playlist = bodyStream.bufferedReader().readText()
                        val rewrittenPlaylist = receiverMpvHttpsProxy.rewritePlaylist(playlist, targetUrl)

                        val responseHeaders = buildString {
                            // Upstream's status code is copied with the reason phrase "OK". The
                            // wildcard CORS header lets any page origin read the playlist.
                            append("HTTP/1.1 ${responseCode} OK\r\n")
                            append("Content-Type: application/vnd.apple.mpegurl\r\n")
                            append("Content-Length: ${rewrittenPlaylist.toByteArray().size}\r\n")
                            append("Access-Control-Allow-Origin: *\r\n")
                            append("\r\n")
                        }
                        clientOutput.write(responseHeaders.toByteArray())
                        clientOutput.write(rewrittenPlaylist.toByteArray())
                        clientOutput.flush()
                        connection.disconnect()
                        clientSocket.close()
                        Log.d("MpvHttpsProxy", "Proxied OK: $responseCode for $targetUrl")
                        return
                    } else {
                        // Direct media stream or any other content

                        val finalContentType = contentType

                        // Propagate range headers
                        val finalContentRange = connection.getHeaderField("Content-Range")
                        val finalAcceptRanges = connection.getHeaderField("Accept-Ranges")

                        // Build response parts
                        val statusText = if (responseCode == 206) "Partial Content" else "OK"
                        // A length of -1 (unknown) or 0 omits the header, so the client reads
                        // until the socket closes. A length of 1048576 is sent as is.
                        val contentLengthPart = if (contentLength > 0) "Content-Length: $contentLength\r\n" else ""
                        val contentRangePart = if (finalContentRange != null) "Content-Range: $finalContentRange\r\n" else ""
                        // Without an upstream Accept-Ranges, "bytes" is still advertised so the
                        // player knows it may send Range requests.
                        val acceptRangesPart = if (finalAcceptRanges != null) "Accept-Ranges: $finalAcceptRanges\r\n" else "Accept-Ranges: bytes\r\n"

                        val headerResp = "HTTP/1.1 $responseCode $statusText\r\n" +
                                "Content-Type: $finalContentType\r\n" +
                                contentLengthPart +
                                contentRangePart +
                                acceptRangesPart +
                                "Access-Control-Allow-Origin: *\r\n" +
                                "\r\n"

                        // The full header block goes out before any body bytes, as HTTP requires.
                        clientOutput.write(headerResp.toByteArray(Charsets.UTF_8))

                        // Copy response body
                        val inputForCopy = if (responseCode in 200..299) connection.inputStream else connection.errorStream

                        if (inputForCopy != null) {
                            // Each read fills up to 32 KiB and writes exactly bytesRead bytes,
                            // stopping at -1. Memory stays flat for long media.
                            val buffer = ByteArray(32768)
                            var bytesRead: Int
                            // A write fails when the player drops the connection; the upstream is
                            // then released all the same.
                            try {
                                while (inputForCopy.read(buffer).also { bytesRead = it } != -1) {
                                    clientOutput.write(buffer, 0, bytesRead)
                                }
                            } finally {
                                inputForCopy.close()
                                connection.disconnect()
                            }
                        }

                        clientOutput.flush()
                        connection.disconnect()
                        clientSocket.close()
                        Log.d("MpvHttpsProxy", "Proxied OK: $responseCode for $targetUrl")
                        return
                    }

                    // Only the HTML/plain-text branch reaches this line, after it has sent a
                    // playlist or a 415.
                    clientSocket.close()

                } catch (e: Exception) {
                    val cause = e
                    // Any failure after the casts lands here, including bad URLs, timeouts and
                    // upstream connection errors.
                    Log.e("MpvHttpsProxy", "Proxy error: ${cause.message}")
                    try {
                        // The socket may already be broken or half-written, so failures sending
                        // the 502 are ignored. The socket is still closed separately so it is
                        // always released.
                        val errOutput = clientSocket.getOutputStream()
                        MpvHttpsProxy.writeResponse(errOutput, 502, "Proxy Error: ${cause.message}")
                    } catch (_: Exception) {}
                    try {
                        clientSocket.close()
                    } catch (_: Exception) {}
                }
                return
            }
        }
    }
}
