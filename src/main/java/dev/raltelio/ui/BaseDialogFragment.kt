/*
 * A base dialog whose view comes from DialogBinding. Subclasses use binding between onCreateView
 * and onDestroyView and put content into the content area through the child fragment manager. show
 * runs the pending transactions at once, so the dialog is attached when it returns.
 */
package dev.raltelio.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import databinding.DialogBinding

/**
 * Dialog with a title, a content area (R.id.content) for a child fragment and a button bar.
 */
open class BaseDialogFragment : DialogFragment() {

    /** The dialog's views; null before onCreateView and after onDestroyView. */
    var binding: DialogBinding? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val dialogBinding = DialogBinding.inflate(inflater, container, false)
        binding = dialogBinding
        return dialogBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the fragment does not hold views that are gone; after this, setTitle
        // does nothing.
        binding = null
    }

    fun setTitle(@StringRes titleRes: Int) {
        binding?.title?.setText(titleRes)
    }

    /**
     * Shows the dialog at once: the callers put their content into the child fragment manager
     * right after show(), which needs the dialog attached.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Without this the show transaction is only queued, and the child fragment manager is not
        // ready for the caller's content.
        manager.executePendingTransactions()
    }

    companion object {
        /** Lets the activity's pending fragment transactions finish before a dialog is shown. */
        fun prepare(activity: FragmentActivity, reason: String) {
            activity.supportFragmentManager.executePendingTransactions()
        }
    }
}
