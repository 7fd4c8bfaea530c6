package com.quavivio.app.family.service;

import android.location.Location;

/**
 * Every request method takes a msgWhat as its first argument, ahead of the request fields, and
 * returns an int.
 */
public interface IFamilyAppService {

	int webLogin(int msgWhat, String phone, String password);

	int webRegist(int msgWhat);

	int searchUsers(int msgWhat, String timestamp, String query_id, int pageCount, int pageSize);

	/**
	 * Longitude comes before latitude here, the opposite of IFamilyAPI.shake.
	 */
	int shake(int msgWhat, String token, double longtitude, double latitude);

	int follow(int msgWhat, String account, String lbsDataId, long startTime);

	int tracking(int msgWhat, String account, long startRequestTime);

	int modifyMyInfo(int msgWhat, String account, String sex, String birth, String mail, String autograph, String realName);

	int modifyPassword(int msgWhat, String phone, String oldPassword, String newPassword, String type);

    /**
     * This overload takes a msgWhat and returns an int; the one below takes none and returns
     * nothing.
     */
    int checkVersionUpdates(int msgWhat);

    void checkVersionUpdates();

    void downloadNewVersion(String url);

	int applyFence(int msgWhat, String fenceId, String token);
	
	int addFamilyMember(int msgWhat, String linkedId);

    int refuseAdd(int msgWhat, String friendId);

    int agreeAdd(int msgWhat, String friendId);
	
	int delFamilyMember(int msgWhat, String linkedId);

	int getFenceForFamily(int msgWhat, String account);

	int getFenceMember(int msgWhat, String fenceId);

	int createFence(int msgWhat, String area_name, String exist, double longtitude, double latitude, int range);

	int modifyFence(int msgWhat, String area_id, String area_name, double longtitude, double latitude, int range, String area_link);

	int removeFence(int msgWhat, String area_id);

	int getFenceForMe(int msgWhat, String account);

	int getUserFamily(int msgWhat);

	/**
	 * Longitude (log) comes before lat, the opposite of IFamilyAPI.checkIn.
	 */
	int checkIn(int msgWhat, double log, double lat, String locat);

	int sendAlarm(int msgWhat, double lan, double lon, String linkname, int type, int state, String alarmTime);

	/**
	 * These are from and to values, while IFamilyAPI.getAlarmList takes page and pageSize.
	 */
	int getAlarmList(int msgWhat, String account, int from, int to, long startId);

	int uploadGPSAndLBS(int msgWhat, String userId, Location loc);
	
	int getServerTime(int msgWhat, String userId);

	int updateMemoAndPhone(int msgWhat, String friendId, String memo, String phone);

	int getUserAddress(int msgWhat, double lan, double lon);

	int sos(int msgWhat, double lan, double lon, String location);
}
