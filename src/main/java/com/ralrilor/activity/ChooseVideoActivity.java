/*
 * Lists the video buckets stored for one device and lets the user open a bucket or delete buckets.
 * The device is picked by the "position" extra as an index into Config.woanDeviceList. onCreate
 * derives VIDEOPATH from that device's ID, loads buckets through VideoHelper and wires the grid.
 * onResume reloads them and registers the offline-check receiver, which onPause unregisters. The
 * isEditing flag switches taps, long presses and the back key between browsing and selection mode,
 * while selection state lives in the VideoBucket objects the adapter flags.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.adapter.VideoBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.VideoBucket;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.util.VideoHelper;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ChooseVideoActivity extends SlideBackActivity {
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	/**
	 * Static, so the device index from the latest onCreate can be read without an instance; each
	 * new launch overwrites it.
	 */
	public static int position;
	/**
	 * Directory holding the current device's bucket folders; e.g. a device ID X1 gives
	 * PATH_APP/X1/video/, and a bucket folder is this plus its bucket name.
	 */
	public static String VIDEOPATH="";
	//存放的是VideoBucket的集合  
	List<VideoBucket> videoBucketList;
	//辅助类  
    VideoHelper helper;  
    //适配器  
    VideoBucketAdapter adapter;  
    //GridView  
    GridView gridView; 

    /**
     * True while the selection bar is shown; read by the back key, goback and both grid click
     * handlers.
     */
    boolean isEditing=false;
    TextView edit;
    TextView complete;
    LinearLayout hidden_buttom;
    ImageView all_nornal;
    ImageView all_selected;
    TextView title;
    private boolean isPermission;


	private CheckOfflineReceiver broadcastReceiver;
	private IntentFilter intentFilter;
    
	/**
	 * In selection mode the back button only leaves that mode; otherwise it closes the screen.
	 */
	public void goback(View view) {
		if(isEditing)
			onCompleted(null);
		else{
			isEditing=false;
			this.finish();
		}
	}  
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	     boolean ret = true;  
	        
	        // Returning true consumes the back press, so the activity stays open while selection
	        // mode is left.
	        if(isEditing&&keyCode == KeyEvent.KEYCODE_BACK) {
	            onCompleted(null);
	        }  
	        else {  
	            ret = super.onKeyDown(keyCode, event);  
	        }  
	        
	        return ret;  
	}  
	
	private int type;
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.act_video_bucket);  
		 // From Lollipop the layout extends under a transparent status bar; on KitKat the status
		 // bar is made translucent instead. Either way content starts at the top of the screen, so
		 // the title bar is pushed down by the status bar height below.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	    		View decorView = getWindow().getDecorView();
		    	int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		    	        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		    	decorView.setSystemUiVisibility(option);
		    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    	    getWindow().setStatusBarColor(Color.TRANSPARENT);
		    }
		    else{
		    	 getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    }
	    }
		 LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		 p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		 findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		 
	    // type defaults to -1 when absent and is forwarded to VideoGridActivity when a bucket is
	    // opened.
	    type = getIntent().getIntExtra("type", -1);
	    isPermission = getIntent().getBooleanExtra("isPermission", false);
	    
	    // Only for type 2 launched with isPermission: the window turns the screen on, keeps it on
	    // and shows above the lock screen.
	    if(isPermission==true&&type==2){
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    }
	    Intent intent = getIntent();
	    ChooseVideoActivity.position=intent.getExtras().getInt("position");  
		// position must index Config.woanDeviceList; otherwise setup stops here, before VIDEOPATH,
		// the list and the views are set.
		if(position>=Config.woanDeviceList.size()||position<0)
			return; 
		helper = new VideoHelper();  

		VIDEOPATH=HomeActivity.PATH_APP + "/" + Config.woanDeviceList.get(position).getID()+"/video/";
		//初始化视频列表  
		initData(); 
		//初始化View  
		initView(); 
	    MyApplication.getInstance().addActivity(this);
	}  
	  
	//编辑视频列表  
	public void onEdit(View view) {
		
		// Selection mode is not entered when there are no buckets.
		if(videoBucketList==null||videoBucketList.size()==0)
			return;
		
		isEditing = true;
		edit.setVisibility(View.GONE);
		complete.setVisibility(View.VISIBLE);

		// Y goes from 1.0 to 0.0 of the bar's own height, so the bar slides up from below into
		// place over 400 ms.
		final  TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		ctrlAnimation.setDuration(400);
		// Posting with zero delay runs the visibility change and animation on a later pass of the
		// UI loop, after the current event finishes.
		hidden_buttom.postDelayed(new Runnable() {
			public void run() {
				hidden_buttom.setVisibility(View.VISIBLE);
				hidden_buttom.startAnimation(ctrlAnimation);
				
			}
		}, 0);
		
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.video_select_item));
		// setIsShow(true) makes the adapter draw selection markers, and notifyDataSetChanged
		// redraws the grid with them.
		adapter.setIsShow(true);
		adapter.notifyDataSetChanged();

	}
	
	//完成编辑
	public void onCompleted(View view) {
		// Reverses onEdit: restores the Edit button, slides the bar away and turns the adapter's
		// selection markers off.
		isEditing = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		
		// Y goes from 0.0 to 1.0 of the bar's height, the reverse of onEdit's slide.
		final  TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			public void run() {
				hidden_buttom.setVisibility(View.GONE);
				hidden_buttom.startAnimation(ctrlAnimation);
				
			}
		}, 0);
		title.setText(getString(R.string.choose_local_video));
		adapter.setIsShow(false); 
		adapter.notifyDataSetChanged();

	}
	
	//全选  
	public void allSelected(View view) {
		
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// The count is the whole list size, e.g. 5 buckets gives chose + " 5 " + chose_item.
		title.setText(getString(R.string.chose)+" "+videoBucketList.size()+" "+getString(R.string.chose_item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged(); 
		
	}
	/**
	 * These two touch no selection state; they only swap which select-all icon is visible.
	 */
	public void cancelSelectedAll(){
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}

	public void showSelectedAll(){
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}
	
	
	
	public void setTitle(String size){
		// Concatenation turns a null size into "null" instead of throwing. Only the exact text "0"
		// shows the plain prompt; any other value shows e.g. chose + " 3 " + chose_item.
		if((""+size).equals("0")){
   			title.setText(getString(R.string.video_select_item));
   		} else{
   			title.setText(getString(R.string.chose)+" "+size+" "+getString(R.string.chose_item));
   		}
		
	}
	
	
	//全不选  
	public void allDisselected(View view) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.video_select_item));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
		
	}
	//删除视频  
	public void delect(View view) {
		
		// Counts selections straight from the buckets, so the confirmation dialog appears only
		// when at least one is marked.
		int selectItems=0;
		for(int j=0;j<videoBucketList.size();j++){
			if(videoBucketList.get(j).getIsSelected()){
				selectItems++;
			}
		}
		
		if(selectItems==0){
			Toast.makeText(ChooseVideoActivity.this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
			return;
		}
		
		showDelDialog();
		
		
		
	}

	private void showDelDialog(){
		
		// A dialog is not shown for an activity that is already finishing.
		if(isFinishing())return;
		
		final	AlertDialog mDialog = new AlertDialog.Builder(ChooseVideoActivity.this).create();
			mDialog.show();
			// The custom layout is placed into the dialog's window after show(), and its buttons
			// are then looked up through that window.
			mDialog.getWindow().setContentView(R.layout.dialog_delete);
			TextView del_content=(TextView) mDialog.getWindow().findViewById(R.id.del_content);
			del_content.setText(getString(R.string.sure_delete));
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Confirming hides the bar at once; onCompleted below then resets the
							// title, buttons and adapter.
							edit.setVisibility(View.VISIBLE);
							complete.setVisibility(View.GONE);
							hidden_buttom.setVisibility(View.GONE);

							 // Removing through the iterator allows deletion while iterating,
							 // where removing via the list would throw
							 // ConcurrentModificationException. Each removed bucket's folder,
							 // VIDEOPATH + bucketName, is deleted from disk with all its contents.
							 Iterator<VideoBucket> iter=videoBucketList.iterator();
				                while (iter.hasNext()) {
				                   VideoBucket s = iter.next();
				                   if(s.getIsSelected()){
				                	   iter.remove();
				                	   delete(new File(ChooseVideoActivity.VIDEOPATH+s.bucketName));  
				                   }
				                }
				 			 
				 			 adapter.setIsShow(false); 
							 adapter.notifyDataSetChanged(); 
							 mDialog.dismiss();
							 onCompleted(null);
							 
						}
					});
			
			 
		 
		
	}
	
	 @Override  
	    protected void onResume() {  
	        super.onResume();  
	        // helper is still null here if onCreate stopped early on an out-of-range position.
	        if (helper == null) {  
	            helper = new VideoHelper();  
	        }  
	        //初始化视频列表  
			initData();

			// A new receiver is registered on every resume and unregistered in onPause, so the two
			// calls stay paired.
			intentFilter=new IntentFilter();
			intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");

			broadcastReceiver=new CheckOfflineReceiver();
			registerReceiver(broadcastReceiver, intentFilter);
	    }  
	 
	 @Override
	 protected void onPause() {
		super.onPause();
		 if(broadcastReceiver != null)
			 unregisterReceiver(broadcastReceiver);
	 }
	 
	 /**
	  * Empties the current list, replaces the field with a fresh scan of VIDEOPATH and redraws.
	  * When called before initView, adapter is still null and only the field is set.
	  */
	 private void initData() {  
	        //初始化视频图片列表  
	        if(videoBucketList != null) {  
	        	videoBucketList.clear();  
	        }  
	        if (helper != null) {  
	        	videoBucketList = helper.getVideoBuckets(VIDEOPATH);  
	        }  
	        //刷新  
	        if (adapter != null) {  
	            adapter.notifyDataSetChanged();  
	        }  
	 }  
	 private void initView() {
	        gridView = (GridView) findViewById(R.id.gridview);
	        edit=(TextView)findViewById(R.id.edit);
	        complete=(TextView)findViewById(R.id.complete);
	        hidden_buttom=(LinearLayout)findViewById(R.id.hidden_buttom);
	        all_nornal=(ImageView)findViewById(R.id.all_nornal);
	        all_selected=(ImageView)findViewById(R.id.all_selected);
	        title=(TextView)findViewById(R.id.bucketName);
	        title.setText(getString(R.string.choose_local_video));
	        // The adapter gets the list loaded by initData, so initData must run first in
	        // onCreate.
	        adapter = new VideoBucketAdapter(this, videoBucketList);  
	        
	        gridView.setAdapter(adapter);  
	        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));  
	        gridView.setOnItemClickListener(new OnItemClickListener() {  
	  
	            @Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position,  
	                                    long id) {  
	            	// Browsing mode: a tap opens the bucket in VideoGridActivity, but only if it
	            	// holds at least one video. Edit mode: a tap toggles that bucket's selection.
	            	if(!isEditing){
	            	if (videoBucketList.get(position).videoList.size() != 0) {    
	                    //传集合和路径  
	                    Intent intent = new Intent(ChooseVideoActivity.this, VideoGridActivity.class);  
	                    // Passes the bucket's video list as a Serializable extra, along with its
	                    // full folder path, its name and the launch type; 100 is the request code.
	                    intent.putExtra("video", (Serializable) videoBucketList.get(position).videoList);
	                    intent.putExtra("VIDEOPATH", VIDEOPATH+videoBucketList.get(position).bucketName); 
	                    intent.putExtra("bucketName", videoBucketList.get(position).bucketName);
	                    intent.putExtra("type", type);
	                    startActivityForResult(intent, 100);     //100表示请求码  
	                }  
	            	}else{
	            		
	            		if(adapter.videoBucketList.get(position).getIsSelected()){
	            			adapter.disSelectedOne(position);
	            		}else{
	            			adapter.selectedOne(position);
	            		}
	            		
	            		
	            	}
	            }  
	  
	        });  
	       gridView.setOnItemLongClickListener(new OnItemLongClickListener() {  
	  
	            @Override  
	            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,  
	                                           long id) {    
	            	
	            	// A long press in browsing mode enters selection mode with the pressed bucket
	            	// already selected. Returning true consumes the press so no regular click
	            	// follows.
	            	if(!isEditing){
	            		onEdit(view);
	            		adapter.selectedOne(position);
	            	}
	            	return true;
	            }  
	        });   
	    }  
	 
		//删除视频
		 public static void delete (File file) {  
			    if (file.isFile()) {  
			        file.delete();  
			        return;  
			    }   
			    if(file.isDirectory()){  
			        File[] childFiles = file.listFiles();  
			        if (childFiles == null || childFiles.length == 0) {  
			            file.delete();  
			            return;  
			        }   
			        for (int i = 0; i < childFiles.length; i++) {  
			        	 delete(childFiles[i]);  
			        }  
			        file.delete();  
			    }  
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			
		}
		
	
}
