/*
 * Lists the pictures stored on a device's SD card for one chosen day and fetches them over a P2P
 * session through JNI. showList sends three list queries on a worker thread: the IR-prefixed date,
 * the bare date and the THEFT-prefixed date. The three-argument parseXml groups the returned file
 * names into Picture entries with index-aligned childData lists. The handler then swaps those
 * lists in on the main thread and rebuilds the expandable list. Tapping a group builds download
 * paths into strs, and downLoadBitmapThread fetches each picture into bitmaps before MSG_SHOW_PIC
 * starts SDPicViewerActivity; tapping a child fetches one picture through showPicThraed. A
 * LoadingDialog is shown before each network job and closed by the handler messages, and a key
 * press on it calls JNI.pauseCmd.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.datepicker.DatePickerDialog;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 功能：SDcard管理
 */
public class SDcardActivity extends FragmentActivity {
	/**
	 * Replaced by a new instance on each successful list load; the adapter reads the activity's
	 * current lists directly.
	 */
	private MyExpandableListViewAdapter adapter;
	private ExpandableListView expandableListView;
	public List<ImageItem> dataList;
	private TextView hint;

	private DatePickerDialog datePickerDialog;
	public static final String DATEPICKER_TAG = "datepicker";

	/**
	 * Together these size the receive buffer: 1280 * 720 * 2 = 1,843,200 bytes is the capacity
	 * handed to recvPicFromP2P for each picture.
	 */
	private int BMP_HD_WIDTH = 1280;
	private int BMP_HD_HEIGHT = 720;

	/**
	 * Reallocated for every download; after recvPicFromP2P returns a positive size, that many
	 * bytes are copied out of it.
	 */
	private ByteBuffer byteBuf;

	/**
	 * Set by showPicThraed; MSG_SHOW_PIC is sent only when decoding gives a non-null bitmap.
	 */
	private Bitmap Whobitmap;

	/**
	 * Download paths built by the group click listener and consumed in order by
	 * downLoadBitmapThread.
	 */
	private ArrayList<String> strs;
	/**
	 * Public static; downLoadBitmapThread fills it in the same order as strs, after recycling and
	 * clearing the bitmaps it held before.
	 */
	public static ArrayList<Bitmap> bitmaps;

	/**
	 * messageList and childData are index-aligned: group g's file names are childData.get(g). Both
	 * stay null until a list query fully succeeds, and are then replaced whole on the main thread.
	 */
	private ArrayList<Picture> messageList = null;
	private ArrayList<ArrayList<String>> childData = null;
	private TextView txtDate;
	private String dateAndTime_date = null;
	/**
	 * Set by the date picker callback; its yyyyMMdd form becomes dateNow.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
	private TextView fragment_message_tv_date;
	private String dateNow;

	private static final String TAG = "url";
	private Element resElement;
	private int POSITION_PLAYED = 0;
	private LoadingDialog loadingDlg;

	/**
	 * P2P session handle from the "Session" intent extra (-1 if absent), passed to every JNI call.
	 */
	private int Session = -1;
	public static final int DISMISS_DIALOG = 3; // 通知去除对话等待框
	/**
	 * Set when a single-picture fetch starts; while it is true, child taps do nothing. Only
	 * MSG_CON_P2P_ERR and a key press on the loading dialog clear it.
	 */
	boolean isLoading = false;
	boolean isDismissFromBack = false;
	/**
	 * Together with intent extra type 2, lets the window appear over the lock screen and keeps the
	 * screen on.
	 */
	private boolean isPermission = false;

	public static final int MSG_DISMISS_TOAST = 6;

	/**
	 * 通知图片
	 */
	public static final int MSG_SHOW_PIC = 5;

	/**
	 * 通知连接P2P失败
	 */
	public static final int MSG_CON_P2P_ERR = 4;

	/**
	 * 通知获取SD卡的列表成功
	 */
	public static final int MSG_LIST_SUCCESS = 1;

	/**
	 * 通知获取SD卡的列表失败
	 */
	public static final int MSG_LIST_FAIL = 2;

	public static final int MSG_P2PCHECK_ERR = 7;

	public static final int MSG_SHUT_DOWN = 8;

	private showPicThraed picThread = null;

