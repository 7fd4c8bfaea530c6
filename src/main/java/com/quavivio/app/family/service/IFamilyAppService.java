/*
 * Declares the app-side service layer. Most request methods share a name and fields with an
 * IFamilyAPI call, but they return an int rather than a parsed response object. uploadGPSAndLBS,
 * getServerTime and downloadNewVersion have no IFamilyAPI counterpart.
 */
package com.quavivio.app.family.service;

import android.location.Location;

/**
 * Every request method takes the caller's hash code as its first argument, ahead of the request
 * fields, and returns an int.
 */
public interface IFamilyAppService {

	int webLogin(int hashcode, String uid, String password);

	int webRegist(int hashcode);

	int searchUsers(int hashcode, String mapType, String keyword, int start, int length);

	int shake(int hashCode, String mapType, double lat, double lng);

	int follow(int hashcode, String uid, String mapType, long timestamp);

	int tracking(int hashCode, String mapType, long timestamp);

	int modifyMyInfo(int hashCode, String userID, String userName, String account, String sex, String sign, String email);

	int modifyPassword(int hashCode, String userID, String oldpwd, String newpwd, String confirmpwd);

    /**
     * This overload takes a hash code and returns an int; the one below takes none and returns
     * nothing.
     */
    int checkVersionUpdates(int hashCode);

    void checkVersionUpdates();

    /**
     * Takes the download location as a string and, like the no-argument checkVersionUpdates,
     * returns nothing.
     */
    void downloadNewVersion(String url);

	int applyFence(int hashCode, String efence_id, String efence_info);
	
	int addFamilyMember(int hashcode, String memberId);

    int refuseAdd(int hashCode, String msgId);

    int agreeAdd(int hashCode, String msgId);
	
	int delFamilyMember(int hashcode, String memberId);

	int getFenceForFamily(int hashCode, String mapType);

	int getFenceMember(int hashCode, String efence_id);

	int createFence(int hashCode, String mapType, String name, double lat, double lng, int radius);

	int modifyFence(int hashCode, String mapType, String name, double lat, double lng, int radius, String efence_id);

	int removeFence(int hashCode, String efence_id);

	int getFenceForMe(int hashCode, String mapType);

	int getUserFamily(int hashCode);

	int checkIn(int hashCode, double lat, double lng, String mapType);

	int sendAlarm(int hashCode, double lat, double lng, String mapType, int alarm_info, int source, String efence_id);

	int getAlarmList(int hashCode, String mapType, int pageFlag, int reqnum, long pagetime);

	/**
	 * Takes an android.location.Location instead of separate latitude and longitude doubles,
	 * together with the uid the upload is for.
	 */
	int uploadGPSAndLBS(int hashCode, String uid, Location location);
	
	int getServerTime(int hashcode, String uid);

	int updateMemoAndPhone(int hashCode, String friendUID, String memo, String phone);

	/**
	 * Takes longitude before latitude, the reverse of IFamilyAPI.getUserAddress and of every other
	 * coordinate pair in this interface, so callers must pass the arguments in this order.
	 */
	int getUserAddress(int hashCode, double lng, double lat);

	int sos(int hashCode, double lat, double lng, String mapType);
}
