/*
 * Keeps call-log rows in memory and answers queries with a MatrixCursor. Unlike the platform call
 * log, query ignores selection and its arguments, and delete and update change nothing and return
 * 0.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's call log (authority call_log): its rows in memory, answered in the
 * order asked; a new row notifies the observers of its URI.
 */
public class CallLogProvider extends ContentProvider {

    static final List<String> COLUMNS = Arrays.asList(CallLog.Calls._ID, CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE);

    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<Object[]> sorted = new ArrayList<>(rows);
        if (sortOrder != null) {
            String[] words = sortOrder.trim().split("\\s+");
            int column = COLUMNS.indexOf(words[0]);
            Comparator<Object[]> order = Comparator.comparing(row -> (Comparable) row[column]);
            sorted.sort(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        String[] names = projection != null ? projection : COLUMNS.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : sorted) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) values[i] = row[COLUMNS.indexOf(names[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        synchronized (this) {
            id = rows.size() + 1;
            rows.add(new Object[] {id, values.getAsString(CallLog.Calls.NUMBER),
                    values.getAsInteger(CallLog.Calls.TYPE), values.getAsLong(CallLog.Calls.DURATION),
                    values.getAsLong(CallLog.Calls.DATE)});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
