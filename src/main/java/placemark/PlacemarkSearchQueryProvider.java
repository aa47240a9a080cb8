/*
 * Adapts a PlaceSearchAdapter to FilterQueryProvider: each filter text goes straight to the
 * adapter's filterCursor, and that cursor is returned unchanged.
 */
package placemark;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import app.dravaza.map.PlaceSearchAdapter;

public final class PlacemarkSearchQueryProvider implements FilterQueryProvider {
    public final PlaceSearchAdapter searchHandler;

    public PlacemarkSearchQueryProvider(PlaceSearchAdapter searchHandler) {
        this.searchHandler = searchHandler;
    }

    @Override
    public final Cursor runQuery(CharSequence charSequence) {
        return searchHandler.filterCursor(charSequence);
    }
}
