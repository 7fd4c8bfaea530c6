/*
 * Holds a serializable login token record as plain public fields with no logic, so callers fill
 * and read them directly.
 */
package com.quavivio.app.family.bean;

import java.io.Serializable;

public class AccessToken implements Serializable {
	private static final long serialVersionUID = -1089259687191600711L;
	public String accessToken;
	public long expiresIn;
	public String type;
	public boolean isBind;
	public boolean isShare;
	public String openId;
	public String userID;
	public String uid;
}
