/*
 * Maps a User to and from one row whose column names are in UserColumns. build copies the row
 * under the cursor into a new User, and deconstruct puts the same nineteen fields into
 * ContentValues. Booleans are stored as 1 or 0 and any value above zero reads back as true, while
 * new_user stays an int both ways. _OWNER_ID is listed in ALL_COLUMNS, but neither method reads or
 * writes it.
 */
package com.quavivio.app.family.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quavivio.app.family.bean.User;

public class UserBuilder extends DatabaseBuilder<User> {
	/**
	 * Expects the cursor to be on a row that has every column read here. A name absent from the
	 * cursor gives index -1, and the getter then fails.
	 */
	public User build(Cursor c){
		User user = new User();
 
		// Column indexes are looked up by name on every call, so the cursor's column order does
		// not matter.
		user.id=c.getString(c.getColumnIndex(UserColumns._UID));
		user.city=c.getString(c.getColumnIndex(UserColumns._CITY));
		user.follow_me=c.getInt(c.getColumnIndex(UserColumns._FOLLOW_ME))>0?true:false;
		user.createTime=c.getLong(c.getColumnIndex(UserColumns._CREATETIME));
		user.sex=c.getString(c.getColumnIndex(UserColumns._SEX));
		user.uHead=c.getString(c.getColumnIndex(UserColumns._UHEAD));
		user.account=c.getString(c.getColumnIndex(UserColumns._ACCOUNT));
		user.userName=c.getString(c.getColumnIndex(UserColumns._USERNAME));
		// The _FRIND_REMARK column feeds qun_remark, and deconstruct writes it back from the same
		// field.
		user.qun_remark=c.getString(c.getColumnIndex(UserColumns._FRIND_REMARK));
		user.userType=c.getString(c.getColumnIndex(UserColumns._USERTYPE));
		user.sign=c.getString(c.getColumnIndex(UserColumns._SIGN));
		user.email=c.getString(c.getColumnIndex(UserColumns._EMAIL));
		user.address=c.getString(c.getColumnIndex(UserColumns._ADDRESS));
		// Times are read as long and coordinates as double, which matches the types deconstruct
		// puts.
		user.location_time=(c.getLong(c.getColumnIndex(UserColumns._LOCATION_TIME)));
		user.lng=(c.getDouble(c.getColumnIndex(UserColumns._LNG)));
		user.lat=(c.getDouble(c.getColumnIndex(UserColumns._LAT)));
		user.heart_time=(c.getLong(c.getColumnIndex(UserColumns._HEART_TIME)));
		user.online=(c.getInt(c.getColumnIndex(UserColumns._ONLINE))>0?true:false);
		user.new_user=(c.getInt(c.getColumnIndex(UserColumns._NEW_USER)));
		return user;
	}

    /**
     * ContentValues is keyed by column name, so the order of the puts below has no effect on the
     * row written.
     */
    @Override
    public ContentValues deconstruct(User user) {
        ContentValues values = new ContentValues();
        values.put(UserColumns._NEW_USER, user.new_user);
        values.put(UserColumns._UID, user.id);
        values.put(UserColumns._CITY, user.city);
        values.put(UserColumns._FOLLOW_ME, user.follow_me ? 1 : 0);
        values.put(UserColumns._CREATETIME, user.createTime);
        values.put(UserColumns._SEX, user.sex);
        values.put(UserColumns._UHEAD, user.uHead);
        values.put(UserColumns._ACCOUNT, user.account);
        values.put(UserColumns._USERNAME, user.userName);
        values.put(UserColumns._FRIND_REMARK, user.qun_remark);
        values.put(UserColumns._USERTYPE, user.userType);
        values.put(UserColumns._SIGN, user.sign);
        values.put(UserColumns._EMAIL, user.email);
        values.put(UserColumns._ADDRESS, user.address);
        values.put(UserColumns._LOCATION_TIME, user.location_time);
        values.put(UserColumns._LNG, user.lng);
        values.put(UserColumns._LAT, user.lat);
        values.put(UserColumns._HEART_TIME, user.heart_time);
        values.put(UserColumns._ONLINE, user.online ? 1 : 0);
        return values;
    }

    public interface UserColumns extends BaseColumns {
        public static final String _UID = "_uid";
        public static final String _CITY = "_city";
        public static final String _FOLLOW_ME = "_follow_me";
        public static final String _CREATETIME = "_createTime";
        public static final String _SEX = "_sex";
        public static final String _UHEAD = "_uHead";
        public static final String _ACCOUNT = "_account";
        public static final String _USERNAME = "_userName";
        public static final String _FRIND_REMARK = "_frind_remark";
        public static final String _USERTYPE = "_userType";
        public static final String _SIGN = "_sign";
        public static final String _EMAIL = "_email";
        public static final String _ADDRESS = "_address";
        public static final String _LOCATION_TIME = "_location_time";
        public static final String _LNG = "_lng";
        public static final String _LAT = "_lat";
        public static final String _HEART_TIME = "_heart_time";
        public static final String _ONLINE = "_online";
        public static final String _NEW_USER = "_new_user";
        public static final String _OWNER_ID = "_owner_id";

        /**
         * Twenty names: _OWNER_ID first, then the nineteen columns that build and deconstruct map.
         */
        public static final String[] ALL_COLUMNS={_OWNER_ID,_UID,_CITY,_FOLLOW_ME,
                _CREATETIME,_SEX,_UHEAD,_ACCOUNT,_USERNAME,_FRIND_REMARK,_USERTYPE,_SIGN,_EMAIL,_ADDRESS,
                _LOCATION_TIME,_LNG,_LAT,_HEART_TIME,_ONLINE,_NEW_USER};
    }
}