	/**
	 * Created on the main thread while the activity is built, so worker threads route every UI
	 * change through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Any P2P failure from the worker threads lands here: the dialog closes, child taps
			// are re-enabled and device_error is shown.
			case MSG_CON_P2P_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				isLoading = false;
				Toast.makeText(SDcardActivity.this, getString(R.string.device_error), Toast.LENGTH_SHORT).show();
				break;

			case MSG_DISMISS_TOAST:
				break;

			// The picture data is already in bitmaps (group tap) or Whobitmap (child tap); the
			// viewer is started without extras.
			case MSG_SHOW_PIC:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Intent intent = new Intent(SDcardActivity.this, SDPicViewerActivity.class);
				startActivity(intent);

				break;

			case MSG_P2PCHECK_ERR:
				Log.i("url", "sd  MSG_P2PCHECK_ERR");
				Toast.makeText(SDcardActivity.this, getString(R.string.device_timeout), Toast.LENGTH_SHORT).show();

				Log.i("url", "MSG_P2PCHECK_ERR");

				// The timeout toast stays up for three seconds; then MSG_SHUT_DOWN finishes the
				// activity.
				new Thread() {
					public void run() {
						try {
							sleep(3000);
							handler.sendMessage(handler.obtainMessage(MSG_SHUT_DOWN));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();

				break;

			case MSG_SHUT_DOWN:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Log.i("url", "MSG_SHUT_DOWN");
				finish();
				break;

			case MSG_LIST_SUCCESS:

				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}

				// The bundle carries the queried yyyyMMdd date, which is shown as yyyy.MM.dd.
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.getString("date") != null) {
					fragment_message_tv_date.setText(formatDate(bundle.getString("date")));
				}

				if (childData != null) {
					Log.i(TAG, "childData.size():" + childData.size());
				}

				// showList posts the list swap before sending this message on the same handler, so
				// messageList here is already the new result. An empty result shows the hint
				// instead of the list.
				if (messageList != null) {
					if (messageList.size() == 0) {
						hint.setVisibility(View.VISIBLE);
						expandableListView.setVisibility(View.GONE);
					} else {
						hint.setVisibility(View.GONE);
						expandableListView.setVisibility(View.VISIBLE);
						adapter = new MyExpandableListViewAdapter(SDcardActivity.this);
						expandableListView.setAdapter(adapter);

						adapter.notifyDataSetChanged();
					}
				}

				break;
			}
		}
	};

	public int QR_WIDTH = 800;
	public int QR_HEIGHT = 800;

	private AlertDialog mDialog = null;

	public void goBack(View view) {
		finish();
	}

	/**
	 * showList runs before expandableListView is looked up, but its results arrive through the
	 * handler only after onCreate returns, so the view exists by then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "sdcard onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sdcard);
		MyApplication.getInstance().addActivity(this);
		// On Lollipop and newer the layout draws under a transparent status bar; on KitKat the
		// status bar is made translucent.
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
		Log.i("url", "onCreate"); // 打印日志

		// 将整个布局移动状态栏之下
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		int type = this.getIntent().getIntExtra("type", -1);
		isPermission = this.getIntent().getBooleanExtra("isPermission", false);
		if (isPermission) {
			if (type == 2) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			}
		}
		Calendar.getInstance();
		datePickerDialog = new DatePickerDialog(this, R.style.Theme_Dialog_NoTitle);
		// The picker's month goes straight into Calendar.MONTH and the day into DATE. The result
		// is formatted as eight digits, and the list reloads for that day.
		datePickerDialog.setOnOKClickListener(new DatePickerDialog.OnOKClickListener() {
			@Override
			public void onOKClick(int year, int month, int date) {
				dateAndTime.set(Calendar.YEAR, year);
				dateAndTime.set(Calendar.MONTH, month);
				dateAndTime.set(Calendar.DATE, date);
				dateNow = new SimpleDateFormat("yyyyMMdd").format(dateAndTime.getTime());
				showList(dateNow);
			}
		});

		txtDate = (TextView) findViewById(R.id.sd_date);
		fragment_message_tv_date = (TextView) findViewById(R.id.sd_tv_date);
		hint = (TextView) findViewById(R.id.sd_hint);

		/**
		 * 初始化时显示的是当天的数据
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// dateNow also forms the download paths in the click listeners. It changes as soon as a
		// date is queried, before that day's list arrives.
		dateNow = sdf.format(new Date());
		fragment_message_tv_date.setText(formatDate(dateNow));

		Session = this.getIntent().getIntExtra("Session", -1);
		// 显示列表
		showList(dateNow);

		expandableListView = (ExpandableListView) findViewById(R.id.expendlist);
		expandableListView.setGroupIndicator(null);

		// Builds one path per child. IR groups use "IR" + date + "/" + file, for example "IR" + D
		// + "/a" for child a on date D. Theft groups repeat "THEFT" + date + "/" + the group name
		// for every child, and other groups use date + "/" + file. Returning true keeps the group
		// from expanding.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				strs = new ArrayList<String>();
				bitmaps = new ArrayList<Bitmap>();
				for (int childPosition = 0; childPosition <= childData.get(groupPosition).size() - 1; childPosition++) {

					String str;
					if (messageList.get(groupPosition).type.equals("ir")) {
						str = "IR" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
					} else if(messageList.get(groupPosition).type.equals("theft")){
						str = "THEFT" + dateNow + "/" + messageList.get(groupPosition).name;
					}else {
						str = dateNow + "/" + childData.get(groupPosition).get(childPosition);
					}
					strs.add(str);

				}

				showLoading("");
				new downLoadBitmapThread().start();

				return true;
			}
		});

		// Before starting a new fetch, an earlier showPicThraed is joined on the main thread, so
		// at most one single-picture fetch runs at a time.
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				Log.i("url", "isLoading:" + isLoading);

				if (isLoading == false) {
					showLoading(getString(R.string.loading));

					isLoading = true;
					if (picThread == null) {
						picThread = new showPicThraed(groupPosition, childPosition);
						picThread.start();
					} else {
						try {
							picThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						picThread = null;
						picThread = new showPicThraed(groupPosition, childPosition);
						picThread.start();
					}
				}

				return true;
			}
		});

		adapter = new MyExpandableListViewAdapter(this);
		expandableListView.setAdapter(adapter);

	}

	/**
	 * Wraps an empty Intent with request code 1 and the caller's flags.
	 */
	public PendingIntent getDefaultIntent(int flags) {
		return PendingIntent.getActivity(this, 1, new Intent(), flags);
	}

