/*
 * Shows server messages in a RecyclerView. Each holder looks up its three text views once when it
 * is created, and each bind fills them from the message at that position.
 */
package cn.allenex.naptime.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.model.Message

/**
 * Server messages: title, date and content per row.
 */
class MessageAdapter(private val context: Context, private val messages: List<Message>) : RecyclerView.Adapter<MessageAdapter.MessageHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder =
            MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false))

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = messages[position]
        holder.title.text = message.title
        // getDateFormat follows the device's date settings and locale, so the same date can read
        // differently on other phones.
        holder.date.text = DateFormat.getDateFormat(context).format(message.date)
        holder.content.text = message.content
    }

    override fun getItemCount(): Int = messages.size

    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These lookups run once per holder, not on every bind.
         */
        val title: TextView = view.findViewById(R.id.message_title)
        val date: TextView = view.findViewById(R.id.message_date)
        val content: TextView = view.findViewById(R.id.message_content)
    }
}
