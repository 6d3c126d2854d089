package com.sollenex.testing;

import android.content.Context;

import com.sollenex.SponsorUnlock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Test-only: {@link #paid} stands for a sponsor code that a test sets; otherwise the real check runs. */
@Implements(SponsorUnlock.class)
public class ShadowSponsorUnlock {
    public static boolean paid;

    @Implementation
    public static boolean hasValidSponsorKey(Context ctx) {
        if (paid) {
            return true;
        }
        return Shadow.directlyOn(SponsorUnlock.class, "hasValidSponsorKey",
                ReflectionHelpers.ClassParameter.from(Context.class, ctx));
    }

    @Resetter
    public static void reset() {
        paid = false;
    }
}
