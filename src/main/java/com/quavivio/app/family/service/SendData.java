package com.quavivio.app.family.service;

import java.io.Serializable;

/**
 * Only messageId, protocolNo and data are serialized. After deserialization the transient fields
 * are 0 or false, including sendTimestamp, whose initializer does not run then.
 */
public class SendData implements Serializable {
			
	public transient int tryTimes = 0;
	public int messageId;	// 消息序列号，即每包消息的id
	public int protocolNo;	// 具体功能，每个功能对应一个唯一数字
	public transient int clientCode;
	public byte[] data;
	public transient boolean isSuccessed = false;
	public transient long sendTimestamp = System.currentTimeMillis();
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SendData [");
		builder.append("tryTimes=");
		builder.append(tryTimes);
		builder.append(", messageId=");
		builder.append(messageId);
		builder.append(", protocolNo=");
		builder.append(protocolNo);
		builder.append(", clientCode=");
		builder.append(clientCode);
		builder.append(", isSuccessed=");
		builder.append(isSuccessed);
		builder.append(", sendTime=");
		builder.append(sendTimestamp);
		builder.append("]");
		return builder.toString();
	}
}
