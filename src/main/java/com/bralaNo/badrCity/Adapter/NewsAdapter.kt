/*
 * Binds Firestore news documents into news_row cards and routes taps on a card to a registered
 * listener. FirestoreRecyclerAdapter supplies each News object and the live snapshots list.
 * onCreateViewHolder inflates a row, the holder wires its click handlers once, and
 * onBindViewHolder fills in the texts and the image for each position. Row taps and edit taps go
 * to the listener. Delete taps stay inside the adapter and open a confirmation dialog. Call
 * setOnItemClickListener before the user can tap, because every handler does nothing while the
 * listener is null.
 */
package com.bralaNo.badrCity.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.News
import com.bralaNo.badrCity.R
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Shows News documents as news_row items. Admins also see the edit and delete buttons.
 */
class NewsAdapter(private val context: Context, options: FirestoreRecyclerOptions<News>) : FirestoreRecyclerAdapter<News, NewsAdapter.NewsViewHolder>(options) {

    /**
     * Shared helper that loads the news image URL into the row's ImageView.
     */
    private val operations = Operations.instance

    /**
     * Stays null until setOnItemClickListener is called, and each click handler checks it first.
     */
    private var listener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int, news: News) {

        // The buttons are only ever switched to VISIBLE here, so for other account types they keep
        // whatever visibility news_row declares.
        if (App.accountType == AccountType.Admin) {
            holder.deleteBtn.visibility = View.VISIBLE
            holder.editBtn.visibility = View.VISIBLE
        }

        holder.titleTv.text = news.title
        holder.dateTv.text = news.timeStamp

        operations.setImageStringUrlInImageView(news.image, holder.imageIv, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.news_row, parent, false)
        return NewsViewHolder(view)
    }

    /**
     * Inner class, so the click handlers can reach the adapter's snapshots and listener.
     */
    inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageIv = itemView.findViewById<ImageView>(R.id.imageIv)
        val titleTv = itemView.findViewById<TextView>(R.id.titleTv)
        val dateTv = itemView.findViewById<TextView>(R.id.dateTv)
        val editBtn = itemView.findViewById<ImageView>(R.id.editBtn)
        val deleteBtn = itemView.findViewById<ImageView>(R.id.deleteBtn)

        init {
            itemView.setOnClickListener {
                // The position is read at click time rather than captured at bind time, so a row
                // that moved after a live update still maps to its current document. NO_POSITION
                // means the row is being removed or laid out.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(snapshots.getSnapshot(position), position)
                }
            }

            editBtn.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onEditClick(snapshots.getSnapshot(position), position)
                }
            }

            deleteBtn.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    // Deleting is handled here instead of being passed to the listener, but a
                    // listener must still be registered for the dialog to open.
                    deleteNews(snapshots.getSnapshot(position))
                }
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {

        fun onItemClick(documentSnapshot: DocumentSnapshot?, position: Int)
        fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int)
    }

    /**
     * Deletes the news document after the user confirms; the row leaves when the query reports it.
     */
    internal fun deleteNews(documentSnapshot: DocumentSnapshot) {

        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(dialog.context.getString(R.string.delete))
        dialog.setMessage(dialog.context.getString(R.string.delete_confirmation))
        // This lambda's dialog parameter is the shown DialogInterface, which shadows the builder
        // of the same name, so dismiss closes the open dialog.
        dialog.setPositiveButton(dialog.context.getString(R.string.yes)) { dialog, _ ->
            documentSnapshot.reference.delete()
            dialog.dismiss()
        }
        dialog.setNegativeButton(dialog.context.getString(R.string.no), null)
        dialog.setIcon(android.R.drawable.ic_dialog_alert)
        // Not cancelable, so only yes or no closes the dialog.
        dialog.setCancelable(false)
        dialog.show()
    }
}
