package app.dravaza.notif

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.ListFragment
import com.alrovik.moon.pro.android.R
import databinding.NotifListBinding
import dev.raltelio.TaggedLogger

/**
 * NotifMgmtActivity's content: the phase and eclipse rows, the event notifications and the add
 * button; the rows and the button call the activity's onClick.
 */
class NotifListFragment : ListFragment() {

    /** The fragment's views; null while it has none. */
    var binding: NotifListBinding? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val views = NotifListBinding.inflate(inflater, container, false)
        binding = views
        return views.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.phaseRow?.label?.setText(R.string.phase_notif_title)
        binding?.eclipseRow?.label?.setText(R.string.pref_notify_eclipse_title)
        listAdapter = EventNotifAdapter(requireActivity() as NotifMgmtActivity)
    }

    override fun onDestroyView() {
        // the adapter's cursor goes with the list
        (listAdapter as? EventNotifAdapter)?.changeCursor(null)
        super.onDestroyView()
        binding = null
    }

    companion object : TaggedLogger()
}
