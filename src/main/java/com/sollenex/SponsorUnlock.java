/*
 * Checks sponsor codes offline. verifyKey splits the code at its first dot and checks the
 * signature of the first part against the embedded public key, then reads the expiry after the
 * last colon of the signed text. hasValidSponsorKey reruns verifyKey on the code stored in the
 * "settings" preferences, then also compares a separately stored expiry with the clock.
 */
package com.sollenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 赞助激活码的离线校验。激活码为 "内容.签名"（均为 URL 安全的 Base64），内容为 "编号:到期秒数"
 * （到期秒数为空表示不过期），签名为 SHA256withECDSA，只用下面的公钥验证；私钥不在应用内。
 */
public final class SponsorUnlock {
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEk3da/L5iwaNB8IisSZNA3nMKYJ+uor5Dp/iDF2VnKytl0GDLc1YQXXzlW+UZQPAr7ggBgAYMOH0jsNpRaADEQQ==";

    private SponsorUnlock() {}

    public static final class Result {
        public final boolean ok;
        /** 到期时间（秒），不过期的激活码为 null */
        public final Long expirySec;

        Result(boolean ok, Long expirySec) {
            this.ok = ok;
            this.expirySec = expirySec;
        }
    }

    public static Result verifyKey(String code) {
        // A single refused result is returned on every failure path, including any exception
        // thrown while decoding or parsing.
        Result refused = new Result(false, null);
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            int dot = code.indexOf('.');
            // A missing dot (-1) is refused, and so is a dot at index 0, which would leave the
            // content empty.
            if (dot <= 0) return refused;
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            byte[] content = Base64.decode(code.substring(0, dot), flags);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(key);
            sig.update(content);
            if (!sig.verify(Base64.decode(code.substring(dot + 1), flags))) return refused;
            String text = new String(content, StandardCharsets.UTF_8);
            // When there is no colon, lastIndexOf gives -1 and the whole text is taken as the
            // expiry; for "A7:2000" the expiry is "2000".
            String exp = text.substring(text.lastIndexOf(':') + 1);
            if (exp.isEmpty()) return new Result(true, null);
            long expirySec = Long.parseLong(exp);
            // The comparison is in seconds: a code expiring at 2000 is refused from second 2000
            // onward.
            if (System.currentTimeMillis() / 1000L >= expirySec) return refused;
            return new Result(true, expirySec);
        } catch (Exception e) {
            return refused;
        }
    }

    /** 已保存的激活码（ActivationClickListener 写入 "settings"）仍然有效且未过期 */
    public static boolean hasValidSponsorKey(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("settings", 0);
            String code = sp.getString("sponsor_key", "");
            if (code == null || code.isEmpty() || !verifyKey(code).ok) return false;
            long expiryMs = sp.getLong("sponsor_expiry", 0L);
            // The stored expiry is compared with the clock in milliseconds. A value of 0, which is
            // also the default when the entry is absent, means no limit.
            return expiryMs == 0L || System.currentTimeMillis() < expiryMs;
        } catch (Exception e) {
            return false;
        }
    }
}
