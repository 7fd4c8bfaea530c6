/*
 * Declares the two conversions each table mapper supplies: cursor row to object, and object to
 * ContentValues.
 */
package com.quavivio.app.family.db.util;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DatabaseBuilder<T> {
    public abstract T build(Cursor cursor);

    public abstract ContentValues deconstruct(T t);
}
