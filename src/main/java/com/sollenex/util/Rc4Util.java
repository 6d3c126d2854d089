/*
 * Decrypts manifest text by Base64-decoding it, running RC4 with the fixed KEY, and reading the
 * result as UTF-8. RC4 XORs the data with a keystream, so the same rc4 routine also encrypts.
 */
package com.sollenex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** 对称加密：RC4 + Base64 */
public class Rc4Util {
    public static final String KEY = "YOUR_RC4_KEY";

    public static String getKey() {
		return KEY;
	}

	public static String decrypt(String data) {
		if (data == null) return "";
		// Drops every character outside the standard Base64 alphabet, including whitespace and
		// line breaks taken from the HTML.
		data = data.replaceAll("[^A-Za-z0-9+/=]", "");
		data = data.replace('-', '+').replace('_', '/');
		byte[] b = Base64.decode(data, Base64.DEFAULT);
		byte[] r = rc4(b, KEY);
		return new String(r, StandardCharsets.UTF_8);
	}

    private static byte[] rc4(byte[] input, String key) {
        int[] s = new int[256];
        for (int ch = 0; ch < 256; ch++) s[ch] = ch;
        int klen = key.length(), kk = 0;
        // Key scheduling permutes the identity table 0..255, cycling through the key characters.
        for (int i = 0; i < 256; i++) {
            // Each key character is cut to its low 8 bits, so a non-ASCII character counts only by
            // its low byte.
            int tl = (byte) key.charAt(i % klen) & 0xff;
            kk = (kk + s[i] + tl) & 0xff;
            int tmp = s[i]; s[i] = s[kk]; s[kk] = tmp;
        }
        byte[] out = new byte[input.length];
        int i = 0, j = 0;
        // Each input byte is XORed with the next keystream byte, so the output has the same length
        // as the input.
        for (int n = 0; n < input.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int tmp = s[i]; s[i] = s[j]; s[j] = tmp;
            int ki = s[(s[i] + s[j]) & 0xff];
            out[n] = (byte) (input[n] ^ ki);
        }
        return out;
    }
}