	/**
	 * Input of eight or more characters gets dots after the year and month, so "yyyyMMdd" becomes
	 * "yyyy.MM.dd"; any extra characters stay in the day part. Shorter input is returned
	 * unchanged.
	 */
	public String formatDate(String date) {
		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, date.length());
			date = year + "." + month + "." + day;
		}
		return date;
	}

	/**
	 * The three queries run in sequence and are parsed with types "ir", "1" and "theft", so IR
	 * groups come first, then plain ones, then theft ones. The first null reply sends
	 * MSG_CON_P2P_ERR and stops; the lists are published only after all three replies arrive.
	 */
	void showList(String date) {
		System.out.println(date);
		showLoading(getString(R.string.loading));

		new Thread() {

			@Override
			public void run() {

				// Fresh lists are created on every query, so results from a previously chosen date
				// are dropped rather than merged. They are filled here and handed to the screen on
				// the main thread, so the shown list never reads them half filled.
				final ArrayList<Picture> messageList = new ArrayList<Picture>();
				final ArrayList<ArrayList<String>> childData = new ArrayList<ArrayList<String>>();

				int cmd = 0x40; // 获取SD卡列表

				String str;

				str = "IR" + date;
				String ret = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
				if (ret == null) {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				} else {
					Log.i(TAG, "0x40 IR ret=" + ret);
					parseXml(ret, "ir", messageList, childData);

					str = date;
					ret = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());

					if (ret == null) {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));

					} else {
						Log.i(TAG, "0x40 clode ret=" + ret);
						parseXml(ret, "1", messageList, childData);

						str = "THEFT" + date;
						ret = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());

						if (ret == null) {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));

						} else {
							Log.i(TAG, "0x40 clode ret=" + ret);
							parseXml(ret, "theft", messageList, childData);

							// 通知获取SD卡的列表成功
							Message message = handler.obtainMessage(MSG_LIST_SUCCESS);
							Bundle bundle = new Bundle();
							bundle.putString("date", date);
							message.setData(bundle);

							handler.post(new Runnable() {
								@Override
								public void run() {
									SDcardActivity.this.messageList = messageList;
									SDcardActivity.this.childData = childData;
								}
							});
							handler.sendMessage(message);
						}
					}
				}
			};
		}.start();
	}

	/**
	 * 解析SD卡文件列表，把同一时间的图片归为一组
	 * @param xmlStr
	 * @param type
	 * @param messageList the groups are added here
	 * @param childData each group's file names are added here, index-aligned with messageList
	 * @return
	 */
	private int parseXml(String xmlStr, String type, ArrayList<Picture> messageList, ArrayList<ArrayList<String>> childData) {

		// Walks the "fn" elements from last to first and uses each name's first six characters as
		// a time key. The key is checked against the names one and two positions earlier, and the
		// furthest name that contains it starts a group of up to three. For example, with names
		// [a, b, c] and c's key found in a, one group [a, b, c] named c is added and the index
		// skips past a. If the key is found only in b, the group is [b, c]; otherwise c stands
		// alone. Groups are appended to the caller's lists, an exception ends the parse keeping
		// the groups already added, and the result is always 0.
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			try {
				// Any document with a DOCTYPE declaration is rejected; a parser without this
				// feature only logs the error and parses on.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();

			Document document = builder.parse(is);
			Element root = document.getDocumentElement();

			NodeList statuslist = root.getElementsByTagName("fn");
			Log.i(TAG, "statuslist.getLength()=" + statuslist.getLength());

			for (int i = statuslist.getLength() - 1; i >= 0; i--) {
				resElement = (Element) statuslist.item(i);
				String name = resElement.getFirstChild().getNodeValue();
				// A name shorter than six characters makes substring throw, which ends the whole
				// parse through the catch below.
				String time = name.substring(0, 6);

				Log.i(TAG, name);
				if (i >= 2 && (statuslist.item(i - 2) != null)) {//表示后面有至少两张图片
					String name03 = ((Element) statuslist.item(i - 2)).getFirstChild().getNodeValue();
					String name02 = ((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue();
					String name01 = ((Element) statuslist.item(i)).getFirstChild().getNodeValue();

					if (name03.contains(time)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						messageList.add(item);

						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i - 2)).getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
						childData.add(names);

						// Together with the loop's own decrement, this skips the two names just
						// absorbed into the group.
						i = i - 2;
					} else if (name02.contains(time)) {

						Picture item = new Picture();
						item.type = type;
						item.name = name;
						messageList.add(item);

						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
						childData.add(names);

						i = i - 1;
					} else if (name01.contains(time)) {

						Picture item = new Picture();
						item.type = type;
						item.name = name;
						messageList.add(item);

						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
						childData.add(names);
					}
				} else if ((i == 1) && (statuslist.item(i - 1) != null)) {
					String name02 = ((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue();
					String name01 = ((Element) statuslist.item(i)).getFirstChild().getNodeValue();

					if (name02.contains(time)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						messageList.add(item);

						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue());
						names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
						childData.add(names);

						i = i - 1;
					} else if (name01.contains(time)) {
						Picture item = new Picture();
						item.type = type;
						item.name = name;
						messageList.add(item);

						ArrayList<String> names = new ArrayList<String>();
						names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
						childData.add(names);
					}
				} else if (i == 0) {
					Picture item = new Picture();
					item.type = type;
					item.name = name;
					messageList.add(item);

					ArrayList<String> names = new ArrayList<String>();
					names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
					childData.add(names);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * name holds the group's highest-index file name, whose first six characters are shown as a
	 * time; type is "ir", "1" or "theft" from showList.
	 */
	private class Picture {
		public String name = null;
		public String type = null;
	}

	/**
	 * Each call makes and shows a new dialog and stores it in loadingDlg, so later dismiss calls
	 * reach only the newest one.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();

		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				isDismissFromBack = true;
				isLoading = false;
				JNI.pauseCmd();

				return true;
			}
		});

	}

	@Override
	public void onResume() {
		Log.d(TAG, "sdcard onResume()");
		super.onResume();

	}

	@Override
	public void onPause() {
		Log.d(TAG, "sdcard onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "sdcard onStop()");

		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "sdcard onDestroy()");
		super.onDestroy();

		// A dialog still showing is dismissed so it does not outlive the activity's window.
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}

	}

	public void pickDate(View view) {
		// The OK callback set in onCreate reloads the list for the chosen day.
		datePickerDialog.show();
	}

	/**
	 * The holder classes cache a row's child views in its tag so recycled rows skip findViewById.
	 */
	class ItemHolder {
		public TextView item;
	}

	class GroupHolder {
		public TextView time;
		public TextView type;
		public ImageView img;
	}

	class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

		private Context context;

		public MyExpandableListViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getGroupCount() {
			// Counts are 0 while the lists are null, that is, before the first successful query.
			return messageList == null ? 0 : messageList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childData == null ? 0 : childData.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return messageList == null ? null : messageList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childData == null ? null : childData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions; hasStableIds below reports them as stable.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sd_expendlist_group, null);
				groupHolder = new GroupHolder();
				groupHolder.time = (TextView) convertView.findViewById(R.id.time);
				groupHolder.type = (TextView) convertView.findViewById(R.id.type);
				groupHolder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			groupHolder.img.setBackgroundResource(R.drawable.sd_right);

			String time = messageList.get(groupPosition).name;
			// The name's first six characters are shown as HH:MM:SS; for example, "083015..."
			// becomes "08:30:15".
			groupHolder.time.setText(getString(R.string.time) + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6));
			groupHolder.type.setTextColor(getResources().getColor(R.color.my_black_word));

			// IR groups get the type2 label in red; plain and theft groups both get the type1
			// label in black.
			if (messageList.get(groupPosition).type.equals("ir")) {
				groupHolder.type.setText(getString(R.string.type) + getString(R.string.type2));

				groupHolder.type.setTextColor(getResources().getColor(R.color.red));

			} else {
				groupHolder.type.setText(getString(R.string.type) + getString(R.string.type1));

			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			return null;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * childPosition -1 selects the group's own name as the path. The steps are a 0x41 request, a
	 * one-argument parseXml check of the reply's Result, a receive into a 1280*720*2 buffer and a
	 * decode into Whobitmap. A null reply, a nonzero check or a size of 0 or less sends
	 * MSG_CON_P2P_ERR; a null decode sends no message.
	 */
	class showPicThraed extends Thread {

		int groupPosition;
		int childPosition;

		public showPicThraed(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		public void run() {

			String str;
			int cmd = 0x41; // 获取SD卡图片
			if (childPosition == -1) {
				if (messageList.get(groupPosition).type.equals("ir")) {
					str = "IR" + dateNow + "/" + messageList.get(groupPosition).name;
				} else if(messageList.get(groupPosition).type.equals("theft")){
					str = "THEFT" + dateNow + "/" + messageList.get(groupPosition).name;
				} else {
					str = dateNow + "/" + messageList.get(groupPosition).name;
				}
			} else {
				if (messageList.get(groupPosition).type.equals("ir")) {
					str = "IR" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				} else if(messageList.get(groupPosition).type.equals("theft")){
					str = "THEFT" + dateNow + "/" + messageList.get(groupPosition).name;
				}  else {
					str = dateNow + "/" + childData.get(groupPosition).get(childPosition);
				}
			}

			String ret = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());

			if (ret == null) {
				// 连接P2P失败
				handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));

			} else {

				if (parseXml(ret) != 0) {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));

				} else {
					byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);
					int size;
					size = JNI.recvPicFromP2P(Session, 6, byteBuf);
					// No data received: nothing is shown, and the error closes the loading dialog.
					if (size <= 0) {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					} else {
						// 把图片显示到界面上
						byte[] bytes = new byte[size];
						byteBuf.get(bytes, 0, size);
						Whobitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						if (Whobitmap != null) {
							handler.sendMessage(handler.obtainMessage(MSG_SHOW_PIC));
						}
					}
				}
			}
		};
	};

	class downLoadBitmapThread extends Thread {

		/**
		 * Fetches the strs paths in order with the same request, check and receive steps as
		 * showPicThraed. The first failure sends MSG_CON_P2P_ERR and returns, leaving bitmaps with
		 * only the pictures fetched so far. Decoded results, null included, are added in order,
		 * and MSG_SHOW_PIC is sent only after every path succeeds.
		 */
		public void run() {

			if (bitmaps != null) {
				for (Bitmap b : bitmaps) {
					b.recycle();
				}
				bitmaps.clear();
			}

			for (int i = 0; i < strs.size(); i++) {
				int cmd = 0x41; // 获取SD卡图片
				String str = strs.get(i);
				Log.i("url", "地址：" + str);
				String ret = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());

				if (ret == null) {
					// 连接P2P失败
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					return;

				} else {

					if (parseXml(ret) != 0) {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						return;

					} else {
						byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);
						int size;
						size = JNI.recvPicFromP2P(Session, 6, byteBuf);
						if (size <= 0) {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
							return;
						} else {
							byte[] bytes = new byte[size];
							byteBuf.get(bytes, 0, size);
							bitmaps.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
						}
					}
				}
			}

			// 通知显示图片
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_PIC));
		};
	};

	/**
	 * Shows the bitmap full screen in a dialog that closes on a tap on the image or outside it;
	 * nothing is shown if the activity is finishing.
	 */
	private void checkPicture(final Bitmap Whobitmap) {
		if (!this.isFinishing()) {
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
			ImageView imgView = new ImageView(this);

			imgView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			imgView.setImageBitmap(Whobitmap);
			dialog.setContentView(imgView);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			imgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		}

		return;
	}

	/**
	 * Requires exactly one "Result" element and returns -1 for any other count. A nonzero integer
	 * value is returned as is, so "<Result>3</Result>" gives 3. A zero value returns 0, and so
	 * does any exception, including a non-numeric value rejected by Integer.parseInt.
	 */
	private int parseXml(String xmlStr) {
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();

			Document document = builder.parse(is);

			NodeList nodelist = document.getDocumentElement().getElementsByTagName("Result");

			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}

			Element resElement = (Element) nodelist.item(0);
			int result = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (result == 0) {

			} else {
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

}
