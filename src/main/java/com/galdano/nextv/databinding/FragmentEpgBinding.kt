/*
 * Keeps the guide layout's root view together with its grid and toolbar, so callers reach them
 * without repeated lookups.
 */
package com.galdano.nextv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.leanback.widget.VerticalGridView
import androidx.viewbinding.ViewBinding
import com.galdano.nextv.R

// Written by hand in the form that view binding generates for layout/fragment_epg.xml.
class FragmentEpgBinding(private val rootView: View, val grid: VerticalGridView, val toolbar: Toolbar) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentEpgBinding {
            // Inflating with attach false returns the root itself rather than the parent. The root
            // is added afterwards on request, and a null parent leaves it detached.
            val root = inflater.inflate(R.layout.fragment_epg, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentEpgBinding(root, root.findViewById(R.id.grid), root.findViewById(R.id.toolbar))
        }
    }
}
