// Stand-in for the Umeng feedback SDK's FeedbackAgent: gives the conversation kept on this device.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public Conversation getDefaultConversation() {
		return new Conversation(context);
	}
}
