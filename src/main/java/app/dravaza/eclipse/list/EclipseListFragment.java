/*
 * Lists lunar eclipses from now to YEARS years ahead. When the view is created, a background job
 * opens the eclipse database, reads the cached range and, if the cache runs out too early,
 * computes the whole range with compute and stores it before reading again. The rows are then
 * posted to the list's thread, which fills the adapter and the parallel eclipses list the click
 * handler indexes. compute walks full moons and asks the engine for an eclipse at each; toRow
 * turns engine results into the cached row type, which the detail fragment shares.
 */
package app.dravaza.eclipse.list;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.dravaza.BackgroundRunner;
import app.dravaza.eclipse.EclipseActivity;
import app.dravaza.eclipse.EclipseDao;
import app.dravaza.eclipse.EclipseDatabase;
import com.alrovik.moon.pro.android.R;
import kotlin.Unit;
import name.raltelio.common.astro.LunarEclipse;
import name.raltelio.common.spacetime.AstroCalc;
import name.raltelio.common.spacetime.MoonPhase;

/**
 * The lunar eclipses of the coming years, computed by the astronomy engine and cached in
 * EclipseDatabase. A tap opens the eclipse's detail.
 */
public class EclipseListFragment extends Fragment {

    /** Years of eclipses listed from now. */
    public static final int YEARS = 5;

    /**
     * Parallel to the adapter rows, so a click position indexes it directly; only changed inside
     * the posted block.
     */
    private final List<LunarEclipse> eclipses = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eclipse_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ListView list = view.findViewById(R.id.eclipse_list);
        list.setOnItemClickListener((parent, row, position, id) -> {
            // Taps do nothing unless the host is EclipseActivity.
            if (getActivity() instanceof EclipseActivity) {
                ((EclipseActivity) getActivity()).showEclipseAt(eclipses.get(position).peakTime);
            }
        });
        // The application context keeps the background job from holding the activity; the adapter
        // uses it too.
        final Context context = requireContext().getApplicationContext();
        final long from = System.currentTimeMillis();
        // YEARS is widened to long by the multiplication, so the sum cannot overflow int.
        final long to = from + YEARS * DateUtils.YEAR_IN_MILLIS;
        BackgroundRunner.runInBackground(() -> {
            EclipseDao dao = EclipseDatabase.Companion.getDatabase(context, false).getEclipseDao();
            List<LunarEclipse> cached = dao.findBetween(from, to);
            // fill the cache when it ends more than a year before the end of the range
            if (cached.isEmpty() || cached.get(cached.size() - 1).peakTime < to - DateUtils.YEAR_IN_MILLIS) {
                dao.insertAll(compute(from, to));
                // Read again so the list comes from the database, ordered by peak time.
                cached = dao.findBetween(from, to);
            }
            final List<LunarEclipse> rows = cached;
            // post runs the block on the list view's thread, which is the UI thread.
            list.post(() -> {
                // The fragment may have been detached while computing; describe calls getString,
                // which throws once it is detached.
                if (!isAdded()) return;
                eclipses.clear();
                eclipses.addAll(rows);
                List<String> texts = new ArrayList<>();
                for (LunarEclipse eclipse : rows) texts.add(describe(eclipse));
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, texts));
            });
            // runInBackground takes a Kotlin function returning Unit, so the Java lambda must
            // return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    private String describe(LunarEclipse eclipse) {
        return DateUtils.formatDateTime(getContext(), eclipse.peakTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME)
                + "  " + getString(typeName(eclipse));
    }

    /**
     * Picks the deepest stage with a non-zero half: with total 0 and partial 3600000 the eclipse
     * is partial; with both 0 it is penumbral.
     */
    public static int typeName(LunarEclipse eclipse) {
        if (eclipse.totalitySemiduration > 0) return R.string.total_lunar_eclipse;
        if (eclipse.partialitySemiduration > 0) return R.string.partial_lunar_eclipse;
        return R.string.penumbral_eclipse;
    }

    /** The engine's eclipses, one per full moon that has one, with their peak in [from, to). */
    public static List<LunarEclipse> compute(long from, long to) {
        // Phase 0.5 is the full moon searched for here.
        List<LunarEclipse> rows = new ArrayList<>();
        long fullMoon = MoonPhase.phaseTime(0.5f, from);
        // phaseTime may return a full moon just before from; one synodic month on, asked again,
        // gives the next one.
        if (fullMoon < from) fullMoon = MoonPhase.phaseTime(0.5f, fullMoon + MoonPhase.SYNODIC_MONTH);
        // Each step asks phaseTime again rather than adding the mean month repeatedly, so the
        // error never builds up over the years.
        while (fullMoon < to) {
            AstroCalc.LunarEclipse eclipse = AstroCalc.LunarEclipse.find(fullMoon, true);
            // find may give null, meaning no eclipse, or an eclipse peaking outside the range;
            // only peaks in [from, to) are kept, matching findBetween.
            if (eclipse != null && eclipse.maxTime >= from && eclipse.maxTime < to) rows.add(toRow(eclipse));
            fullMoon = MoonPhase.phaseTime(0.5f, fullMoon + MoonPhase.SYNODIC_MONTH);
        }
        return rows;
    }

    /**
     * The engine's penumbraRadius, partialRadius and totalRadius fill the three semiduration
     * fields that typeName and the detail's stage times read; x and y are widened and boxed to
     * Double.
     */
    public static LunarEclipse toRow(AstroCalc.LunarEclipse eclipse) {
        LunarEclipse row = new LunarEclipse();
        row.peakTime = eclipse.maxTime;
        row.penumbralMag = eclipse.penumbralMagnitude;
        row.umbralMag = eclipse.umbralMagnitude;
        row.penumbralSemiduration = eclipse.penumbraRadius;
        row.partialitySemiduration = eclipse.partialRadius;
        row.totalitySemiduration = eclipse.totalRadius;
        row.moonRadius = eclipse.radiusMargin;
        row.umbraRadius = eclipse.getUmbraHalfWidth();
        row.penumbraRadius = eclipse.getPenumbraHalfWidth();
        row.id = eclipse.id();
        row.x = (double) eclipse.x;
        row.y = (double) eclipse.y;
        return row;
    }
}
