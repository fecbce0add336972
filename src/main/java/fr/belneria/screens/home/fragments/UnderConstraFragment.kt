/*
 * Shows a placeholder layout, then changes the host activity's header. The title bar shows the
 * text "Document", and the dropdown, logo, icon area and settings button are hidden. When the
 * fragment attaches, it passes a context adjusted by LocaleHelper.
 */
package fr.belneria.screens.home.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.belneria.R
import fr.belneria.screens.home.MainActivity
import fr.belneria.utils.LocaleHelper

class UnderConstraFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Passing false leaves adding the view to the container to the fragment manager.
        return inflater.inflate(R.layout.activity_under_constraction, container, false)
    }

    /**
     * Every lookup casts the host to MainActivity, so the fragment must be hosted there, and it
     * searches the activity's layout. GONE frees the logo's space, while INVISIBLE keeps space for
     * the other hidden views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).findViewById<LinearLayout>(R.id.rlTitle).visibility = View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.dropdown).visibility = View.INVISIBLE
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).text="Document"
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).visibility =View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.imgLogo).visibility = View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon).visibility = View.INVISIBLE
        (activity as MainActivity).findViewById<FloatingActionButton>(R.id.floatingActionButtonSettings).visibility = View.INVISIBLE


    }
    override fun onAttach(context: Context) {
        // The base attach gets the LocaleHelper-wrapped context, not the raw one.
        super.onAttach(LocaleHelper.onAttach(context))

    }
}
