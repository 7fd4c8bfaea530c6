/*
 * A serializable user profile built field by field from JSON, plus a static helper that forms a
 * head image file name. The no-arg constructor keeps the declared defaults, while the JSON
 * constructor overwrites each field it reads with whatever the opt methods return for that key.
 * The friend cache stores and rebuilds these objects.
 */
package com.quavivio.app.family.bean;

import com.quavivio.app.family.util.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {

	public String password = "";
	public String email = "";
	public String qun_remark = "";
	public String city = "";
	public int speed;
	public String sex = "";
	public String address = "";
	public String userType;
	public String id = "";
	public String qun_phone_num = "";
	
	public long heart_time;
	public long createTime;

	public String uHead = "";
	public String account = "";
	public String userName = "";
	public String sign = "";
	public String u_type = "";
	public int new_user = 0;
	public long location_time;
	
	public double lng;
	public double lat;
	
	public boolean follow_me;
	public boolean qun_admin;
	public boolean online;
	
	public User() {
	}

	/**
	 * speed and heart_time are not read here and keep their zero defaults.
	 */
	public User(JSONObject userJsonObj) {
		email = userJsonObj.optString("email");
		
		// online is true only for the integer 1, whereas follow_me and qun_admin below use
		// optBoolean, which accepts a JSON boolean or the strings true and false.
		online = userJsonObj.optInt("online")==1;
		sign = userJsonObj.optString("sign");
		id = userJsonObj.optString("id");
		sex = userJsonObj.optString("sex");
		uHead = userJsonObj.optString("uHead");
		account = userJsonObj.optString("account");
		userName = userJsonObj.optString("userName");
		qun_remark = userJsonObj.optString("qun_remark");
		userType = userJsonObj.optString("userType");
		u_type = userJsonObj.optString("u_type");
		createTime = userJsonObj.optLong("createTime");
		city = userJsonObj.optString("city");
		
		follow_me = userJsonObj.optBoolean("follow_me");
		
		// A missing lat or lng becomes NaN, not 0, because optDouble defaults to NaN.
		lat = userJsonObj.optDouble("lat");
		lng = userJsonObj.optDouble("lng");
		password = userJsonObj.optString("password");
		address = userJsonObj.optString("address");
		
		location_time = userJsonObj.optLong("location_time");
		createTime = userJsonObj.optLong("createTime");
		new_user = userJsonObj.optInt("new_user");
		qun_phone_num = userJsonObj.optString("qun_phone_num");
		qun_admin = userJsonObj.optBoolean("qun_admin");
	}
	
	/**
	 * 拼接头像文件名
	 * 
	 * @param headName
	 *            头像名，为空时返回 null
	 * @param size
	 *            头像尺寸后缀，""表示不加后缀
	 */
	public static String getHeadURL(String headName, String size) {
		if (CommonUtil.isEmptyString(headName)) {
			return null;
		}
		// For headName "abc" and size "100" this yields abc_100.jpg; a null size is not treated as
		// empty and appends "_null".
		StringBuilder sb = new StringBuilder();
		sb.append(headName);
		if (!"".equals(size)) {
			sb.append("_");
			sb.append(size);
		}
		sb.append(".jpg");
		return sb.toString();
	}
}
