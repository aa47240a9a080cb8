package app.dravaza.eclipse;

import java.util.List;

import name.raltelio.common.astro.LunarEclipse;

/**
 * Access to the cached eclipses (implemented by hand in EclipseDao_Impl).
 */
public interface EclipseDao {
    /** Stores the eclipses, replacing rows with the same id. */
    void insertAll(List<LunarEclipse> eclipses);

    /** The eclipses whose peak lies in [from, to), earliest first. */
    List<LunarEclipse> findBetween(long from, long to);

    /** Deletes the eclipses whose peak lies before the time. */
    void deleteBefore(long time);
}
