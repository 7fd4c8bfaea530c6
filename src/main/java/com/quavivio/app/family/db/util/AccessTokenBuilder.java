/*
 * Maps an AccessToken to and from one row whose columns are named in AccessTokenColumns. build
 * reads the row under the cursor into a new AccessToken, and deconstruct turns one into
 * ContentValues for an insert or update. isShare is stored as 1 or 0, and any stored value above
 * zero reads back as true.
 */
package com.quavivio.app.family.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.app.family.bean.AccessToken;

public class AccessTokenBuilder extends DatabaseBuilder<AccessToken> {
    /**
     * The cursor must already be on a row that holds every column read below. getColumnIndex gives
     * -1 for a name the cursor lacks, and the getter then fails.
     */
    @Override
    public AccessToken build(Cursor c) {
        AccessToken at = new AccessToken();
        at.userID = c.getString(c.getColumnIndex("_userID"));
        at.type = c.getString(c.getColumnIndex("_type"));
        at.isShare = c.getInt(c.getColumnIndex("_isShare")) > 0;
        at.accessToken = c.getString(c.getColumnIndex("_accessToken"));
        at.openId = c.getString(c.getColumnIndex("_openId"));
        at.expiresIn = c.getLong(c.getColumnIndex("_expiresIn"));
        return at;
    }

    @Override
    public ContentValues deconstruct(AccessToken at) {
        ContentValues values = new ContentValues();
        values.put("_userID", at.userID);
        values.put("_type", at.type);
        values.put("_isShare", at.isShare ? 1 : 0);
        values.put("_accessToken", at.accessToken);
        values.put("_openId", at.openId);
        values.put("_expiresIn", at.expiresIn);
        return values;
    }

    public interface AccessTokenColumns extends BaseColumns {
        public static final String _USERID = "_userID";
        public static final String _TYPE = "_type";
        public static final String _IS_SHARE = "_isShare";
        public static final String _ACCESS_TOKEN = "_accessToken";
        public static final String _OPEN_ID = "_openId";
        public static final String _EXPIRES_IN = "_expiresIn";

        /**
         * Holds the six data columns only; the inherited _ID is not in it.
         */
        public static final String[] ALL_COLUMNS = {
                _USERID, _TYPE, _IS_SHARE, _ACCESS_TOKEN, _OPEN_ID, _EXPIRES_IN
        };
    }
}
