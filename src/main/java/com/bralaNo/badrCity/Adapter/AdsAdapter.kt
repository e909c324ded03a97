/*
 * Shows Firestore ADS documents as dashboard rows through FirebaseUI's FirestoreRecyclerAdapter,
 * which supplies each model and keeps the snapshot list live while it listens. onCreateViewHolder
 * inflates a row, the view holder finds its views once and wires four buttons, and
 * onBindViewHolder fills in the logo, names, image and a play or stop icon. Status, edit and
 * push-notification taps send the row's DocumentSnapshot and position to the listener. Delete
 * instead opens a confirmation dialog that removes the document.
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
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.R
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.DocumentSnapshot
import de.hdodenhof.circleimageview.CircleImageView

/**
 * context is used for image loading and to build the delete dialog, so it should be one that can
 * show a dialog, such as an Activity.
 */
class AdsAdapter(private val context: Context,options: FirestoreRecyclerOptions<ADS>) : FirestoreRecyclerAdapter<ADS, AdsAdapter.AdsViewHolder>(options) {

    private val app = App.instance
    private val operations= Operations.instance

    /**
     * Stays null until setOnItemClickListener is called, and every button handler does nothing
     * while it is null.
     */
    private var listener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: AdsViewHolder, position: Int, ads: ADS) {

        operations.setImageStringUrlInCircleImageView(ads.companyLogo,holder.companyLogo,context)

        // Both branches write the text, so a recycled row never keeps the previous ad's values,
        // and an empty string shows as blank.
        if (ads.companyName.isNotEmpty()) holder.companyName.text=ads.companyName
        else holder.companyName.text=""

        if (ads.title.isNotEmpty()) holder.title.text=ads.title
        else holder.title.text=""

        operations.setImageStringUrlInImageView(ads.image,holder.mainImage,context)

        // A running ad shows the stop icon and any other ad the play icon; both cases are set
        // because rows are reused.
        if (ads.running) holder.statusBtn.setImageResource(R.drawable.ic_stop)
        else holder.statusBtn.setImageResource(R.drawable.ic_play)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdsAdapter.AdsViewHolder {

        val view=LayoutInflater.from(parent.context).inflate(R.layout.ads_dashboard_row,parent,false)
        return AdsViewHolder(view)
    }

    inner class AdsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val companyLogo=itemView.findViewById<CircleImageView>(R.id.companyLogo_adsLayout)
        val companyName=itemView.findViewById<TextView>(R.id.companyName_adsLayout)
        val title=itemView.findViewById<TextView>(R.id.title_adsLayout)
        val mainImage=itemView.findViewById<ImageView>(R.id.image_adsLayout)
        val statusBtn=itemView.findViewById<ImageView>(R.id.statusBtn)
        val editBtn=itemView.findViewById<ImageView>(R.id.editBtn)
        val deleteBtn=itemView.findViewById<ImageView>(R.id.deleteBtn)
        val pushNotificationBtn=itemView.findViewById<ImageView>(R.id.pushNotificationBtn)


        init {

            statusBtn.setOnClickListener {

                // adapterPosition is NO_POSITION while a row is being removed or laid out, so such
                // taps are dropped instead of looking up a snapshot that is not there.
                val position=adapterPosition

                if (position!=RecyclerView.NO_POSITION && listener!=null){

                    listener!!.onChangeStatusClick(snapshots.getSnapshot(adapterPosition),position)

                }

            }

            pushNotificationBtn.setOnClickListener {

                val position=adapterPosition

                if (position!=RecyclerView.NO_POSITION && listener!=null){

                    listener!!.onPushNotificationClick(snapshots.getSnapshot(adapterPosition),position)

                }

            }

            editBtn.setOnClickListener {

                val position=adapterPosition

                if (position!=RecyclerView.NO_POSITION && listener!=null){

                    listener!!.onEditClick(snapshots.getSnapshot(adapterPosition),position)

                }

            }


            deleteBtn.setOnClickListener {

                val position=adapterPosition

                if (position != RecyclerView.NO_POSITION && listener!=null){

                    // Delete needs a listener to be set, as the other buttons do, but it never
                    // calls it and goes straight to the dialog.
                    deleteAds(snapshots.getSnapshot(adapterPosition))

                }


            }



        }
    }

    /**
     * These three overrides only pass through to FirestoreRecyclerAdapter, whose count comes from
     * the live snapshot list.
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

        fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int)
        fun onChangeStatusClick(documentSnapshot: DocumentSnapshot?, position: Int)

        fun onPushNotificationClick(documentSnapshot: DocumentSnapshot?, position: Int)

    }

    /**
     * FirebaseUI calls this after each batch of snapshot changes. It is empty, so nothing reacts
     * to an empty or refreshed list here.
     */
    override fun onDataChanged() {

    }

    /**
     * The dialog cannot be cancelled, so only yes or no closes it. Yes deletes the whole Firestore
     * document behind the snapshot, and while the adapter is listening, the row leaves when that
     * removal arrives. No has a null listener, so it only closes the dialog.
     */
    internal fun deleteAds(documentSnapshot: DocumentSnapshot){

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
