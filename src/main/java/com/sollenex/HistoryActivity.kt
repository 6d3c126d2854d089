package com.sollenex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Playback history, newest first. A tap on a row replays it, its delete button removes it after a
 * confirmation, and the toolbar clears everything or goes back.
 */
class HistoryActivity : AppCompatActivity() {

    companion object {
        /** Cuts a URL to at most [max] characters, ending with "…" when it was longer. */
        @JvmStatic
        fun shortenUrl(max: Int, url: String): String =
            if (url.length <= max) url else url.take(max - 1) + "…"
    }

    lateinit var historyManager: HistoryManager
    private lateinit var listContainer: LinearLayout
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        historyManager = HistoryManager(this)
        listContainer = findViewById(R.id.history_list)
        emptyText = findViewById(R.id.history_empty)
        findViewById<Button>(R.id.btn_history_clear).setOnClickListener(HistoryToolbarClickListener(this, 0))
        findViewById<Button>(R.id.btn_history_back).setOnClickListener(HistoryToolbarClickListener(this, 1))
    }

    override fun onResume() {
        super.onResume()
        // Positions change while the player runs, so the list is rebuilt each time the screen returns.
        refreshList()
    }

    fun refreshList() {
        listContainer.removeAllViews()
        val entries = historyManager.loadEntries()
        emptyText.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        for (entry in entries) {
            val row = inflater.inflate(R.layout.history_item, listContainer, false)
            row.findViewById<TextView>(R.id.history_item_title).text =
                if (entry.title.isBlank()) shortenUrl(30, entry.url) else entry.title
            val info = row.findViewById<TextView>(R.id.history_item_info)
            if (entry.durationMs > 0) {
                info.text = "${MainActivity.formatDuration(entry.positionMs)} / ${MainActivity.formatDuration(entry.durationMs)}"
            } else {
                info.visibility = View.GONE
            }
            row.setOnClickListener(HistoryItemClickListener(this, entry, 0))
            row.findViewById<Button>(R.id.history_item_delete).setOnClickListener(HistoryItemClickListener(this, entry, 1))
            listContainer.addView(row)
        }
    }
}
