/*
 * Shows one lunar eclipse, chosen by a peak time held in the fragment's arguments. When the view
 * is created, reload asks the engine for the eclipse at that time and turns it into the same row
 * form the list caches; showDetail then fills the title, date, magnitudes, stage times and chart.
 * If no eclipse is found, showDetail replaces this fragment with the list in fragment_container.
 * setPeakTime only stores the time, so a caller must follow it with reload and showDetail to
 * refresh the screen.
 */
package app.dravaza.eclipse.detail

import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dravaza.eclipse.list.EclipseListFragment
import com.alrovik.moon.pro.android.R
import name.raltelio.common.Utility
import name.raltelio.common.astro.LunarEclipse
import name.raltelio.common.spacetime.AstroCalc
import name.raltelio.common.spacetime.MoonPhase
import name.raltelio.common.spacetime.PhaseEvent
import java.util.Date

/**
 * One lunar eclipse: its kind, date, magnitudes, the times of its stages and the chart of the
 * Moon's path for the user's place. Without an eclipse at the peak time it gives way to the list.
 */
class EclipseDetailFragment : Fragment() {

    /**
     * Milliseconds, as DateUtils and Date read them below.
     */
    private var peakTime = 0L
    /**
     * Null both before reload and after a reload that found no eclipse.
     */
    private var eclipse: LunarEclipse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws unless the fragment was built with arguments, as newInstance
        // does.
        peakTime = requireArguments().getLong(ARG_PEAK_TIME)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.eclipse_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        reload()
        showDetail()
    }

    /**
     * True only once a view exists and an eclipse was found, so a host can refresh this fragment
     * in place rather than replace it.
     */
    fun isDetailShown() = eclipse != null && view != null

    fun setPeakTime(time: Long) {
        peakTime = time
        // Also written into the arguments so that a fragment recreated after a configuration
        // change loads the new time, not the first one.
        requireArguments().putLong(ARG_PEAK_TIME, time)
    }

    /** Looks up the eclipse of the full moon nearest the peak time in the engine. */
    fun reload() {
        // toRow converts the engine result into the cached row type, so the detail reads the same
        // fields as the list.
        eclipse = AstroCalc.LunarEclipse.find(peakTime, true)?.let { EclipseListFragment.toRow(it) }
    }

    fun showDetail() {
        // Without a view there is nothing to fill; onViewCreated calls this again once the view
        // exists.
        val root = view ?: return
        val e = eclipse
        if (e == null) {
            // Relies on the host layout having R.id.fragment_container; the list takes this
            // fragment's place there.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, EclipseListFragment())
                .commit()
            return
        }
        root.findViewById<TextView>(R.id.eclipse_title)!!.text = getString(EclipseListFragment.typeName(e))
        root.findViewById<TextView>(R.id.eclipse_date)!!.text = DateUtils.formatDateTime(
            context, e.peakTime, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        )
        root.findViewById<TextView>(R.id.eclipse_magnitudes)!!.text =
            getString(R.string.eclipse_magnitudes, e.penumbralMag, e.umbralMag)

        // stages in time order: each contact before the maximum, then the same after it
        val halves = listOf(
            R.string.penumbral to e.penumbralSemiduration,
            R.string.partial to e.partialitySemiduration,
            R.string.total to e.totalitySemiduration
        ).filter { it.second > 0 }
        val stages = StringBuilder()
        // Worked example: penumbral half 9000000 ms, partial half 3600000 ms, total 0. Total is
        // filtered out, giving penumbral begins at peak minus 9000000, partial begins at peak
        // minus 3600000, maximum, partial ends, penumbral ends. The order holds because each later
        // stage's half is shorter than the one before it.
        for ((name, half) in halves) {
            stages.append(stageLine(getString(R.string.eclipse_stage_begins, getString(name)), e.peakTime - half))
        }
        stages.append(stageLine(getString(R.string.maximum_eclipse), e.peakTime))
        // Reversed so the inner stages end first, mirroring the beginnings.
        for ((name, half) in halves.reversed()) {
            stages.append(stageLine(getString(R.string.eclipse_stage_ends, getString(name)), e.peakTime + half))
        }
        // trimEnd drops the newline that stageLine adds after the last line.
        root.findViewById<TextView>(R.id.eclipse_stages)!!.text = stages.trimEnd()

        // The event's time is set to the exact peak before the chart view receives it.
        val phase = PhaseEvent(requireContext(), MoonPhase(e.peakTime), 1)
        phase.time = e.peakTime
        root.findViewById<VisualizationView>(R.id.visualization)!!.setPhase(phase)
    }

    /**
     * Each line ends in a newline; the time is rounded by roundToInterval with 60, then formatted
     * in the device's 12 or 24 hour style.
     */
    private fun stageLine(label: String, time: Long) =
        getString(R.string.eclipse_stage_line, label,
            DateFormat.getTimeFormat(context).format(Date(Utility.roundToInterval(time, 60L)))) + "\n"

    companion object {
        private const val ARG_PEAK_TIME = "peak_time"

        @JvmStatic
        fun newInstance(peakTime: Long) = EclipseDetailFragment().apply {
            arguments = Bundle().apply { putLong(ARG_PEAK_TIME, peakTime) }
        }
    }
}
