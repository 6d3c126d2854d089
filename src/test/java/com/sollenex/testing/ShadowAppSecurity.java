package com.sollenex.testing;

import android.content.Context;

import com.sollenex.AppSecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only: lets tests begin behind the integrity check, as a build signed with the release key would. */
@Implements(AppSecurity.class)
public class ShadowAppSecurity {
    @Implementation
    public static boolean isSignatureValid(Context ctx) {
        return true;
    }
}
