/*
 * A base for dialog fragments that build their view through a view-binding inflater. onCreateView
 * inflates the view and keeps the binding. onViewCreated passes the binding and the fragment's
 * dialog to the subclass, then ties the subclass's jobs to the view's STARTED state. onDestroyView
 * drops the binding.
 */
package com.galdano.nextv.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class BindingDialogFragment<T : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> T
) : DialogFragment() {

    // Null once the view is gone.
    var binding: T? = null
        private set

    /**
     * Converts density-independent units to pixels, rounded: 8.dp at a density of 1.5 gives 12. It
     * needs the fragment to be attached, because it reads resources.
     */
    protected val Int.dp: Int get() = (this * resources.displayMetrics.density).roundToInt()

    abstract fun onBindingViewCreated(binding: T, dialog: ComponentDialog)

    // Launched again each time the view starts, and cancelled when it stops.
    abstract fun launchRestartableJobs(scope: CoroutineScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException when the fragment's dialog is not a ComponentDialog.
        onBindingViewCreated(binding!!, requireDialog() as ComponentDialog)
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle suspends until the view is destroyed. It cancels the block on each
            // stop and runs it again on each start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { launchRestartableJobs(this) }
        }
    }

    override fun onDestroyView() {
        // Reading binding!! after this point throws.
        binding = null
        super.onDestroyView()
    }
}
