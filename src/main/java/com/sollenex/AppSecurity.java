/*
 * Checks that the installed package's signing certificates hash to an expected value. Each signer
 * certificate is SHA-256 hashed, hex-encoded and compared with BuildConfig.APP_SIGNATURE_SHA256,
 * and only a full match returns true.
 */
package com.sollenex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/** 完整性校验：签名证书的 SHA-256（小写十六进制）须等于 BuildConfig.APP_SIGNATURE_SHA256。 */
public final class AppSecurity {
    private AppSecurity() {}

    /**
     * Fails closed: missing signing info, an empty signer list, any mismatching signer or any
     * thrown exception all yield false.
     */
    public static boolean isSignatureValid(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return false;
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) return false;
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                // Masking gives 0 to 255 and %02x pads to two lowercase digits, so byte 0x0A
                // becomes "0a" and a 32-byte digest becomes 64 characters.
                for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
                if (!BuildConfig.APP_SIGNATURE_SHA256.equals(hex.toString())) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
