/*
 * Shows the user's feedback conversation as a pull-to-refresh list and lets the user post new
 * messages. The feedback agent's default conversation holds the replies. One sync listener serves
 * the first sync, every pull and every send, and refreshes the list when user replies were sent or
 * developer replies arrived. The adapter reads the reply list from the conversation on every call,
 * so notifyDataSetChanged is all it needs after the conversation changes. The background bitmap
 * decoded on create is released in onDestroy.
 */
package com.quavivio.app.family.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.R;
import com.quavivio.app.family.util.BitmapUtils;
import com.quavivio.app.family.util.NetWorkManager;
import com.quavivio.app.family.widget.PullToRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.List;

public class FeedbackActivity extends ExActivity{
	private static final String TAG = "FeedbackActivity";
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	private PullToRefreshListView replyListView;
	int listviewpaddingOriginal;
	EditText userReplyContentEdit;
	private ReplyListAdapter adapter;
	private NetWorkManager mNetWorkManager;
	private Conversation.SyncListener mSyncListener;
    /**
     * Root view and the bitmap drawn as its background, both kept so onDestroy can detach and
     * recycle them.
     */
    private View ll;
    private Bitmap bg;
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);
		// Any exception during setup is printed and the screen closes instead of staying open
		// half-built.
		try{
			bg = BitmapUtils.decodeResource(this, R.drawable.bg12);
			ll = findViewById(R.id.bg);
			ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bg));
		mNetWorkManager=new NetWorkManager(this);
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		adapter = new ReplyListAdapter(this);
		replyListView = (PullToRefreshListView) findViewById(R.id.umeng_fb_reply_list);
		replyListView.setEmptyView(findViewById(R.id.empty));
		mSyncListener = new Conversation.SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> replyList) {
				// A null or empty list means nothing was sent, so the list is not redrawn.
				if (replyList != null && replyList.size() > 0) {
	                adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
				// The toast only appears when developer replies arrived, but onRefreshComplete
				// runs after every sync, ending the pull indicator also after the first sync and
				// after sends.
				if(replyList != null && replyList.size() > 0){
					Toast.makeText(FeedbackActivity.this, "有新的回复!", Toast.LENGTH_SHORT).show();
					adapter.notifyDataSetChanged();
				}
				replyListView.onRefreshComplete();
			}
			
		};
		replyListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				defaultConversation.sync(mSyncListener);
			}});

		defaultConversation.sync(mSyncListener);
		replyListView.setAdapter(adapter);

		Button leftBtn = (Button) findViewById(R.id.menuBtn);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		leftBtn.setVisibility(View.VISIBLE);
		
		userReplyContentEdit = (EditText) findViewById(R.id.umeng_fb_reply_content);
		findViewById(R.id.umeng_fb_send).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Input is trimmed, so blank or whitespace-only text does nothing; when
	                // offline a toast is shown and the text stays in the box for a retry.
	                String content = userReplyContentEdit.getEditableText().toString().trim();
	                if (!TextUtils.isEmpty(content)) {
	                	if (!mNetWorkManager.isNetWorkConnected()) {
	        				Toast.makeText(FeedbackActivity.this, "网络连接不可用，请检查网络设置后重试！", Toast.LENGTH_SHORT).show();
	                	} else {
	                		userReplyContentEdit.getEditableText().clear();
	                		// The reply is added to the conversation and the list redrawn before
	                		// syncing, so the message appears without waiting for the sync to
	                		// finish.
	                		defaultConversation.addUserReply(content);
	                		adapter.notifyDataSetChanged();
	                		defaultConversation.sync(mSyncListener);
	                		// The keyboard is hidden only after a send is accepted, not on empty
	                		// or offline attempts.
	                		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	         	            if (imm != null) {
	         	                imm.hideSoftInputFromWindow(userReplyContentEdit.getWindowToken(), 0);
	         	            }
	                	}
	                	
	                }
	            }
	        });
		}catch(Exception e){
			e.printStackTrace();
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(ll!=null) {
		    	// The drawable's callback and the background are cleared before recycling so the
		    	// view no longer refers to the recycled bitmap.
		    	ll.getBackground().setCallback(null);
		    	ll.setBackgroundDrawable(null);
		    }
		    if (bg!=null&&!bg.isRecycled()) {
		    	bg.recycle();
		    	bg=null;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the cleanup above threw.
			System.gc();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Rows come straight from the conversation's live reply list; positions are list indices and
	 * item ids equal positions.
	 */
	class ReplyListAdapter extends BaseAdapter {   
		Context mContext;
		LayoutInflater mInflater;

		public ReplyListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			List<Reply> replyList = defaultConversation.getReplyList();
			// A null reply list counts as zero rows, which shows the empty view.
			return replyList==null?0:replyList.size();
		}

		@Override
		public Object getItem(int position) {
			return defaultConversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
			    convertView = mInflater.inflate(R.layout.feedback_item, null);
			    holder = new ViewHolder();
			    holder.replyName = (TextView) convertView.findViewById(R.id.name);
			    holder.replyDate = (TextView) convertView.findViewById(R.id.time);
			    holder.replyContent = (TextView) convertView.findViewById(R.id.content);
			    convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
			Reply reply = defaultConversation.getReplyList().get(position);
			// Developer replies get the helper name and the reply bubble; every other reply is
			// shown as the user's own with the talk bubble.
			if (reply instanceof DevReply) {
			    holder.replyName.setText("小帮手");
			    holder.replyContent.setBackgroundResource(R.drawable.reply);
			} else {
			    holder.replyName.setText("我");
			    holder.replyContent.setBackgroundResource(R.drawable.talk);
			}
			// Formatted with the device's default locale and date-time style.
			holder.replyDate.setText(SimpleDateFormat.getDateTimeInstance().format(reply.getDatetime()));
			holder.replyContent.setText(reply.getContent());
			return convertView;
		}

		class ViewHolder {
			TextView replyName;
			TextView replyDate;
			TextView replyContent;
		}
	}
}
