/*
 * Shows an editable list of phone numbers in a RecyclerView, followed by one extra trailing row
 * that opens a dialog for adding a number. The caller's mutable list is changed in place by
 * adding, editing, deleting, drag-reordering and swipe-dismissing, and each change is followed by
 * a notify call so the view matches the list. The entry at index 0 carries the primary mark, so
 * reordering changes which number shows it. Number rows and the add row share one view holder
 * class: the add row reacts through the holder's own click listener, and number rows react through
 * their edit and delete icons.
 */
package com.bralaNo.badrCity.Adapter

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AdapterItemType
import com.bralaNo.badrCity.Model.ItemTouchHelperAdapter
import com.bralaNo.badrCity.R

import java.util.Collections

class PhoneNumbersAdapter(
        private val phoneNumbers: MutableList<String>,
        private val activity: Activity
) : RecyclerView.Adapter<PhoneNumbersAdapter.PhoneNumbersViewHolder>(), ItemTouchHelperAdapter {

    /**
     * The save button runs this shared instance's checks before it stores any input.
     */
    private val operations: Operations = Operations.instance

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneNumbersViewHolder {
        // The view type comes from getItemViewType, which marks only the position just past the
        // last number as the add row.
        return if (viewType == AdapterItemType.Add.id) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.phone_number_add_row, parent, false)
            PhoneNumbersViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.phone_number_cell_row, parent, false)
            PhoneNumbersViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: PhoneNumbersViewHolder, position: Int) {
        // Skips the trailing add row, which has no list entry, so that row keeps its inflated
        // layout as is.
        if (position < phoneNumbers.size) {
            holder.phoneNumber.text = phoneNumbers[position]
            // Recycled holders may have shown another row before, so the mark is set both ways and
            // never only shown.
            if (position == 0)
                holder.primary.visibility = View.VISIBLE
            else holder.primary.visibility = View.GONE

            // The position is read when the icon is clicked, not when the row is bound, so moves
            // made since binding still point at the right entry.
            holder.edit.setOnClickListener {
                phoneNumberDialog(isNew = false, holder.adapterPosition)
            }
            holder.delete.setOnClickListener {
                val builder = AlertDialog.Builder(
                        activity
                )

                builder.setTitle(activity.getString(R.string.delete))
                builder.setMessage(activity.getString(R.string.delete_confirmation))

                // remove(value) drops the first entry equal to this string. A full refresh also
                // moves the primary mark when entry 0 is deleted.
                builder.setPositiveButton(activity.getString(R.string.yes)) { dialog, _ ->
                    phoneNumbers.remove(phoneNumbers[holder.adapterPosition])
                    notifyDataSetChanged()
                    dialog.dismiss()
                }

                builder.setNegativeButton(activity.getString(R.string.no), null)
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setCancelable(false)
                builder.show()
            }
        }
    }

    /**
     * With isNew true the entered number is appended and position is ignored (the add row passes
     * 0). Otherwise position picks the entry to prefill and overwrite.
     */
    private fun phoneNumberDialog(isNew: Boolean, position: Int) {
        val dialog = Dialog(activity)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.add_number_custom_dialog)
        val btnClose_Dialog: TextView = dialog.findViewById(R.id.btnClose_Dialog)
        btnClose_Dialog.setOnClickListener {
            dialog.dismiss()
        }
        if (!isNew) {
            val phoneNumberDialog: EditText = dialog.findViewById(R.id.phoneNumber_Dialog)
            phoneNumberDialog.setText(phoneNumbers[position])
        }
        val btnSave_Dialog: LinearLayout = dialog.findViewById(R.id.btnSave_Dialog)
        btnSave_Dialog.setOnClickListener {
            val phoneNumberDialog: EditText = dialog.findViewById(R.id.phoneNumber_Dialog)
            // Saving continues only when both checks return true; otherwise the dialog stays open
            // with its text.
            if (!operations.isEditTextValid(phoneNumberDialog)) return@setOnClickListener
            if (!operations.isAlreadyExists(phoneNumberDialog, phoneNumbers)) return@setOnClickListener
            val phoneNumber = operations.getEditTextString(phoneNumberDialog)
            if (isNew){
                phoneNumbers.add(phoneNumber)
                notifyDataSetChanged()

                dialog.dismiss()
            }else{
                val builder = AlertDialog.Builder(
                    activity
                )

                builder.setTitle(activity.getString(R.string.update_number))
                builder.setMessage(activity.getString(R.string.are_you_sure_you_want_to_update_this_number))

                // Only a yes answer writes the list and closes both dialogs; a no answer closes
                // the confirmation and leaves the edit dialog open.
                builder.setPositiveButton(activity.getString(R.string.yes)) { dialog2, _ ->
                    phoneNumbers[position] = phoneNumber
                    notifyDataSetChanged()

                    dialog2.dismiss()
                    dialog.dismiss()
                }

                builder.setNegativeButton(activity.getString(R.string.no), null)
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setCancelable(false)
                builder.show()
            }
        }
        dialog.show()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == phoneNumbers.size)
            AdapterItemType.Add.id
        else
            AdapterItemType.Cell.id
    }

    override fun getItemCount(): Int {
        // One row more than the list. For example, 3 numbers give 4 rows, and position 3 is the
        // add row.
        return phoneNumbers.size + 1
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Either end landing on the add row refuses the move.
        return if (fromPosition >= phoneNumbers.size || toPosition >= phoneNumbers.size) {
            false // can't move to this position
        } else {
            // Adjacent swaps shift the entries between the two ends by one place. For example,
            // moving 0 to 2 in [a, b, c] swaps (0,1) and then (1,2), which gives [b, c, a].
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(phoneNumbers, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(phoneNumbers, i, i - 1)
                }
            }
            notifyItemMoved(fromPosition, toPosition)
            true
        }
    }

    override fun onItemDismiss(position: Int) {
        // A swipe on the add row removes nothing.
        if (position < phoneNumbers.size) {
            phoneNumbers.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    inner class PhoneNumbersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val phoneNumber: TextView = itemView.findViewById(R.id.phoneNumber)
        val primary: ImageView = itemView.findViewById(R.id.primary)
        val edit: ImageView = itemView.findViewById(R.id.edit)
        val delete: ImageView = itemView.findViewById(R.id.delete)

        init {
            itemView.setOnClickListener {
                // Only the add row reacts to a tap on the whole row; number rows act through their
                // icons.
                if (adapterPosition == phoneNumbers.size) {
                    phoneNumberDialog(true, 0)
                }
            }
        }
    }

}
