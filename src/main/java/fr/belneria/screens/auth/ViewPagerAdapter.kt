/*
 * Feeds three fixed welcome texts to a pager. Each page inflates item_welcome_page without
 * attaching it, then sets its text to the string resource at its position. The item count follows
 * the pages array, so adding a resource id there adds a page.
 */
package fr.belneria.screens.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import fr.belneria.R

/** The welcome pages of the welcome screen's pager. */
class ViewPagerAdapter(private val activity: AppCompatActivity) :
    RecyclerView.Adapter<ViewPagerAdapter.PageHolder>() {

    private val pages = intArrayOf(R.string.welcome_page_1, R.string.welcome_page_2, R.string.welcome_page_3)

    class PageHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageHolder(LayoutInflater.from(activity).inflate(R.layout.item_welcome_page, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.txtWelcome).setText(pages[position])
    }

    override fun getItemCount() = pages.size
}
