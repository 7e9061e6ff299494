/*
 * Looks up a document's display name through a ContentResolver query and falls back to a name the
 * caller supplies.
 */
package com.meldetor.wavepatch;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

final class DocumentNameResolver {
    private DocumentNameResolver() {
    }

    /**
     * Only the first row's DISPLAY_NAME is read. A null cursor, no rows, a missing column, or a
     * null or blank name all return fallbackName. Try-with-resources accepts a null cursor and
     * simply skips closing it.
     */
    static String resolve(ContentResolver resolver, Uri uri, String fallbackName) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    String displayName = cursor.getString(nameIndex);
                    if (displayName != null && !displayName.isBlank()) {
                        return displayName;
                    }
                }
            }
        }

        return fallbackName;
    }
}
