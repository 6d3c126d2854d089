package com.sollenex;

final class HistoryManager$addEntry$1 extends v2.g_2 implements u2.l_2 {
    public final String url;

    public HistoryManager$addEntry$1(String url) {
        super(1);
        this.url = url;
    }

    @Override
    public final Object invoke(Object obj) {
        HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry) obj;
        return Boolean.valueOf(p2.c_2.b(entry.url, this.url));
    }
}
