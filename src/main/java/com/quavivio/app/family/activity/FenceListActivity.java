/*
 * Lists the fences in the shared FamilyApp.fenceList as a grid, with a trailing add cell while
 * fewer than six exist and a top add button shown only while fewer than four exist. Both add
 * controls open AddFenceActivity with request code 1016, and a successful result only redraws the
 * grid from the shared list. A long press asks for confirmation, sends the fence id to the bound
 * service and remembers the fence. When a type 1030 result reports success, that fence is dropped
 * from the list and the grid redrawn; a failure clears it and shows the server message. The
 * service is bound on create and unbound on destroy.
 */
package com.quavivio.app.family.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.quavivio.app.family.ExActivity;
import com.quavivio.app.family.FamilyApp;
import com.quavivio.app.family.R;
import com.quavivio.app.family.bean.Fence;
import com.quavivio.app.family.bean.Result;
import com.quavivio.app.family.parse.JSONResponse;
import com.quavivio.app.family.service.ServiceAdapter;

public class FenceListActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback {
	private ServiceAdapter mServiceAdapter;
	private Button backBtn;
	private Button addBtn;
	private GridView gridView;
	private FenceAdapter adapter;
	/**
	 * Fence whose removal is awaiting the service's reply; set on confirm and read by callback.
	 */
	private Fence removed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fence_list);
		
		mServiceAdapter = new ServiceAdapter(this, this);
		// Bound here and unbound in onDestroy; removal requests go through this adapter.
		mServiceAdapter.doBindService();
		
		initLayout();
	}
	private static final int MAX_FENCE_SIZE = 6;
	private void initLayout(){
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addBtn = (Button) findViewById(R.id.addBtn);
		// With MAX_FENCE_SIZE 6 the button hides at 4 or more fences, the same rule callback
		// applies after a removal.
		addBtn.setVisibility(FamilyApp.fenceList.size() >= MAX_FENCE_SIZE-2 ? View.GONE : View.VISIBLE);
		addBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(FenceListActivity.this,AddFenceActivity.class), 1016);
			}
		});
		gridView = (GridView) findViewById(R.id.list);
		adapter = new FenceAdapter();
		gridView.setAdapter(adapter);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1016) {
			adapter.notifyDataSetChanged();
			
			// With MAX_FENCE_SIZE 6, the top add button hides once 4 fences exist, here, on opening
			// and on a removal. The grid's add cell remains until there are 6.
			if (FamilyApp.fenceList.size() >= MAX_FENCE_SIZE-2) {
				addBtn.setVisibility(View.GONE);
			}
		}
	}
	
	public class FenceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives 1 (the add cell alone); 3 fences give 4 cells with the add cell at
			// index 3; 6 fences give 6 cells and no add cell.
			return FamilyApp.fenceList==null?1:(FamilyApp.fenceList.size()<MAX_FENCE_SIZE?FamilyApp.fenceList.size()+1:FamilyApp.fenceList.size());
		}

		@Override
		public Fence getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			View view = null;
			// the last cell is the "add fence" entry while there is still room
			if((FamilyApp.fenceList==null||FamilyApp.fenceList.size()<MAX_FENCE_SIZE)&&((getCount()==1&&position==getCount()-1)||(position==getCount()-1))){
				view = LayoutInflater.from(FenceListActivity.this).inflate(R.layout.add_fence_item, null);
				view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(FenceListActivity.this,AddFenceActivity.class), 1016);
					}});
			}else{
				view = initFenceItem(position);
			}
			return view;
		}

		private View initFenceItem(final int position) {
			View convertView = LayoutInflater.from(FenceListActivity.this).inflate(R.layout.fence_item, null);
			
			// Positions map straight to list indices because the add cell, when present, always
			// comes after every fence.
			final Fence fence = FamilyApp.fenceList.get(position);
			Button content = (Button) convertView.findViewById(R.id.content);
			content.setText(fence.name);
			
			content.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FenceListActivity.this,ViewFenceActivity.class);
					// The fence is read from the list again at click time and passed with its
					// index to the viewing screen.
					intent.putExtra("FENCE", FamilyApp.fenceList.get(position));
					intent.putExtra("POSITION", position);
					startActivity(intent);
				}});
			
			content.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					Dialog dialog = new AlertDialog.Builder(FenceListActivity.this).setTitle("确定要删除[" + FamilyApp.fenceList.get(position).name + "]吗?")
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The removal result arrives later in callback, which drops the fence
							// stored in removed only on success.
							mServiceAdapter.removeFence(FamilyApp.fenceList.get(position).id);
							removed = FamilyApp.fenceList.get(position);
						}
					}).create();
					dialog.show();
					return true;
				}});
			return convertView;
		}
	}
	
	@Override
	public void serviceReady() {
		
	}
	@Override
	public void callback(int messageId, Result result) {
		try{
			if (result != null) {
				switch(result.requestType) {
				case 1030: 
					if(result.obj!=null){
						JSONResponse resp = (JSONResponse)result.obj;
						// On success the add button is re-evaluated so removing down to three
						// fences shows it again.
						if(resp.success == true) {
							FamilyApp.fenceList.remove(removed);
							adapter.notifyDataSetChanged();
							addBtn.setVisibility(FamilyApp.fenceList.size() >= MAX_FENCE_SIZE-2 ? View.GONE : View.VISIBLE);
						} else {
							// On failure the pending fence is cleared and the list is left as it
							// was.
							removed = null;
							Toast.makeText(this, "删除安全区域失败:" + resp.msg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mServiceAdapter.doUnbindService();
	}
}
