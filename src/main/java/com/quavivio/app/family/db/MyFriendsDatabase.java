package com.quavivio.app.family.db;

import com.quavivio.app.family.bean.User;

import java.util.ArrayList;

/**
 * Friend-list cache scoped by owner id. Every operation filters on ownerId, so the same friend may
 * appear under several owners.
 */
public interface MyFriendsDatabase {
	/**
	 * 缓存 我的好友
	 * 
	 * @param myFriendList
	 * @param ownerId
	 *            好友列表主人用户id
	 */
	public void cacheMyFriends(ArrayList<User> myFriendList, String ownerId);

	/**
	 * 添加好友
	 * 
	 * @param myFriend
	 * @param ownerId
	 *            好友列表主人用户id
	 */
	public void addFriend(User myFriend, String ownerId);

	/**
	 * 删除好友
	 * 
	 * @param myFriend
	 * @param ownerId
	 *            好友列表主人用户id
	 */
	public void removeFriend(User myFriend, String ownerId);

	/**
	 * 查询 某用户的朋友列表 和 朋友列表信息
	 * 
	 * @param ownerId
	 *            好友列表主人用户id
	 */
	public ArrayList<User> queryMyFriends(String ownerId);

	/**
	 * 查询好友
	 * 
	 * @param ownerId
	 *            好友列表主人用户id
	 * @param uid
	 *            好友用户id
	 */
	public User getFriend(String ownerId, String uid);
}
