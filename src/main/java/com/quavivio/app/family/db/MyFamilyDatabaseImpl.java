/*
 * Caches each owner's friend list in one SQLite table, where rows are matched by owner id and
 * friend uid, and answers lookups from that table. Every public method takes the same lock, opens
 * the database, does its work and closes it in finally, so calls run one at a time and no handle
 * stays open between them. User objects become rows and back through UserBuilder, and the owner
 * column is added here on every insert. A version change drops and recreates the table, discarding
 * the cached rows.
 */
package com.quavivio.app.family.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavivio.app.family.bean.User;
import com.quavivio.app.family.db.util.UserBuilder;

import java.util.ArrayList;

public class MyFamilyDatabaseImpl extends SQLiteOpenHelper implements MyFriendsDatabase {
	private static final String TAG = "MyFriendsDatabaseImpl";

	public MyFamilyDatabaseImpl(Context context) {
		// Opens or creates the named database file; onCreate runs on first use and onUpgrade runs
		// when DATABASE_VERSION rises.
		super(context, "family_my_friends.db", null, DATABASE_VERSION);
	}

	/**
	 * Raising this value makes onUpgrade wipe and rebuild the table.
	 */
	private static final int DATABASE_VERSION = 1; // 数据库版本
	private static final String USER_TABLE_NAME = "user_table";
	/**
	 * _id is the only key and nothing makes the owner and uid pair unique, so addFriend removes
	 * existing matches itself before inserting.
	 */
	private static final String USER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + USER_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ",_owner_id VARCHAR(16)" // 表主人
			+ ",_uid VARCHAR" // 我的好友的 用户id
			+ ",_city VARCHAR" // 城市
			+ ",_follow_me INTEGER" // 是否 关注了我
			+ ",_createTime INTEGER"
			+ ",_sex INTEGER" // 性别
			+ ",_uHead VARCHAR" // 头像
			+ ",_account VARCHAR" // 账号 可登陆用账号
			+ ",_userName VARCHAR" // 用户名
			+ ",_frind_remark VARCHAR" // 好友备注
			+ ",_userType VARCHAR" // 账号类型
			+ ",_sign VARCHAR" // 个性签名
			+ ",_email VARCHAR" // 邮箱
			+ ",_address VARCHAR" // 地址
			+ ",_location_time INTEGER" // 当前位置时间戳
			+ ",_lng REAL" // 经度
			+ ",_lat REAL" // 纬度
			+ ",_heart_time INTEGER" // 心跳时间戳
			+ ",_online INTEGER"//是否在线 
			+ ",_new_user INTEGER"//是否是新用户
			+ ");";
	/**
	 * Guards every method, because each one closes the database when done.
	 */
	private Object locker = new Object();

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "family_my_friends.db onCreate()");
		Log.d(TAG, USER_TABLE_CREATE);
		db.execSQL(USER_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "family_my_friends.db onUpgrade()");
		String str = "DROP TABLE IF EXISTS " + USER_TABLE_NAME;
		Log.d(TAG, str);
		// Cached rows are discarded, not migrated.
		db.execSQL(str);
		this.onCreate(db);
	}

	@Override
	public void cacheMyFriends(ArrayList<User> myFriendList, String ownerId) {
		synchronized (locker) {
			// A null list leaves the cached rows untouched, while an empty list clears all of this
			// owner's rows.
			if (myFriendList == null)
				return;
			SQLiteDatabase db = getWritableDatabase();
			if (db == null)
				return;
			// The delete and the inserts share one transaction, so an exception midway ends
			// without setTransactionSuccessful and rolls back to the previous list instead of
			// leaving it half replaced.
			db.beginTransaction();
			try {
				db.delete(USER_TABLE_NAME, "_owner_id = ?", new String[] { ownerId });
				UserBuilder userBuilder = new UserBuilder();
				if (myFriendList != null && myFriendList.size() > 0) {
					for (User friend : myFriendList) {
						ContentValues cv = userBuilder.deconstruct(friend);
						// The owner id is set after deconstruct so that every row carries this
						// list's owner.
						cv.put("_owner_id", ownerId);
						db.insert(USER_TABLE_NAME, null, cv);
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				// Closing here means the next call has to reopen the database.
				db.close();
			}
		}
	}

	@Override
	public void addFriend(User myFriend, String ownerId) {
		synchronized (locker) {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null)
				return;
			try {
				// Existing rows for this pair are deleted before the insert, so repeated adds keep
				// a single row; the first delete removes all matches and any later passes delete
				// nothing.
				Cursor cursor = db.rawQuery("select * from " + USER_TABLE_NAME + " where _owner_id = ? and _uid = ?",
						new String[] { ownerId, myFriend.id });
				while (cursor.moveToNext()) {
					db.delete(USER_TABLE_NAME, "_owner_id = ? and _uid = ?", new String[] { ownerId, myFriend.id });
				}
				cursor.close();
				UserBuilder userBuilder = new UserBuilder();
				ContentValues cv = userBuilder.deconstruct(myFriend);
				cv.put("_owner_id", ownerId);
				db.insert(USER_TABLE_NAME, null, cv);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	@Override
	public void removeFriend(User myFriend, String ownerId) {
		synchronized (locker) {
			SQLiteDatabase db = getWritableDatabase();
			if (db == null)
				return;
			try {
				// Deletes every row for this owner and friend id, and does nothing if none exist.
				db.delete(USER_TABLE_NAME, "_owner_id = ? and _uid = ?", new String[] { ownerId, myFriend.id });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	@Override
	public User getFriend(String ownerId, String uid) {
		synchronized (locker) {
			// Stays null when no row matches or an exception occurs.
			User user = null;
			UserBuilder userBuilder = new UserBuilder();
			SQLiteDatabase db = getReadableDatabase();
			if (db == null)
				return null;
			try {
				Cursor cursor = db.rawQuery("select * from " + USER_TABLE_NAME + " where _owner_id = ? and _uid = ?",
						new String[] { ownerId, uid });
				// If several rows match, the last one read is returned.
				while (cursor.moveToNext()) {
					user = userBuilder.build(cursor);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return user;
		}
	}

	@Override
	public ArrayList<User> queryMyFriends(String ownerId) {
		synchronized (locker) {
			// Returns an empty list, never null, when nothing matches or the database is
			// unavailable. After an exception it returns the rows read so far.
			ArrayList<User> friendList = new ArrayList<User>();
			UserBuilder userBuilder = new UserBuilder();
			SQLiteDatabase db = getReadableDatabase();
			if (db == null)
				return friendList;
			try {
				// A null column list selects all columns, which the builder then reads from each
				// row.
				Cursor cursor = db.query(USER_TABLE_NAME, null, "_owner_id = ?", new String[] { ownerId }, null, null,
						null);
				while (cursor.moveToNext()) {
					User user = userBuilder.build(cursor);
					friendList.add(user);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The database is closed even after an exception, and any rows already added are
				// still returned.
				db.close();
			}
			return friendList;
		}
	}
}
