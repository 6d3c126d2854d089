package com.sollenex.testing;

import android.content.Context;

import com.sollenex.SponsorUnlock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-only: {@link #paid} stands for a sponsor code that a test sets; otherwise the real check runs.
 * Robolectric keeps it across tests of one sandbox, so each test class that registers this shadow
 * sets it in its @Before; the others run the real check.
 */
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
}
