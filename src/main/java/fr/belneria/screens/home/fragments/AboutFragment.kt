/*
 * Shows the about screen inside MainActivity. Once its layout is inflated, it sets the host
 * activity's shared header to the about title, hides or shows the other header controls, and fills
 * in the version label. The context passed on attach is routed through LocaleHelper first.
 */
package fr.belneria.screens.home.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.belneria.R
import fr.belneria.screens.home.MainActivity
import fr.belneria.utils.LocaleHelper

class AboutFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    /**
     * Every header lookup casts activity to MainActivity and searches the activity's layout, not
     * this fragment's view, so another host activity would throw. INVISIBLE keeps a view's space
     * in the header, while GONE removes it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).text =
            resources.getString(
                R.string.a_propos
            )

        (activity as MainActivity).findViewById<LinearLayout>(R.id.rlTitle).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.dropdown).visibility =
            View.INVISIBLE
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.imgLogo).visibility =
            View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon).visibility =
            View.INVISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.btnReadCard).visibility =
            View.GONE
        (activity as MainActivity).findViewById<FloatingActionButton>(R.id.floatingActionButtonSettings).visibility =
            View.INVISIBLE
        // requireView is valid here because onCreateView has already returned a non-null view.
        requireView().findViewById<TextView>(R.id.txtVersionName).text =
            "3.0.4"

        setUpNavigation()
    }


    private fun setUpNavigation() {

    }

    override fun onAttach(context: Context) {
        // The superclass receives whatever context LocaleHelper.onAttach returns in place of the
        // raw one.
        super.onAttach(LocaleHelper.onAttach(context))
    }

}
