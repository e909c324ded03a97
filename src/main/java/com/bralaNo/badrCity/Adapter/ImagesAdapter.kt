/*
 * Shows a list of image URL strings as image cells, followed by one extra "add" cell at the end.
 * The adapter reads and changes the menuImages list it was given directly. Deleting through a
 * confirm dialog, reordering through onItemMove and swipe removal through onItemDismiss all edit
 * that list and then notify the RecyclerView. Tapping the trailing add cell opens a system image
 * chooser under the MENU_IMAGE request code. The chosen image comes back through the activity's
 * result callback, not through this adapter.
 */
package com.bralaNo.badrCity.Adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AdapterItemType
import com.bralaNo.badrCity.Model.ItemTouchHelperAdapter
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.RequestCode
import java.util.Collections

class ImagesAdapter(internal val menuImages: MutableList<String>, internal val activity: Activity): RecyclerView.Adapter<ImagesAdapter.MenuImageViewHolder>(), ItemTouchHelperAdapter {
    private val operations = Operations.instance
    /**
     * Stored so the picked image's result can be matched to this request in the activity's result
     * handling.
     */
    private val MENU_IMAGE_REQUEST_CODE = RequestCode.MENU_IMAGE.id

    inner class MenuImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val menuImage: ImageView = itemView.findViewById(R.id.menuImage)
        val deleteMenuImage: ImageView = itemView.findViewById(R.id.deleteMenuImage)

        init {
            // Only the add cell, whose position equals menuImages.size, responds to row taps;
            // image cells use their delete icon instead.
            itemView.setOnClickListener { if (adapterPosition == menuImages.size) selectImageFromDevice() }
        }
    }

    override fun onBindViewHolder(holder: MenuImageViewHolder, position: Int) {
        // The add cell needs no binding, so it keeps its inflated layout as it is.
        if (position < menuImages.size) {
            operations.setImageStringUrlInImageView(menuImages[position], holder.menuImage, activity)
            holder.deleteMenuImage.setOnClickListener { _ ->
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setTitle(activity.getString(R.string.delete_image))
                builder.setMessage(activity.getString(R.string.are_you_sure_you_want_to_delete_this_image))
                builder.setPositiveButton(activity.getString(R.string.yes)) { _, _ ->
                    // Items may have moved or been removed since binding, so use the current position
                    val currentPosition = holder.adapterPosition
                    // Skips the removal when the holder was recycled or detached before the dialog
                    // was confirmed and its position is no longer a valid index.
                    if (currentPosition in menuImages.indices) {
                        menuImages.removeAt(currentPosition)
                        // Redraws every row, so the add cell also moves up by one.
                        notifyDataSetChanged()
                    }
                }
                builder.setNegativeButton(activity.getString(R.string.no), null)
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setCancelable(false)
                builder.show()
            }
        }
    }


    internal fun selectImageFromDevice() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Uses the activity's result mechanism, so the adapter never receives the chosen image
        // itself.
        activity.startActivityForResult(
            Intent.createChooser(
                intent,
                activity.getString(R.string.select_image_chooser)
            ), MENU_IMAGE_REQUEST_CODE
        )
    }



    override fun getItemViewType(position: Int): Int {
        // With 3 images, positions 0 to 2 are Cell and position 3 is Add.
        return (if (position == menuImages.size) AdapterItemType.Add else AdapterItemType.Cell).id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuImageViewHolder {
        if (viewType == AdapterItemType.Add.id)
            return MenuImageViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.large_add_row,
                    parent,
                    false
                )
            )
        else
            return MenuImageViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.menu_image_cell_row,
                    parent,
                    false
                )
            )
    }

    override fun getItemCount(): Int {
        // The extra one is the trailing add cell.
        return menuImages.size + 1
    }


    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        var moved = false

        // A move to or from the add cell is refused and returns false, which keeps that cell last.
        if (fromPosition < menuImages.size && toPosition < menuImages.size) {
            // Moving 0 to 2 swaps (0,1) and then (1,2), so the first image ends at index 2 and the
            // other two shift up.
            if (fromPosition < toPosition) {
                // When moving down
                for (i in fromPosition until toPosition) {
                    Collections.swap(menuImages, i, i + 1)
                }
            } else if (fromPosition >= toPosition + 1) {
                // When moving up
                var i = fromPosition
                // Moving 3 to 1 swaps (3,2) and then (2,1), and stops once i reaches toPosition +
                // 1.
                while (true) {
                    Collections.swap(menuImages, i, i - 1)

                    if (i == toPosition + 1) {
                        break
                    }
                    i--
                }
            }
            // When from and to are equal no swap happens, but the move is still reported and true
            // is returned.
            notifyItemMoved(fromPosition, toPosition)
            moved = true
        }

        return moved
    }

    override fun onItemDismiss(position: Int) {
        // Swipes on the add cell are ignored.
        if (position < menuImages.size) {
            menuImages.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
