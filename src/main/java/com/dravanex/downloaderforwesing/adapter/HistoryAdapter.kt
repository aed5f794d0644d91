/*
 * Feeds paged History rows into a RecyclerView. Each row is inflated from item_history and shows a
 * title and a thumbnail loaded by Glide. Each of its four tap targets calls the matching
 * HistoryEvent method with that row's History, so the adapter itself holds no behaviour.
 * PagedListAdapter uses DIFF_CALLBACK to work out which rows changed when a new page or list
 * arrives.
 */
package com.dravanex.downloaderforwesing.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.entity.History

/**
 * Rows of the paged history; each row hands its click, menu, delete and info taps to a HistoryEvent.
 */
class HistoryAdapter(val context: Context, val historyEvent: HistoryEvent) :
    PagedListAdapter<History, HistoryAdapter.HistoryViewHolder>(DIFF_CALLBACK) {

    /**
     * Implemented by whoever owns the list; every callback receives the History of the tapped row.
     */
    interface HistoryEvent {
        fun historyClick(history: History)
        fun historyMenu(v: View, history: History)
        fun historyDelete(history: History)
        fun historyInfo(history: History)
    }

    /**
     * Looks up the row's views once, at inflation, so binding does not search the layout again.
     */
    class HistoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        val title: TextView = v.findViewById(R.id.title)
        val menu: View = v.findViewById(R.id.menu)
        val delete: View = v.findViewById(R.id.delete)
        val info: View = v.findViewById(R.id.info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        return HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false))
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // A placeholder row (not yet paged in) is null and stays empty.
        val history = getItem(position) ?: return
        holder.title.text = history.title
        // A sound has no picture of its own, so it shows the singer's thumbnail, as InfoDialog does.
        Glide.with(context).load(if (history.type == History.MUSIC) history.thumbnail else history.path)
            .into(holder.thumbnail)
        // Listeners are set again on every bind, replacing those of the row's previous History, so
        // a recycled row never reports an old item.
        holder.itemView.setOnClickListener { historyEvent.historyClick(history) }
        holder.menu.setOnClickListener { historyEvent.historyMenu(it, history) }
        holder.delete.setOnClickListener { historyEvent.historyDelete(history) }
        holder.info.setOnClickListener { historyEvent.historyInfo(history) }
    }

    companion object {
        /**
         * Rows with the same id are treated as the same item, moved or updated in place; their
         * contents are compared with History's equals to decide whether to rebind.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<History>() {
            override fun areItemsTheSame(oldItem: History, newItem: History) = oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: History, newItem: History) = oldItem == newItem
        }
    }
}
