/*
 * Shows Firestore Item documents as item_row rows in a RecyclerView, each with a logo, a name, a
 * service, a status badge and a call button. The badge is chosen from the item's type, and the
 * call button is enabled only when the first phone number is non-empty. Taps on the row or its
 * call, edit and ads buttons turn the row's adapter position into a DocumentSnapshot and pass it
 * to one OnItemClickListener. The delete button opens a confirmation dialog that deletes the
 * document. No tap does anything until setOnItemClickListener has supplied a listener.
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
import com.bralaNo.badrCity.Model.Item
import com.bralaNo.badrCity.Model.ItemType
import com.bralaNo.badrCity.R
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.DocumentSnapshot

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The base adapter keeps its snapshots list in step with the query given in options, so a row's
 * position is also its index into snapshots.
 */
class ItemsAdapter(
    private val context: Context,
    options: FirestoreRecyclerOptions<Item>
) : FirestoreRecyclerAdapter<Item, ItemsAdapter.ItemsViewHolder>(options) {
    /**
     * Stays null until setOnItemClickListener is called, and every click handler checks it before
     * acting.
     */
    private var listener: OnItemClickListener? = null
    private val app: App = App.instance
    private val operations = Operations.instance

    /**
     * Declared inner so its click handlers can reach the adapter's listener, snapshots and
     * deleteItem.
     */
    inner class ItemsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logo: CircleImageView = itemView.findViewById(R.id.logo)
        val name: TextView = itemView.findViewById(R.id.name)
        val service: TextView = itemView.findViewById(R.id.service)
        val statusImage: ImageView = itemView.findViewById(R.id.statusImage)
        val callBtn: ImageView = itemView.findViewById(R.id.callBtn)
        val deleteBtn: ImageView = itemView.findViewById(R.id.deleteBtn)
        val editBtn: ImageView = itemView.findViewById(R.id.editBtn)
        val adsBtn: ImageView = itemView.findViewById(R.id.adsBtn)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or re-laid out, and
                // the check keeps getSnapshot from being called with that value.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onItemClick(snapshots.getSnapshot(position), position)
                }
            }

            callBtn.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onCallClick(snapshots.getSnapshot(position), position)
                }
            }

            deleteBtn.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    // Delete is gated on a listener being set, like the other buttons, but it goes
                    // through deleteItem rather than the listener.
                    deleteItem(snapshots.getSnapshot(position))
                }
            }

            editBtn.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onEditClick(snapshots.getSnapshot(position), position)
                }
            }

            adsBtn.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener!!.onADSClick(snapshots.getSnapshot(position), position)
                }
            }

        }
    }

    override fun onBindViewHolder(holder: ItemsViewHolder, position: Int, item: Item) {
        // The edit, delete and ads buttons are only ever made visible here, and other account
        // types leave their visibility as it is.
        if (App.accountType == AccountType.Admin) {
            holder.editBtn.visibility = View.VISIBLE
            holder.deleteBtn.visibility = View.VISIBLE
            holder.adsBtn.visibility = View.VISIBLE
        }

        // For example, a type equal to ItemType.Best2.id shows ic_best2. Any unmatched type uses
        // INVISIBLE, which hides the badge but still keeps its space in the layout.
        when (item.type) {
            ItemType.New.id -> {
                holder.statusImage.visibility = View.VISIBLE
                holder.statusImage.setImageResource(R.drawable.ic_new)
            }
            ItemType.Best1.id -> {
                holder.statusImage.visibility = View.VISIBLE
                holder.statusImage.setImageResource(R.drawable.ic_best1)
            }
            ItemType.Best2.id -> {
                holder.statusImage.visibility = View.VISIBLE
                holder.statusImage.setImageResource(R.drawable.ic_best2)
            }
            ItemType.Best3.id -> {
                holder.statusImage.visibility = View.VISIBLE
                holder.statusImage.setImageResource(R.drawable.ic_best3)
            }
            else -> {
                holder.statusImage.visibility = View.INVISIBLE
            }
        }

        // A null list makes the safe call yield null, which is not true, so the button goes gray
        // and disabled. A list like ["", "555"] is also disabled because only the first entry is
        // checked.
        if (item.numberList?.isNotEmpty() == true && item.numberList!![0].isNotEmpty()) {
            holder.callBtn.setImageResource(R.drawable.ic_call_white)
            holder.callBtn.isEnabled = true
        } else {
            holder.callBtn.setImageResource(R.drawable.ic_call_gray)
            holder.callBtn.isEnabled = false
        }

        // The logo string is loaded into the circular view by Operations, using the adapter's
        // context.
        operations.setImageStringUrlInCircleImageView(item.logo, holder.logo, context)

        // The empty cases write "" explicitly so that a reused view does not keep the text of the
        // row it showed before.
        if (item.name.isNotEmpty()) {
            holder.name.text = item.name
        } else holder.name.text = ""
        if (item.service.isNotEmpty()) {
            holder.service.text = item.service
        } else holder.service.text = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return ItemsViewHolder(view)
    }

    /**
     * Only delegates to the base class, so every row uses the same view type and the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    /**
     * Left empty, so a data change triggers nothing beyond the base adapter's own item
     * notifications.
     */
    override fun onDataChanged() {}

    /**
     * Passing null switches off all the buttons' handlers, delete included, because each one
     * checks the listener.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Each callback receives the snapshot and the position it had at the moment of the tap.
     */
    interface OnItemClickListener {
        fun onItemClick(documentSnapshot: DocumentSnapshot?, position: Int)

        fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int)

        fun onCallClick(documentSnapshot: DocumentSnapshot?, position: Int)

        fun onADSClick(documentSnapshot: DocumentSnapshot?, position: Int)
    }

    // Asks for confirmation before deleting the item's document
    internal fun deleteItem(snapshot: DocumentSnapshot) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.delete))
        builder.setMessage(context.getString(R.string.delete_confirmation))
        // Deleting the reference removes the document from Firestore, and the adapter's query
        // listener then drops the row.
        builder.setPositiveButton(context.getString(R.string.yes)) { dialog, _ ->
            snapshot.reference.delete()
            dialog.dismiss()
        }
        // A null handler means No only closes the dialog.
        builder.setNegativeButton(context.getString(R.string.no), null)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        // With cancel disabled, Back or a touch outside cannot close the dialog, so only Yes or No
        // ends it.
        builder.setCancelable(false)
        builder.show()
    }
}
