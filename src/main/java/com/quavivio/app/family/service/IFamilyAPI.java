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

/**
 * Each call returns a response object from the parse package; only modifyFriendRemark returns a
 * plain boolean instead.
 */
public interface IFamilyAPI {
    UserJSONResponse weblogin(String phone, String password);

    VersionUpdatesJSONResponse checkVersionUpdates();

    WebregistJSONResponse webregist();

    UploadHeadJSONResponse uploadHead(String account, String filePath, String token, String uploadPath) ;

    JSONResponse modifyMyInfo(String account, String sex, String birth, String mail, String autograph, String realName);

    JSONResponse modifyPassword(String phone, String old_pwd, String newpwd, String type);
	
	JSONResponse addFamilyMember(String linkedId);

	JSONResponse delFamilyMember(String linkedId);

	/**
	 * page and pageSize select a page of alarms, and startId is passed alongside them as a long.
	 */
	SosJSONResponse getAlarmList(String account, int page, int pageSize, long startId);

	LBSQueryJSONResponse lbsQuery(UploadGPSLBSRequest.LBSData lbsData, String token);

	UserListJSONResponse searchUsers(String timestamp, String name, int page, int pageSize);

	FollowJSONResponse follow(String lbsId, String account, long startTime);

	/**
	 * Latitude comes before longitude here, while IFamilyAppService.shake takes longitude first,
	 * so forwarding code must swap them.
	 */
	UserListJSONResponse shake(String token, double lan, double lon);

	TrackJSONResponse tracking(String query_id, long lsNow);

	FenceListJSONResponse getFenceForFamily(String account);

	FenceFlagListJSONResponse getFenceForMe(String account);

	/**
	 * The centre is given latitude first, then longitude; range is an int, and exist is passed
	 * through as a string.
	 */
	FenceJSONResponse createFence(String area_name, String exist, double lan, double lon, int range);

	FenceJSONResponse modifyFence(String area_id, String area_name, double lan, double lon, int range, String area_link);

	JSONResponse sendAlarm(double lan, double lon, String link, int tanst, int linst, String mail);

	UserJSONResponse getUserInfo(String account);

	JSONResponse removeFence(String areaId);

	UserListJSONResponse getUserFamily();

	/**
	 * The argument order is lat, lon here, whereas IFamilyAppService.checkIn takes longitude
	 * before latitude.
	 */
	JSONResponse checkIn(double lat, double lon, String location);

	JSONResponse getUserAddress(double lan, double lon);

	JSONResponse sos(double lat, double lon, String location);

    JSONResponse refuseAdd(String friendId);

    JSONResponse agreeAdd(String friendId);

    JSONResponse updateMemoAndPhone(String friendId, String memo, String phone);

	JSONResponse applyFence(String fence_id, String token);

	FenceMemberListJSONResponse getFenceMember(String fence_id);

	boolean modifyFriendRemark(String linkedId, String contactId, String name);

}
