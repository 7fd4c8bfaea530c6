/*
 * Declares the calls of the family app's request API as plain signatures. Each call takes its
 * request fields as arguments and answers with a response type from the parse package, except
 * modifyFriendRemark, which answers with a boolean. The calls cover login, registration and
 * version checks, then profile edits, family membership, user search, tracking, alarms and
 * geofences. Most location calls take a mapType string next to the coordinates, and fences are
 * named by an efence_id string.
 */
package com.quavivio.app.family.service;

import com.quavivio.app.family.parse.FenceFlagListJSONResponse;
import com.quavivio.app.family.parse.FenceJSONResponse;
import com.quavivio.app.family.parse.FenceListJSONResponse;
import com.quavivio.app.family.parse.FenceMemberListJSONResponse;
import com.quavivio.app.family.parse.FollowJSONResponse;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.parse.LBSQueryJSONResponse;
import com.quavivio.app.family.parse.SosJSONResponse;
import com.quavivio.app.family.parse.TrackJSONResponse;
import com.quavivio.app.family.parse.UploadHeadJSONResponse;
import com.quavivio.app.family.parse.UserJSONResponse;
import com.quavivio.app.family.parse.UserListJSONResponse;
import com.quavivio.app.family.parse.VersionUpdatesJSONResponse;
import com.quavivio.app.family.parse.WebregistJSONResponse;
import com.quavivio.app.family.protocol3537.UploadGPSLBSRequest;

public interface IFamilyAPI {
    UserJSONResponse weblogin(String userID, String pwd);

    VersionUpdatesJSONResponse checkVersionUpdates();

    WebregistJSONResponse webregist();

    /**
     * Unlike the other calls, this one takes the destination URL from the caller, together with
     * the local file's path and name and the user the upload belongs to.
     */
    UploadHeadJSONResponse uploadHead(String urlStr, String filePath, String fileName, String userId) ;

    JSONResponse modifyMyInfo(String userID, String userName, String account, String sex, String sign, String email);

    JSONResponse modifyPassword(String userID, String oldpwd, String newpwd, String confirmpwd);
	
	JSONResponse addFamilyMember(String memberId);

	JSONResponse delFamilyMember(String memberId);

	/**
	 * pageflag, reqnum and reqTime are the paging inputs that select which alarms come back.
	 */
	SosJSONResponse getAlarmList(String mapType, int pageflag, int reqnum, long reqTime);

	/**
	 * Takes the LBSData record nested in UploadGPSLBSRequest rather than loose fields, so lookups
	 * reuse the upload protocol's data shape.
	 */
	LBSQueryJSONResponse lbsQuery(UploadGPSLBSRequest.LBSData lbsData, String mapType);

	UserListJSONResponse searchUsers(String mapType, String keyword, int start, int len);

	FollowJSONResponse follow(String uid, String mapType, long timestamp);

	UserListJSONResponse shake(String mapType, double lat, double lng);

	TrackJSONResponse tracking(String mapType, long reqTime);

	FenceListJSONResponse getFenceForFamily(String mapType);

	FenceFlagListJSONResponse getFenceForMe(String mapType);

	/**
	 * The centre is given latitude first, then longitude; the radius r is an int.
	 */
	FenceJSONResponse createFence(String mapType, String name, double lat, double lng, int r);

	/**
	 * Takes the same arguments as createFence, in the same order, with efence_id added at the end
	 * to name the fence being changed.
	 */
	FenceJSONResponse modifyFence(String mapType, String name, double lat, double lng, int r, String efence_id);

	/**
	 * efence_id ties the alarm to a fence; alarm_info and source are passed through as plain ints.
	 */
	JSONResponse sendAlarm(double lat, double lng, String mapType, int alarm_info, int source, String efence_id);

	UserJSONResponse getUserInfo(String mapType);

	JSONResponse removeFence(String efence_id);

	UserListJSONResponse getUserFamily();

	JSONResponse checkIn(double lat, double lng, String mapType);

	JSONResponse getUserAddress(double lat, double lng);

	JSONResponse sos(double lat, double lng, String mapType);

    JSONResponse refuseAdd(String msgId);

    JSONResponse agreeAdd(String msgId);

    JSONResponse updateMemoAndPhone(String friendUID, String memo, String phone);

	JSONResponse applyFence(String efence_id, String efence_info);

	FenceMemberListJSONResponse getFenceMember(String efence_id);

	/**
	 * The only call here whose answer is a bare boolean instead of a parsed response object.
	 */
	boolean modifyFriendRemark(String userID, String friendID, String remark);

}
