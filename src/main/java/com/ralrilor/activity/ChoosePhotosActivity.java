/*
 * Shows the image buckets under one device's pic directory in a grid and lets the user open a
 * bucket or, in edit mode, select buckets and delete their folders from disk. The position extra
 * picks an entry of Config.woanDeviceList, which fixes ImgPATH. ImageHelper.getImageBuckets reads
 * that path into dataList, and ImageBucketAdapter displays it. Edit mode starts with onEdit or a
 * long press and ends with onCompleted, the back key or goback; while it is on, taps toggle
 * selection instead of opening ImageGridActivity. onResume reloads the buckets and registers a
 * CheckOfflineReceiver, which stays registered until onPause.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.adapter.ImageBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.util.ImageHelper;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ChoosePhotosActivity extends SlideBackActivity {
	/**
	 * Static so that the static cancelSelectedAll and showSelectedAll can reach these icons
	 * without an instance. initView overwrites them, so they point at the views of whichever
	 * instance last ran initView.
	 */
	static ImageView all_selected;
	static ImageView all_nornal;
	TextView edit;
	TextView complete;
	LinearLayout hidden_buttom;
	GridView gridView;
	ImageBucketAdapter adapter;// 自建适配器
	List<ImageBucket> dataList;
	ImageHelper helper;
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	/**
	 * Static directory of the current device's pictures. It ends in a slash, so a bucket name can
	 * be appended directly.
	 */
	public static String ImgPATH = "";
	/**
	 * Static index into Config.woanDeviceList of the device being shown, read from the position
	 * extra.
	 */
	public static int position;
	public TextView title;
	/**
	 * True while the grid is in selection mode; it decides what taps, long presses, the back key
	 * and goback do.
	 */
	boolean isEditing = false;
	private IntentFilter intentFilter;
	private CheckOfflineReceiver broadcastReceiver;
	/**
	 * Value of the type extra, or -1 when it is absent; it is forwarded to ImageGridActivity.
	 */
	private int type;
	private boolean isPermission;

	/**
	 * Back handler: in edit mode it only leaves edit mode, otherwise it closes the screen.
	 */
	public void goback(View v) {
		if (isEditing) {
			onCompleted(null);
		} else {
			isEditing = false;
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 去除默认标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_image_bucket);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
                int option  = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option );
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		type = getIntent().getIntExtra("type", -1);
		isPermission = getIntent().getBooleanExtra("isPermission", false);
		// Only when isPermission is set and type is 2 does the window show over the lock screen,
		// turn the screen on and keep it on.
		if(isPermission&&type==2){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when the key is missing, so a missing position opens the first device.
		position = bundle.getInt("position");// 取值
		// Only a valid index sets ImgPATH, loads the buckets and builds the views; otherwise this
		// method sets up none of them.
		if(position < Config.woanDeviceList.size() && position >= 0){
			helper = new ImageHelper();
			// For example, a device whose getID() is abc gives PATH_APP/abc/pic/.
			ImgPATH = HomeActivity.PATH_APP + "/" + Config.woanDeviceList.get(position).getID() + "/pic/";
			initData();
			initView();
			MyApplication.getInstance().addActivity(this);
		}
	}

	/**
	 * 功能: 编辑模式
	 */
	public void onEdit(View view) {
		// With no buckets, edit mode is not entered at all.
		if (dataList == null || dataList.size() == 0) {
		} else {
			isEditing = true;
			edit.setVisibility(View.GONE);
			complete.setVisibility(View.VISIBLE);// 编辑状态出现顶部完成删除
			// The Y offset goes from one own height below to zero, so the bottom delete bar slides
			// up into place over 400 ms.
			final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ctrlAnimation.setDuration(400);
			// Posted with zero delay, so the bar is shown and animated on a later pass of the main
			// loop, after this method returns.
			hidden_buttom.postDelayed(new Runnable() {
				@Override
				public void run() {
					hidden_buttom.setVisibility(View.VISIBLE);// 编辑状态出现底部删除
					hidden_buttom.startAnimation(ctrlAnimation);// 动画

				}
			}, 0);

			all_nornal.setVisibility(View.VISIBLE);// 显示全选圆
			all_selected.setVisibility(View.GONE);
			title.setText(getString(R.string.select_item));// 标题
			// setIsShow(true) makes the adapter show its selection state, and notifyDataSetChanged
			// redraws the grid.
			adapter.setIsShow(true);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 功能: 完成
	 */
	public void onCompleted(View view) {
		isEditing = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		// Reverse of the animation in onEdit: Y goes from zero to one own height down.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.GONE);// 隐藏底部删除
				hidden_buttom.startAnimation(ctrlAnimation);// 动画

			}
		}, 0);
		title.setText(getString(R.string.choose_local_pic));// 标题
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 功能: 全选
	 */
	public void allSelected(View view) {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// The title places the bucket count between two string resources, joined by spaces, so
		// with 3 buckets it reads the first string, then 3, then the second string.
		title.setText(getString(R.string.chose) + " " + dataList.size() + " " + getString(R.string.chose_item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 功能:取消全选
	 */
	static public void cancelSelectedAll() {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}

	static public void showSelectedAll() {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}

	/**
	 * 功能: 全部不选
	 */
	public void allDisselected(View view) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.please_select));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 功能: 删除
	 */
	public void delect(View view) {
		// Deletion needs at least one selected bucket; the loop stops at the first one it finds.
		boolean isSelectOne = false;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected()) {
				isSelectOne = true;
				break;
			}
		}
		if (isSelectOne) {
			showDelDialog();
		} else {
			Toast.makeText(this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
		}
	}

	private void showDelDialog() {
		if (!isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_delete);
			TextView del_content = (TextView) mDialog.getWindow().findViewById(R.id.del_content);
			del_content.setText(getString(R.string.sure_delete));
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setVisibility(View.VISIBLE);
					complete.setVisibility(View.GONE);
					hidden_buttom.setVisibility(View.GONE);
					// The iterator's remove lets items leave dataList while the loop walks it, and
					// each removed bucket's folder, ImgPATH plus bucketName, is then deleted from
					// disk.
					for (Iterator<ImageBucket> iter = dataList.iterator(); iter.hasNext();) {
						ImageBucket s = iter.next();
						if (s.getIsSelected()) {
							iter.remove();
							delete(new File(ImgPATH + s.bucketName));
						}
					}
					adapter.setIsShow(false);
					adapter.notifyDataSetChanged();
					mDialog.dismiss();
					// onCompleted then leaves edit mode and resets the title and the adapter.
					onCompleted(null);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// helper can still be null here when onCreate skipped setup, so it is created before
		// initData runs.
		if (helper == null) {
			helper = new ImageHelper();
		}
		initData();
		// A new receiver is created on each resume and kept in broadcastReceiver, so onPause
		// unregisters the one from the latest onResume.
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
	 * Reloads buckets from ImgPATH: it clears the old list, replaces dataList with the list
	 * getImageBuckets returns, and tells the adapter to redraw if it exists.
	 */
	private void initData() {
		if (dataList != null) {
			dataList.clear();
		}
		if (helper != null) {
			dataList = helper.getImageBuckets(ImgPATH);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void initView() {

		gridView = (GridView) findViewById(R.id.gridview);
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (LinearLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		title = (TextView) findViewById(R.id.title);
		adapter = new ImageBucketAdapter(this, dataList);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside edit mode, a tap opens ImageGridActivity for that bucket with request
				// code 100, passing its image list, full path, name and type. A bucket with no
				// images does nothing.
				if (!isEditing) {
					if (dataList.get(position).imageList.size() == 0) {
						return;
					}
					Intent intent = new Intent(ChoosePhotosActivity.this, ImageGridActivity.class);
					intent.putExtra(EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
					intent.putExtra("IMAGEPATH", ImgPATH + dataList.get(position).bucketName);
					intent.putExtra("bucketName", dataList.get(position).bucketName);
					intent.putExtra("type", type);
					startActivityForResult(intent, 100);
				} else {
					// In edit mode, a tap toggles the bucket's selection through the adapter.
					if (adapter.dataList.get(position).getIsSelected()) {
						adapter.disSelectedOne(position);
					} else {
						adapter.selectedOne(position);
					}
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press outside edit mode enters it and selects the pressed bucket. The
				// method returns true in every case, so the long press is consumed.
				if (!isEditing) {
					onEdit(view);
					adapter.selectedOne(position);
				}
				return true;
			}
		});
	}

	/**
	 * Deletes depth first: files are deleted directly, and directories only after all their
	 * children, so each directory is empty when its own delete runs. The results of delete are
	 * ignored. A path that is neither a file nor a directory, such as one that does not exist, is
	 * left alone.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
			} else {
				for (int i = 0; i < childFiles.length; i++) {
					delete(childFiles[i]);
				}
				file.delete();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = false;
		// In edit mode, back only leaves edit mode and the key is reported as handled. Other keys,
		// and back outside edit mode, go to the default handling.
		if (isEditing && keyCode == KeyEvent.KEYCODE_BACK) {
			isBack = true;
			onCompleted(null);
		} else {
			isBack = super.onKeyDown(keyCode, event);
		}
		return isBack;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
