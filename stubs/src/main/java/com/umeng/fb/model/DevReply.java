// Stand-in for the Umeng feedback SDK's DevReply: a developer's answer (given here with Conversation.answer).
package com.umeng.fb.model;

import java.util.Date;

public class DevReply extends Reply {
	DevReply(String content, Date datetime) {
		super(content, datetime);
	}
}
