/*
 * Shows a dialog with details of a map placemark near a tapped location. showNearbyDetails queries
 * the static database off the main thread and takes the first placemark that passes the category
 * filter and lies within a distance limit. It then shows a PlaceDetailsDialog holding that
 * placemark under a tag that it also checks, so that a second dialog is not opened. The dialog
 * builds its view in onCreateDialog, fills the distance, coordinates and a styled feature label
 * once the view is attached, and sizes the translation field after layout. onCreateView then
 * starts the translation load and returns the stored binding's root.
 */
package app.dravaza.map

import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.TypedArray
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.alrovik.moon.pro.android.MoonApp
import com.alrovik.moon.pro.android.R
import placemark.MapDialogZoomClickListener
import placemark.MapDialogMoreInfoClickListener
import placemark.PlacemarkViewModelFactory
import databinding.PlaceDetailsBinding
import name.raltelio.common.spacetime.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.NotifChannelHelper
import util.Preferences
import app.widgets.MessageDialogBuilder
import java.util.Locale
import kotlin.math.pow

class PlaceDetailsDialog : DialogFragment() {

    /**
     * Created lazily on first access from the "place" parcelable in the arguments; if that
     * argument is absent, the first access throws IllegalArgumentException.
     */
    private val viewModel: PlaceViewModel by viewModels {
        val app = requireContext().applicationContext as Application
        val param: Placemark = arguments?.getParcelable("place")
            ?: throw IllegalArgumentException("Missing placemark parameter")
        PlacemarkViewModelFactory(app, param)
    }

    /**
     * Set at the end of onCreateDialog and cleared in onDestroyView, so every use goes through
     * safe calls and does nothing while it is null.
     */
    private var binding: PlaceDetailsBinding? = null

