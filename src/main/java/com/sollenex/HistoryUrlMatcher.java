/*
 * Kotlin one-argument predicate that returns Boolean true when a HistoryEntry's url equals the url
 * captured at construction.
 */
package com.sollenex;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HistoryUrlMatcher extends Lambda implements Function1 {
    public final String url;

    public HistoryUrlMatcher(String url) {
        super(1);
        this.url = url;
    }

    @Override
    public final Object invoke(Object obj) {
        HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry) obj;
        // areEqual compares with equals and treats two nulls as equal.
        return Boolean.valueOf(Intrinsics.areEqual(entry.url, this.url));
    }
}
