// Stand-in for the Umeng feedback SDK's DevReply: a developer's answer (none arrive here, as there is no feedback server).
package com.umeng.fb.model;

import java.util.Date;

public class DevReply extends Reply {
	DevReply(String content, Date datetime) {
		super(content, datetime);
	}
}
