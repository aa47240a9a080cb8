/*
 * Implements the eclipse DAO on Room in three ways. An insertion adapter binds each LunarEclipse's
 * thirteen fields into one INSERT OR REPLACE statement. findBetween runs a pooled query and maps
 * the cursor back to objects by column name. deleteBefore reuses one shared compiled DELETE. Each
 * method first asserts it is not inside a suspending transaction, and both writes run in their own
 * transaction.
 */
package app.dravaza.eclipse;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.astro.LunarEclipse;

/**
 * Room implementation of EclipseDao, written by hand in the form Room generates.
 */
public final class EclipseDao_Impl implements EclipseDao {
    private final RoomDatabase __db;
    /**
     * Built once; it compiles and reuses the INSERT statement whenever insert is called.
     */
    private final EntityInsertionAdapter<LunarEclipse> __insertionAdapterOfLunarEclipse;
    /**
     * Shared between calls: acquire hands out the compiled statement and release must return it,
     * or later calls compile a new one.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

    public EclipseDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLunarEclipse = new EntityInsertionAdapter<LunarEclipse>(__db) {
            @Override
            public String createQuery() {
                // The column order here must match the bind indices 1 to 13 in bind below; a row
                // that clashes with an existing key is replaced rather than failing the insert.
                return "INSERT OR REPLACE INTO `LunarEclipse` (`peakTime`,`slope`,`penumbralMag`,`umbralMag`,`penumbralSemiduration`,`partialitySemiduration`,`totalitySemiduration`,`moonRadius`,`umbraRadius`,`penumbraRadius`,`id`,`x`,`y`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LunarEclipse value) {
                stmt.bindLong(1, value.peakTime);
                stmt.bindDouble(2, value.slope);
                stmt.bindDouble(3, value.penumbralMag);
                stmt.bindDouble(4, value.umbralMag);
                stmt.bindLong(5, value.penumbralSemiduration);
                stmt.bindLong(6, value.partialitySemiduration);
                stmt.bindLong(7, value.totalitySemiduration);
                stmt.bindDouble(8, value.moonRadius);
                stmt.bindDouble(9, value.umbraRadius);
                stmt.bindDouble(10, value.penumbraRadius);
                stmt.bindLong(11, value.id);
                // x and y are boxed Doubles, so a null is written as SQL NULL; passing it straight
                // to bindDouble would unbox it and throw.
                if (value.x == null) stmt.bindNull(12); else stmt.bindDouble(12, value.x);
                if (value.y == null) stmt.bindNull(13); else stmt.bindDouble(13, value.y);
            }
        };
        this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM LunarEclipse WHERE peakTime < ?";
            }
        };
    }

    @Override
    public void insertAll(List<LunarEclipse> eclipses) {
        __db.assertNotSuspendingTransaction();
        // The whole list goes in one transaction: if any row fails, the exception skips
        // setTransactionSuccessful and endTransaction rolls back every row of the batch.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLunarEclipse.insert(eclipses);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<LunarEclipse> findBetween(long from, long to) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
                "SELECT * FROM LunarEclipse WHERE peakTime >= ? AND peakTime < ? ORDER BY peakTime", 2);
        // from is inclusive and to exclusive: with from 1000 and to 2000, a peak at 1000 is
        // returned and one at 2000 is not.
        _statement.bindLong(1, from);
        _statement.bindLong(2, to);
        __db.assertNotSuspendingTransaction();
        // The false argument asks for the live cursor rather than a copied one, and null means the
        // query cannot be cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indices are looked up by name once, so the column order of SELECT * does not matter;
            // a missing column throws here instead of reading wrong data.
            final int iPeak = CursorUtil.getColumnIndexOrThrow(_cursor, "peakTime");
            final int iSlope = CursorUtil.getColumnIndexOrThrow(_cursor, "slope");
            final int iPenMag = CursorUtil.getColumnIndexOrThrow(_cursor, "penumbralMag");
            final int iUmbMag = CursorUtil.getColumnIndexOrThrow(_cursor, "umbralMag");
            final int iPenSemi = CursorUtil.getColumnIndexOrThrow(_cursor, "penumbralSemiduration");
            final int iParSemi = CursorUtil.getColumnIndexOrThrow(_cursor, "partialitySemiduration");
            final int iTotSemi = CursorUtil.getColumnIndexOrThrow(_cursor, "totalitySemiduration");
            final int iMoonR = CursorUtil.getColumnIndexOrThrow(_cursor, "moonRadius");
            final int iUmbR = CursorUtil.getColumnIndexOrThrow(_cursor, "umbraRadius");
            final int iPenR = CursorUtil.getColumnIndexOrThrow(_cursor, "penumbraRadius");
            final int iId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int iX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
            final int iY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
            // Sized to the row count so the list does not grow while filling.
            final List<LunarEclipse> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final LunarEclipse _item = new LunarEclipse();
                _item.peakTime = _cursor.getLong(iPeak);
                _item.slope = _cursor.getDouble(iSlope);
                _item.penumbralMag = _cursor.getDouble(iPenMag);
                _item.umbralMag = _cursor.getDouble(iUmbMag);
                _item.penumbralSemiduration = _cursor.getLong(iPenSemi);
                _item.partialitySemiduration = _cursor.getLong(iParSemi);
                _item.totalitySemiduration = _cursor.getLong(iTotSemi);
                _item.moonRadius = _cursor.getDouble(iMoonR);
                _item.umbraRadius = _cursor.getDouble(iUmbR);
                _item.penumbraRadius = _cursor.getDouble(iPenR);
                _item.id = _cursor.getInt(iId);
                // Checked with isNull first so a stored NULL comes back as null instead of a
                // number.
                _item.x = _cursor.isNull(iX) ? null : _cursor.getDouble(iX);
                _item.y = _cursor.isNull(iY) ? null : _cursor.getDouble(iY);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even when mapping throws, so the cursor is always closed and the query returned
            // to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteBefore(long time) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
        _stmt.bindLong(1, time);
        try {
            // The delete runs in its own transaction; the outer finally still releases the
            // statement if begin or the delete fails.
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteBefore.release(_stmt);
        }
    }
}
