/*
 * Shows one bucket of videos in a grid and lets the user select and delete video files from it.
 * onCreate reads the video list, folder path and bucket name from the launching Intent, and
 * initView hands that same list to a VideoGridAdapter. A long press or onEdit switches the adapter
 * into selection display and slides in a bottom bar; onCompleted reverses this, and goback and the
 * back key route through onCompleted while editing. Deletion runs delect, then showDelDialog, then
 * the confirm button, which removes the selected items from the list and deletes the matching
 * files under path.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.adapter.VideoGridAdapter;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.VideoItem;
import com.ralrilor.component.CheckOfflineReceiver;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

// 视频列表界面
public class VideoGridActivity extends SlideBackActivity {
	GridView gridView;
	TextView edit, bucketName, complete;
	ImageView all_nornal, all_selected;
	LinearLayout hidden_buttom;
	private IntentFilter intentFilter;
	private CheckOfflineReceiver broadcastReceiver;

	VideoGridAdapter adapter;
	/**
	 * Static, and the same object the adapter displays, so removals in the delete dialog show in
	 * the grid after notifyDataSetChanged.
	 */
	static ArrayList<VideoItem> videoItemList;
	String path;
	static String strBucketName;
	/**
	 * True between onEdit and onCompleted; public and static, so it can be read outside this
	 * activity, and onCreate resets it so each new instance starts out of edit mode.
	 */
	public static boolean isEditing = false;

	/**
	 * While editing, this leaves edit mode instead of closing the screen.
	 */
	public void goback(View view) {
		if (isEditing) {
			onCompleted(null);
		} else {
			isEditing = false;
			finish();
		}
	}

	/**
	 * 返回事件处理 返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not happen while
		// editing.
		if (isEditing && keyCode == KeyEvent.KEYCODE_BACK) {
			onCompleted(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isEditing = false;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.act_video_grid);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}

		}
		// 手机上状态栏的高度
		LayoutParams p = (LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		// The window draws under the status bar (layout-fullscreen from Lollipop, translucent
		// status on KitKat), so the title bar is pushed down by the status bar height.
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();// 手机上状态栏的高度
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		// A type of 2 lets this screen show over the lock screen, turn the display on, dismiss the
		// keyguard and keep the screen on.
		if(getIntent().getIntExtra("type", -1)==2){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// May be null if the extra is absent; onEdit checks for null, and most other methods
		// assume a list.
		videoItemList = (ArrayList<VideoItem>) getIntent().getSerializableExtra("video");
		path = getIntent().getStringExtra("VIDEOPATH");
		Log.i("woan", "某个视频集合的路径：" + path);
		bucketName = (TextView) findViewById(R.id.bucketName);
		strBucketName = getIntent().getStringExtra("bucketName");
		// formatDate calls length() on its argument, so the bucketName extra must be present.
		bucketName.setText(formatDate(strBucketName));
		initView();
		MyApplication.getInstance().addActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// isPlay is reset to false on every resume.
		SharedPreferences preferences = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit(); // 获取编辑器
		editor.putBoolean("isPlay", false);
		editor.commit();
		Log.i("woan", "VideoGrid onresume");
		// The offline receiver is registered on each resume and unregistered in onPause, so it
		// only listens while this screen is in front.
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
		broadcastReceiver = new CheckOfflineReceiver();
		registerReceiver(broadcastReceiver, intentFilter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}
	/**
	 * Inserts dots after the first four and the next two characters when the string has at least
	 * eight; the rest stays together, e.g. "123456789" becomes "1234.56.789". Shorter strings are
	 * returned unchanged.
	 */
	public String formatDate(String date) {
		String rst = date;
		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, date.length());
			rst = year + "." + month + "." + day;
		}

		return rst;
	}

	public void onEdit(View view) {
		// 视频数量为0时无法进入编辑模式
		if (videoItemList == null || videoItemList.size() == 0) {
			return;
		}
		isEditing = true;
		edit.setVisibility(View.GONE);
		complete.setVisibility(View.VISIBLE);
		bucketName.setText(getString(R.string.video_select_item));
		// Slides the bar from one of its own heights below its place up to its final position over
		// 400 ms.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		ctrlAnimation.setDuration(400);
		// Posted with zero delay, so the bar becomes visible and starts animating on a later pass
		// of the view's message queue.
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.VISIBLE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		adapter.setIsShow(true);
		adapter.notifyDataSetChanged();
	}

	public void onCompleted(View view) {
		isEditing = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		// Slides the bar down by its own height; the bar is set to GONE just before this animation
		// starts.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.GONE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		bucketName.setText(formatDate(strBucketName));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();

	}

	public void allSelected(View view) {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// Every item becomes selected, so the title count is the full list size.
		bucketName.setText(getString(R.string.chose) + " " + videoItemList.size() + " " + getString(R.string.chose_item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * This method and showSelectedAll only swap the two select-all icons and leave the selection
	 * and the title untouched.
	 */
	public void cancelSelectedAll() {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}

	public void showSelectedAll() {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}

	/**
	 * size arrives as text: "0" shows the selection prompt, any other value such as "3" shows the
	 * chose, count, chose_item title.
	 */
	public void setTitle(String size) {
		if (size.equals("0")) {
			bucketName.setText(getString(R.string.video_select_item));
		} else {
			bucketName.setText(getString(R.string.chose) + " " + size + " " + getString(R.string.chose_item));
		}

	}

	public void allDisselected(View view) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		bucketName.setText(getString(R.string.video_select_item));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}

	public void delect(View view) {
		boolean flag = false;
		// The loop stops at the first selected item, so the dialog opens only once; with nothing
		// selected a toast asks the user to pick one.
		for (int i = 0; i < videoItemList.size(); i++) {
			if (videoItemList.get(i).getIsSelected()) {
				flag = true;
				showDelDialog();
				break;
			}
		}
		if (!flag) {
			Toast.makeText(VideoGridActivity.this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
		}
	}

	private void showDelDialog() {
		// No dialog is built for an activity that is already finishing.
		if (!isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			// The layout is set after show() so it replaces the dialog's default content.
			mDialog.getWindow().setContentView(R.layout.dialog_delete);
			TextView msgText = (TextView) mDialog.getWindow().findViewById(R.id.del_content);
			msgText.setText(getString(R.string.verify_to_delete));
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setVisibility(View.VISIBLE);
					complete.setVisibility(View.GONE);
					hidden_buttom.setVisibility(View.GONE);
					// Removing through the iterator avoids the ConcurrentModificationException
					// that list.remove inside a for-each loop would raise.
					Iterator<VideoItem> iter = videoItemList.iterator();
					while (iter.hasNext()) {
						VideoItem s = iter.next();
						if (s.getIsSelected()) {
							iter.remove();
							// The item leaves the list whether or not the file delete succeeds,
							// since the delete result is not checked.
							File file = new File(path + "/" + s.videoName);
							file.delete();
						}
					}
					adapter.setIsShow(false);
					adapter.notifyDataSetChanged();
					mDialog.dismiss();
					// onCompleted restores the bucket title, clears isEditing and plays the
					// slide-out animation.
					onCompleted(null);
				}
			});
		}
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new VideoGridAdapter(this, videoItemList);

		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (LinearLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An item click only refreshes the grid.
				adapter.notifyDataSetChanged();
			}
		});

		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				onEdit(view);
				return true;
			}
		});
	}

	protected void onDestroy() {
		// isPlay is cleared again on destroy, here opened with MODE_PRIVATE under the same
		// preference name.
		SharedPreferences preferences = getSharedPreferences("sanzhonghuichuang", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit(); // 获取编辑器
		editor.putBoolean("isPlay", false);
		editor.commit();
		super.onDestroy();
	}

}