    /**
     * Starts loading the translation for the device's language code. Each value the view model
     * emits is then written into the translation view, only while the view lifecycle is active.
     * Returns the root of the binding stored by onCreateDialog, or null if none is stored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        viewModel.loadTranslation(Locale.getDefault().language)
        viewModel.state.observe(viewLifecycleOwner) { result ->
            binding?.translation?.text = result
        }
        return binding?.root
    }

    /**
     * Dropping the reference before the superclass call means a late translation result finds no
     * binding and is ignored.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Builds the dialog and its content view, defers the text filling and width sizing until the
     * view is attached and laid out, and stores the binding for onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()

        val builder = MessageDialogBuilder(context)
            .setTitle(viewModel.placeNameOneLine)
            .setPositiveButton(R.string.close, null)
            .setNegativeButton(R.string.zoom, MapDialogZoomClickListener(this))
            .setNeutralButton(R.string.more_info, MapDialogMoreInfoClickListener(this))
        // This local binding shadows the field until it is stored at the end, and the listeners
        // below capture this local one.
        val binding = PlaceDetailsBinding.inflate(layoutInflater)
        builder.setView(binding.root)

        // The texts are filled in once the view is attached to the window.
        if (binding.root.isAttachedToWindow) {
            // Without a distance, its row is hidden.
            binding.distance.text = viewModel.getSizeText() ?: run {
                binding.distance.visibility = View.GONE
                binding.distanceLabel.visibility = View.GONE
                null
            }
            binding.coordinates.text = viewModel.coordsText

            // The dark-mode check runs in the background; the label is styled on the main thread.
            val text = viewModel.getFeatureTypeLabel()
            // The spannable is built before the coroutine so that both theme branches end up
            // setting the same label object.
            val spannable = SpannableString(text)
            // Adding the lifecycle scope's context makes this coroutine a child of that scope's
            // job, so it is cancelled with the fragment's lifecycle while still running on the IO
            // dispatcher.
            CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO).launch {
                val isDarkTheme: Boolean = NotifChannelHelper.isDarkMode()
                withContext(Dispatchers.Main) {
                    // The dark theme makes the label clickable and leaves it unstyled, while the
                    // light theme colours the whole label with the theme's primary text colour.
                    if (isDarkTheme) {
                        // Links in the label become clickable; a click opens the feature search.
                        binding.featureType.movementMethod = LinkMovementMethod.getInstance()
                        binding.featureType.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                viewModel.openFeatureSearch()
                            }
                        })
                    } else {
                        // Null when the fragment has no context or theme, in which case the colour
                        // falls back to white.
                        val ta: TypedArray? = this@PlaceDetailsDialog.context?.theme?.obtainStyledAttributes(
                            intArrayOf(android.R.attr.textColorPrimary))
                        try {
                            val color = ta?.getColor(0, Color.WHITE) ?: Color.WHITE
                            // Flags 0 with a range from 0 to the length colours every character of
                            // the label.
                            spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, 0)
                        } finally {
                            // Recycled in finally so the attribute array is returned even if
                            // reading the colour throws.
                            ta?.recycle()
                        }
                    }
                    binding.featureType.text = spannable
                }
            }
        } else {
            // Does the same work as the attached branch above, but only when the root first
            // reaches a window.
            binding.root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Removing itself first makes the filling run only once, even if the view is
                    // attached again later.
                    binding.root.removeOnAttachStateChangeListener(this)
                    // Without a distance, its row is hidden.
                    binding.distance.text = viewModel.getSizeText() ?: run {
                        binding.distance.visibility = View.GONE
                        binding.distanceLabel.visibility = View.GONE
                        null
                    }
                    binding.coordinates.text = viewModel.coordsText

                    // The dark-mode check runs in the background; the label is styled on the
                    // main thread.
                    val spannable = SpannableString(viewModel.getFeatureTypeLabel())
                    CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO).launch {
                        val isDarkTheme: Boolean = NotifChannelHelper.isDarkMode()
                        withContext(Dispatchers.Main) {
                            if (isDarkTheme) {
                                // Links in the label become clickable; a click opens the
                                // feature search.
                                binding.featureType.movementMethod = LinkMovementMethod.getInstance()
                                binding.featureType.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        viewModel.openFeatureSearch()
                                    }
                                })
                            } else {
                                val ta: TypedArray? = this@PlaceDetailsDialog.context?.theme?.obtainStyledAttributes(
                                    intArrayOf(android.R.attr.textColorPrimary))
                                try {
                                    val color = ta?.getColor(0, Color.WHITE) ?: Color.WHITE
                                    spannable.setSpan(ForegroundColorSpan(color), 0,
                                        spannable.length, 0)
                                } finally {
                                    ta?.recycle()
                                }
                            }
                            binding.featureType.text = spannable
                        }
                    }
                }
                // Detaching needs no action, because the listener has already removed itself on
                // attach.
                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }

        // The translation field gets the width left beside the side view, once the layout is known.
        if (binding.root.isLaidOut && !binding.root.isLayoutRequested) {
            // Example: with a root 1080 px wide, a side view 300 px wide and a margin of 16 px,
            // the width is 1080 − 300 − 32 = 748 px.
            binding.translation.width = (
                    binding.root.width
                            - binding.sideView.width
                            - (resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin) * 2)
                    )
        } else {
            binding.root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int,
                                            oldRight: Int, oldBottom: Int) {
                    // Removed on the first layout, so later layout changes do not resize the
                    // field.
                    v.removeOnLayoutChangeListener(this)
                    binding.translation.width = (
                            binding.root.width
                                    - binding.sideView.width
                                    - (resources.getDimensionPixelOffset(
                                        R.dimen.activity_horizontal_margin) * 2)
                            )
                }
            })

        }

        this.binding = binding
        return builder.create()
    }

    companion object {
        /**
         * Looks up a placemark near tapLoc and shows at most one details dialog for it. It returns
         * at once at density level 1 or below, when a dialog with the tag already exists, or when
         * either coordinate is NaN.
         */
        fun showNearbyDetails(activity: AppCompatActivity, tapLoc: Location, job: Job) {

            // The lock covers only the checks and the launch, not the database query that runs
            // later in the coroutine.
            synchronized (this) {
                // Don't show anything at the lowest density level.
                val screenDensity: Int = MoonApp.densityLevel(activity.getResources())
                if (screenDensity <= 1) {
                    return
                }

                // If the dialog already exists, don't make a new one.
                val existing = activity.getSupportFragmentManager()
                    .findFragmentByTag("PlaceDetailsDialog")
                if (existing != null) {
                    return
                }

                // No coordinates for the tap.
                if (tapLoc.latitude.isNaN() || tapLoc.longitude.isNaN()) {
                    return
                }

                // Built on the caller's job, so cancelling that job stops the lookup before any
                // dialog is shown.
                val ioScope = CoroutineScope(job + Dispatchers.IO)
                ioScope.launch {
                    val db: StaticDatabase = StaticDatabase.getDatabase(activity)
                    // The preference is a percentage; the default of 100 gives 1.0, and 150 would
                    // add 1.5 to the altitude passed to the query.
                    val density: Float = Preferences(activity).getInt("label_density", 100) / 100f
                    val items: Array<Placemark> =
                        db.placemarkDao.findNearby(
                            tapLoc.latitude,
                            tapLoc.longitude,
                            tapLoc.altitude.toFloat() + density)
                    val filter: PlacemarkFilter =
                        PlacemarkFilter(activity, null)
                    // Placemarks are tried in the order the query returns them, and the break
                    // stops at the first one shown.
                    for (item: Placemark in items) {
                        if (filter.accepts(item.category())) {
                            // The first accepted placemark close enough to the tap is shown.
                            val targetLocation = Geo.createLocation(
                                item.latitude.toDouble(), item.longitude.toDouble(), null)
                            // The dialog is shown when the scaled distance is at most
                            // max(threshold, 2^(9 − whole altitude)). Example: at altitude 7.6 the
                            // bound is at least 2^2 = 4, and a placemark 10,000 m away scales to
                            // 10000 × 0.2725 / 1000 = 2.725, so it passes.
                            if (!(tapLoc.distanceTo(targetLocation) * 0.2725f / 1000.0f
                                        > Math.max(
                                    item.threshold(),
                                    2.0.pow(9 - tapLoc.altitude.toInt()).toFloat()))) {
                                val dialog = PlaceDetailsDialog()
                                dialog.arguments = Bundle()
                                dialog.arguments?.putParcelable("place", item)
                                // The tag matches the lookup above, which is how an open dialog
                                // blocks another. Shown on the main thread once the screen is
                                // started, where the state can take it, and at once, so that the
                                // lookup of a second quick tap finds it.
                                activity.whenStarted {
                                    // Checked again on the main thread, because another dialog may
                                    // have been added while the query ran.
                                    if (activity.getSupportFragmentManager()
                                            .findFragmentByTag("PlaceDetailsDialog") == null)
                                        dialog.showNow(activity.getSupportFragmentManager(),
                                            "PlaceDetailsDialog")
                                }
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The which argument is ignored; the view model is asked to open the place, and then the
     * dialog is dismissed.
     */
    fun onZoomClick(dialog: DialogInterface, which: Int) {
        viewModel.openInMoon()
        dialog.dismiss()
    }

    /**
     * Unlike onZoomClick, this does not call dismiss itself.
     */
    fun onMoreInfoClick(dialog: DialogInterface, which: Int) {
        viewModel.openGoogleSearch()
    }
}
