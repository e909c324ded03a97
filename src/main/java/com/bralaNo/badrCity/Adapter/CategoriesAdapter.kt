/*
 * Lists Firestore Category documents through FirebaseUI's FirestoreRecyclerAdapter, showing a
 * title and image for each one. For admin accounts it also shows edit and delete buttons and the
 * category's prior value. Taps on the row or on edit pass the row's DocumentSnapshot and position
 * to the listener set through setOnItemClickListener. Delete opens a confirmation dialog that
 * removes the document. App.accountType is read on each bind, so a change only shows up in rows
 * bound after it.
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
import com.bralaNo.badrCity.Model.Category
import com.bralaNo.badrCity.R
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.DocumentSnapshot

class CategoriesAdapter(private val context: Context,options: FirestoreRecyclerOptions<Category>) : FirestoreRecyclerAdapter<Category, CategoriesAdapter.CategoriesViewHolder>(options) {

    private val app = App.instance
    private val operations=Operations.instance

    private var listener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: CategoriesViewHolder, position: Int, category: Category) {


        // Only the Admin branch changes these views; for other account types they keep the
        // visibility and text they already have.
        if (App.accountType == AccountType.Admin){

            holder.deleteBtn.visibility= View.VISIBLE
            holder.editBtn.visibility= View.VISIBLE
            // prior is written as plain text, so a value of 3 shows as "3".
            holder.priorTv.text=category.prior.toString()
            holder.priorTv.visibility=View.VISIBLE

        }

        holder.titleTv.text=category.title

        operations.setImageStringUrlInImageView(category.image,holder.imageIv,context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesAdapter.CategoriesViewHolder {


        val view=LayoutInflater.from(parent.context).inflate(R.layout.cat_row,parent,false)

        return CategoriesViewHolder(view)

    }

    inner class CategoriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        val imageIv=itemView.findViewById<ImageView>(R.id.imageIv)
        val deleteBtn=itemView.findViewById<ImageView>(R.id.deleteBtn)
        val editBtn=itemView.findViewById<ImageView>(R.id.editBtn)
        val titleTv=itemView.findViewById<TextView>(R.id.titleTv)
        val priorTv=itemView.findViewById<TextView>(R.id.priorTv)


        init {

            itemView.setOnClickListener {

                val position=adapterPosition

                // A tap on a row that is being removed gets NO_POSITION and is ignored. A tap with
                // no listener set is dropped too.
                if (position!=RecyclerView.NO_POSITION && listener!=null){

                    listener!!.onItemClick(snapshots.getSnapshot(adapterPosition),position)

                }

            }

            deleteBtn.setOnClickListener {

                val position=adapterPosition

                if (position != RecyclerView.NO_POSITION && listener!=null){

                    // Delete also needs a listener to be set, even though it calls deleteCat
                    // directly and never uses the listener.
                    deleteCat(snapshots.getSnapshot(adapterPosition))

                }


            }


            editBtn.setOnClickListener {

                val position=adapterPosition

                if (position!=RecyclerView.NO_POSITION && listener!=null){

                    listener!!.onEditClick(snapshots.getSnapshot(adapterPosition),position)

                }

            }





        }
    }

    /**
     * Pass-through overrides: the count, ids and view types all come from
     * FirestoreRecyclerAdapter's live snapshots.
     */
    override fun getItemCount(): Int {
        return super.getItemCount()
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    fun setOnItemClickListener(listener: OnItemClickListener){

        this.listener=listener
    }

    interface OnItemClickListener{

        fun onItemClick(documentSnapshot: DocumentSnapshot?,position: Int)
        fun onEditClick(documentSnapshot: DocumentSnapshot?,position: Int)
    }

    /**
     * Left empty, so snapshot batches from FirebaseUI cause no extra work beyond its own row
     * notifications.
     */
    override fun onDataChanged() {

    }

    /**
     * Builds a yes/no dialog that cannot be cancelled. Only yes deletes the category document
     * through its reference, and then it closes the dialog. No passes a null listener, so pressing
     * it only closes the dialog.
     */
    internal fun deleteCat(documentSnapshot: DocumentSnapshot){

        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(dialog.context.getString(R.string.delete))
        dialog.setMessage(dialog.context.getString(R.string.delete_confirmation))

        dialog.setPositiveButton(dialog.context.getString(R.string.yes)) { dialog, _ ->

            documentSnapshot.reference.delete()

            dialog.dismiss()

        }


        dialog.setNegativeButton(dialog.context.getString(R.string.no),null)

        dialog.setIcon(android.R.drawable.ic_dialog_alert)
        dialog.setCancelable(false)
        dialog.show()

    }
}
