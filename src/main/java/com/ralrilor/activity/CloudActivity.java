/*
 * Lists one day's camera pictures for the device whose id arrives in the intent's "id" extra,
 * reading them from an S3 bucket and showing them newest first, and deletes them one entry, one
 * day or all at a time. Loading and deleting run on background threads that fill shared fields and
 * then post codes to the main-thread handler, which closes the loading dialog and rebuilds the
 * list from those fields. The bucket settings in Constants are fetched and parsed first whenever
 * any of them is empty. The day in dateNow and the four isShowBy flags decide what the handler
 * shows, and the date picker and sort menu change them and ask for a reload or a redisplay.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.datepicker.DatePickerDialog;
import com.ralrilor.datepicker.DatePickerDialog.OnOKClickListener;
import com.ralrilor.util.Constants;
import com.ralrilor.util.MyUtils;
import com.ralrilor.util.Util;
import com.ralrilor.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CloudActivity extends Activity implements OnTouchListener {
	/**
	 * Codes handled by handler: a finished load, a failed delete, a settings or network failure,
	 * and a request to reload the list.
	 */
	private static final int MSG_LIST_SUCCESS = 1;
	private static final int MSG_LIST_FAIL = 2;
	private static final int DISMISS_DIALOG = 3;
	private static final int MSG_SHOW_LIST = 4;
	private ListView listView;
	private MessageAdapter adapter;
	private TransferUtility transferUtility = null;
	private AmazonS3Client s3 = null;
	/**
	 * Entries of the shown day, split by type. A load replaces all three together, and
	 * MSG_LIST_SUCCESS reads them to build the list.
	 */
	private ArrayList<Message> pickedDatas = null;
	private ArrayList<Message> missedDatas = null;

	private ArrayList<Message> pirDatas = null;


	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LoadingDialog loadingDlg;
	/**
	 * Device id from the intent; it is the first segment of every S3 prefix this screen lists.
	 */
	private String DEVID = null;


	private TextView hint;
	private int POSITION_PLAYED;

	private String idoorPath;
	private String dateNow;
	private DatePickerDialog datePickerDialog;
	/**
	 * Exactly one of these four flags is true at a time; they pick which lists the handler shows
	 * and which checkmark the sort menu draws.
	 */
	private boolean isShowByTime = true;
	private boolean isShowByPicked = false;
	private boolean isShowByMissed = false;
	private boolean isShowByIR = false;

	public void goBack(View v) {
		finish();
	}

	/**
	 * Sets up the window, the date picker and the image options, then loads today's entries.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cloud);
		// From Lollipop the layout is drawn under a transparent status bar; on KitKat the bar is
		// made translucent instead.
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
		Log.i("url", "onCreate");
		// The layout reaches under the status bar, so the title row is pushed down by the status
		// bar height to stay visible.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

		DEVID = getIntent().getStringExtra("id");
		datePickerDialog = new DatePickerDialog(this, R.style.Theme_Dialog_NoTitle);
		datePickerDialog.setOnOKClickListener(new OnOKClickListener() {

			@Override
			public void onOKClick(int year, int month, int day) {
				// The month goes into Calendar.MONTH unchanged, so the picker must give it
				// zero-based (0 = January).
				dateAndTime.set(Calendar.YEAR, year);
				dateAndTime.set(Calendar.MONTH, month);
				dateAndTime.set(Calendar.DATE, day);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// The picked day becomes the "yyyyMMdd" string used in S3 prefixes and in the
				// play.db lookups, then the list for it is loaded.
				dateNow = sdf.format(dateAndTime.getTime());
				getAllDataFromS3();
			}
		});
		MyApplication.getInstance().addActivity(this);

		listView = (ListView) findViewById(R.id.fragment_message_listview);
		hint = (TextView) findViewById(R.id.fragment_message_hint);

		findViewById(R.id.pick_date).setOnTouchListener(this);
		findViewById(R.id.linearlayout_pick_sort).setOnTouchListener(this);

		imageLoader = ImageLoader.getInstance(); // 获取图片加载实例
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img).showImageForEmptyUri(io.vov.vitamio.R.drawable.ic_launcher)
				.showImageOnFail(io.vov.vitamio.R.drawable.ic_launcher).cacheInMemory(true).imageScaleType(ImageScaleType.NONE).cacheOnDisc(true).build();

		// dateNow starts as today, so the first load shows today's entries.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		dateNow = sdf.format(new Date());
		getAllDataFromS3();
	}

	/**
	 * Drops from s3objList every summary whose key contains the name of a file in the local folder
	 * idoorPath + path. Within that scan, any key containing "02.jpg" or "03.jpg" is dropped too,
	 * so those go only when the folder holds at least one file. With no folder the list comes back
	 * unchanged; the same list object is changed and returned.
	 */
	private List<S3ObjectSummary> removeExistingFiles(List<S3ObjectSummary> s3objList, String path) {
		File temp;
		temp = new File(idoorPath + path);
		if (temp != null && temp.exists()) {
			File[] files = temp.listFiles();
			Log.i("url", "files=" + files.length);
			for (File f : files) {
				for (Iterator<S3ObjectSummary> it = s3objList.iterator(); it.hasNext();) {
					S3ObjectSummary s = it.next();
					if (s.getKey().contains(f.getName())) {
						it.remove();
					} else if (s.getKey().contains("02.jpg") || s.getKey().contains("03.jpg")) {
						it.remove();
					}
				}
			}
		}
		return s3objList;
	}

	/**
	 * Returns true when table receive in the private database play.db has a row whose time column
	 * equals the given string. The cursor and database are closed on both branches before
	 * returning.
	 */
	public boolean query(String time) {
		boolean isExist = false;
		Log.i("url", "query time1=" + time);
		SQLiteDatabase db = openOrCreateDatabase("play.db", MODE_PRIVATE, null);
		Cursor mCursor = db.rawQuery("SELECT * FROM receive WHERE time = ?", new String[] { time });
		if (mCursor.moveToNext()) {
			int _id = mCursor.getInt(mCursor.getColumnIndex("_id"));
			String mtime = mCursor.getString(mCursor.getColumnIndex("time"));
			isExist = true;
			mCursor.close();
			if (db != null) {
				db.close();
			}
		} else {
			mCursor.close();
			if (db != null) {
				db.close();
			}
		}
		return isExist;
	}

	/**
	 * Inserts dots after the year and month: "12345678" gives "1234.56.78". Anything past eight
	 * characters stays in the last part, and a string shorter than eight is returned as is.
	 */
	public String formatDate(String date) {
		String s = date;
		if (s.length() >= 8) {
			String y = s.substring(0, 4);
			String m = s.substring(4, 6);
			String d = s.substring(6, s.length());
			s = y + "." + m + "." + d;
		}
		return s;
	}

	/**
	 * Inserts colons after two and four characters: "143012" gives "14:30:12". Any extra
	 * characters stay in the seconds part, and a string shorter than six is returned unchanged.
	 */
	public String formatTime(String time) {
		String s = time;
		if (s.length() >= 6) {
			String h = s.substring(0, 2);
			String m = s.substring(2, 4);
			String ss = s.substring(4);
			s = h + ":" + m + ":" + ss;
		}
		return s;
	}

	/**
	 * A null or empty list shows the hint with the day and the no-record text and hides the list.
	 * Otherwise a new adapter is built around the given list, so the adapter holds that list
	 * itself, not a copy.
	 */
	public void showListByData(ArrayList<Message> messageDatas) {
		if (messageDatas != null) {
			if (messageDatas.size() == 0) {
				hint.setVisibility(View.VISIBLE);
				hint.setText(formatDate(dateNow) + "\n" + getString(R.string.no_record));
				listView.setVisibility(View.GONE);
			} else {
				hint.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter = new MessageAdapter(messageDatas);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			hint.setVisibility(View.VISIBLE);
			hint.setText(formatDate(dateNow) + "\n" + getString(R.string.no_record));
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the main thread, so every view change after a background load or delete goes through
	 * here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_LIST_SUCCESS:
				if (loadingDlg != null) {
					// While the activity is finishing, the dialog is left open and the list is not
					// rebuilt.
					if (isFinishing()) {
						break;
					}
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				// By-time mode merges all three lists; null lists are skipped, so it also works
				// before any load has run.
				if (isShowByTime) {
					ArrayList<Message> allDate = new ArrayList<>();
					if (pickedDatas != null) {
						allDate.addAll(pickedDatas);
					}
					if (pirDatas != null) {
						allDate.addAll(pirDatas);
					}
					if (missedDatas != null) {
						allDate.addAll(missedDatas);
					}
					if (allDate.size() != 0) {
						Collections.sort(allDate, new Comparator<Object>() {
							@Override
							public int compare(Object object1, Object object2) {
								// Arguments are swapped, so the six-digit "HHmmss" strings sort
								// newest first: "143012" comes before "091500".
								return ((RuleBasedCollator) Collator.getInstance(Locale.CHINA)).compare(((Message) object2).time,
										((Message) object1).time);
							}
						});
					}
					// An empty merge is turned into null; showListByData treats both the same way
					// and shows the hint.
					if (allDate.size() == 0) {
						allDate = null;
					}
					showListByData(allDate);
				} else if (isShowByPicked) {
					showListByData(pickedDatas);
				} else if (isShowByMissed) {
					showListByData(missedDatas);
				} else if (isShowByIR) {
					showListByData(pirDatas);
				}
				break;
			// Only the loading dialog is closed; the list on screen stays as it was.
			case MSG_LIST_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				break;
			// Settings could not be fetched or parsed: the dialog closes, a network error toast
			// shows, and the list is replaced by the no-record hint.
			case DISMISS_DIALOG:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.network_connect_err), Toast.LENGTH_SHORT).show();
				hint.setVisibility(View.VISIBLE);
				hint.setText(formatDate(dateNow) + "\n" + getString(R.string.no_record));
				listView.setVisibility(View.GONE);
				break;
			// Sent after deletions so the current day is listed again from the bucket.
			case MSG_SHOW_LIST:
				getAllDataFromS3();
				break;
			}
		}
	};

	/**
	 * Working copy of one listing, shared by getPIRData and getRecordData; each clears it before
	 * filling it, so they must run one after the other, as the load thread does.
	 */
	private List<S3ObjectSummary> s3ObjList = null;

	/**
	 * 从s3端获取所有数据
	 */
	public void getAllDataFromS3() {
		// With no devices nothing is listed; MSG_LIST_SUCCESS redisplays whatever lists are
		// already loaded, which on the first load are null and give the hint.
		if (Config.woanDeviceList.size() <= 0) {
			handler.sendMessage(handler.obtainMessage(MSG_LIST_SUCCESS));
		} else {
			// showLoading makes a dialog only when none is open.
			showLoading(MyApplication.getInstance().getString(R.string.loading));
			new Thread() {
				@Override
				public void run() {

					// Settings are fetched once; when all five are filled in, later loads go
					// straight to the listing.
					if (Constants.AWS_ID.equals("") || Constants.AWS_KEY.equals("") || Constants.BUCKET_NAME.equals("")
							|| Constants.BUCKET_REGION.equals("") || Constants.AWS_URL_HEAD.equals("")) {

						Log.i("url", "获取参数");
						String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
						// The request carries the first device's id, sent through JNI.getString
						// with the saved TMS_IP value; a null reply means no settings, so the
						// error path runs.
						String xmlstr = getStrOfAws(Config.woanDeviceList.get(0).getID());
						String result = JNI.getString(tms_ip, ';', xmlstr, xmlstr.length());
				
						if (result == null) {
							Log.i("url", "getAllDataFromS3 is null");
							handler.sendMessage(handler.obtainMessage(DISMISS_DIALOG));
							return;
						}
						// parseXml fills Constants; any nonzero result stops the load with the
						// error message.
						int res = parseXml(result);
						if (res != 0) {
							handler.sendMessage(handler.obtainMessage(DISMISS_DIALOG));
							return;
						}
					}

					// New lists each load: the ones an adapter shows are left as they are until
					// MSG_LIST_SUCCESS sets the new ones.
					pickedDatas = new ArrayList<>();
					missedDatas = new ArrayList<>();
					pirDatas = new ArrayList<>();
					// Motion-sensor pictures sit under "<id>/IR<day>", ordinary ones under
					// "<id>/<day>". The PIR pass runs first, and both reuse s3ObjList.
					String prefix = DEVID + "/" + "IR" + dateNow;
					getPIRData(prefix);
					prefix = DEVID + "/" + dateNow;
					getRecordData(prefix);
					// Posted even when a listing failed; the failed list then stays empty and
					// shows nothing.
					handler.sendMessage(handler.obtainMessage(MSG_LIST_SUCCESS));
				}
			}.start();
		}
	}

	/**
	 * Lists the keys under prefix and turns each "01.jpg" key into an entry whose type comes from
	 * play.db. The S3 client and transfer utility are made on first use and kept in fields.
	 */
	private void getRecordData(String prefix) {
		if (s3 == null) {
			s3 = Util.getS3Client(this);
		}
		if (transferUtility == null) {
			transferUtility = Util.getTransferUtility(this);
		}
		// Clearing it rather than making a new list keeps the same object that getPIRData also
		// uses.
		if (s3ObjList != null) {
			s3ObjList.clear();
		} else {
			s3ObjList = new CopyOnWriteArrayList<>();
		}
		s3ObjList.clear();
		try {
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(Constants.BUCKET_NAME)
					.withPrefix(prefix);
			// One listObjects call returns at most 1000 summaries, and only this one call is made.
			List<S3ObjectSummary> s3objList = s3.listObjects(listObjectsRequest).getObjectSummaries();
			// S3 lists keys in ascending order; copying them backwards puts the latest times
			// first.
			for (int j = s3objList.size() - 1; j >= 0; j--) {
				s3ObjList.add(s3objList.get(j));
			}
			Log.i("url", "sss=" + s3ObjList.size());
		} catch (AmazonServiceException e) {
			e.printStackTrace();
			Log.i("url", e.getErrorMessage());
		} catch (AmazonClientException e) {
			e.printStackTrace();
			Log.i("url", e.getMessage());
		}
		// On a listing error s3ObjList is already empty, so no entries are built.
		for (S3ObjectSummary s3Summary : s3ObjList) {
			Log.i("url", "key" + s3Summary.getKey());
			// Only the 01 picture makes an entry; the 02 and 03 pictures are attached to it below.
			if (s3Summary.getKey().endsWith("01.jpg")) {
				Message msg = new Message();
				String key = s3Summary.getKey();
				// The last twelve characters of a key hold the time and suffix: "14301201.jpg"
				// gives time "143012".
				msg.time = key.substring(key.length() - 12, key.length() - 6);
				// A row in play.db for the day plus that time marks the entry PICKED; otherwise it
				// is MISSED.
				if (query(dateNow + msg.time)) {
					msg.type = "PICKED";
				} else {
					msg.type = "MISSED";
				}
				msg.key1 = key;
				msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + key;
				// Finds the 02 and 03 pictures by their key containing the same time; either may
				// stay null when not found.
				for (S3ObjectSummary obj : s3ObjList) {
					if (obj.getKey().equals(key)) {
						continue;
					}
					if (obj.getKey().contains(msg.time)) {
						if (obj.getKey().endsWith("02.jpg")) {
							msg.key2 = obj.getKey();
							msg.url02 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + obj.getKey();
						}
						if (obj.getKey().endsWith("03.jpg")) {
							msg.key3 = obj.getKey();
							msg.url03 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + obj.getKey();
						}
					}
					// Stops scanning once both partner pictures are found.
					if (msg.url02 != null && msg.url03 != null) {
						break;
					}
				}

				if (msg.type.equals("PICKED")) {
					pickedDatas.add(msg);
				} else {
					missedDatas.add(msg);
				}
			}
		}
	}

	/**
	 * Works like getRecordData on the IR prefix, but every entry gets type "PIR" and no play.db
	 * lookup is made.
	 */
	public void getPIRData(String prefix) {
		if (s3 == null) {
			s3 = Util.getS3Client(this);
		}
		if (transferUtility == null) {
			transferUtility = Util.getTransferUtility(this);
		}
		if (s3ObjList != null) {
			s3ObjList.clear();
		} else {
			s3ObjList = new CopyOnWriteArrayList<S3ObjectSummary>();
		}
		s3ObjList.clear();
		try {
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(Constants.BUCKET_NAME)
					.withPrefix(prefix);
			List<S3ObjectSummary> s3objList = s3.listObjects(listObjectsRequest).getObjectSummaries();
			for (int j = s3objList.size() - 1; j >= 0; j--) {
				s3ObjList.add(s3objList.get(j));
			}
			Log.i("url", "sss=" + s3ObjList.size());
		} catch (AmazonServiceException e) {
			e.printStackTrace();
			Log.i("url", e.getErrorMessage());
		} catch (AmazonClientException e) {
			e.printStackTrace();
			Log.i("url", e.getMessage());
		}
		// Same pairing as in getRecordData: a "01.jpg" key gives the time, and keys containing it
		// give the 02 and 03 pictures.
		for (S3ObjectSummary s3Summary : s3ObjList) {
			if (s3Summary.getKey().endsWith("01.jpg")) {
				Message msg = new Message();
				String key = s3Summary.getKey();
				msg.time = key.substring(key.length() - 12, key.length() - 6);
				msg.key1 = key;
				msg.type = "PIR";
				msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + key;
				for (S3ObjectSummary obj : s3ObjList) {
					if (obj.getKey().equals(key)) {
						continue;
					}
					if (obj.getKey().contains(msg.time)) {
						if (obj.getKey().endsWith("02.jpg")) {
							msg.key2 = obj.getKey();
							msg.url02 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + obj.getKey();
						}
						if (obj.getKey().endsWith("03.jpg")) {
							msg.key3 = obj.getKey();
							msg.url03 = "https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + obj.getKey();
						}
					}
					if (msg.url02 != null && msg.url03 != null) {
						break;
					}
				}
				pirDatas.add(msg);
			}
		}
	}

	/**
	 * Clears both image caches of the shared loader when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.clearDiscCache();
			imageLoader.clearMemoryCache();
		}
	}

	/**
	 * Offers two choices for a long-pressed entry: delete that entry, or delete every entry of the
	 * shown day. Nothing is shown while the activity is finishing.
	 */
	private void longDelete(final String key) {
		if (!isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			// The layout is set after show() because the dialog builds its own content when first
			// shown, which would replace a layout set earlier.
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
			Window window = mDialog.getWindow();
			window.setContentView(R.layout.dialog_long_delete);
			window.findViewById(R.id.long_detlete).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					deleteS3Message(key, CloudActivity.this);
				}
			});
			// A day's pictures live under two prefixes, so the IR day and the plain day are both
			// deleted.
			window.findViewById(R.id.long_detlete_all).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					deleteS3DayMessage("IR" + dateNow, CloudActivity.this);
					deleteS3DayMessage(dateNow, CloudActivity.this);
				}
			});
		}

	}

	/**
	 * One worker thread, so day deletions queued one after another run in that order.
	 */
	private final ExecutorService dayDeletions = Executors.newSingleThreadExecutor();

	/**
	 * 删除改天所有消息
	 * 
	 * @param date
	 * @param context
	 */
	public void deleteS3DayMessage(final String date, final Context context) {
		// Both passes call this, but the second call finds the dialog open and does not make
		// another.
		showLoading(MyApplication.getInstance().getString(R.string.loading));
		// The "IR" pass and the day pass run one after the other, so the list reloads after both.
		dayDeletions.execute(new Thread() {

			@Override
			public void run() {
				// Runs on the worker thread; the listing and delete results only end the loop,
				// they never reach the user.
				AmazonS3Client s3 = Util.getS3Client(context);
				DeleteObjectsRequest request = new DeleteObjectsRequest(Constants.BUCKET_NAME);
				List<KeyVersion> list = new ArrayList<KeyVersion>();
				List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
				boolean failed = false;
				while (true) {
					int i;
					// Lists the day under every known device, not only DEVID; a device whose
					// listing throws is skipped.
					for (i = 0; i < Config.woanDeviceList.size(); i++) {
						String prefix = Config.woanDeviceList.get(i).getID() + "/" + date;
						try {
							ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
									.withBucketName(Constants.BUCKET_NAME).withPrefix(prefix);
							s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
						} catch (Exception e) {
						}
					}
					if (s3objList != null) {
						for (i = 0; i < s3objList.size(); i++) {
							// 1000 is the most keys one DeleteObjects request accepts, so only the
							// first 1000 summaries are sent in a pass.
							if (i < 1000) {
								list.add(new KeyVersion(s3objList.get(i).getKey()));
							}
						}
						request.setKeys(list);
						try {
							s3.deleteObjects(request);
						} catch (Exception e) {
							failed = true;
						}
					}
					// Fewer than 1000 keys means this pass removed everything. Otherwise the loop
					// lists again, and the keys already deleted no longer appear. A failed delete
					// would list the same keys again, so it ends the loop too.
					if (list.size() < 1000 || failed) {
						try {
							imageLoader.clearDiscCache();
							imageLoader.clearMemoryCache();
						} catch (Exception e) {
						}
						// Local copies of the day are removed for every device once the cloud
						// deletions have ended.
						for (i = 0; i < Config.woanDeviceList.size(); i++) {
							String path = HomeActivity.PATH_APP + "/" + Config.woanDeviceList.get(i).getID() + "/" + date;
							MyUtils.deleteFile(new File(path));
						}
						MyUtils.deleteEmptyFolder();
						// Only the plain-day pass reloads, so the IR pass that runs first posts
						// nothing and the list reloads once.
						if (date.equals(dateNow)) {
							handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
						}
						return;
					} else {
						list.clear();
						s3objList.clear();
					}
				}
			}
		});
	}

	/**
	 * 删除所有消息
	 * 
	 * @param context
	 */
	public void deleteS3AllMessage(final Context context) {

		// Same loop as deleteS3DayMessage with each device id as the whole prefix, so all of every
		// device's objects are removed. No loading dialog is opened here; the reload shows one.
		new Thread() {

			@Override
			public void run() {
				AmazonS3Client s3 = Util.getS3Client(context);
				DeleteObjectsRequest request = new DeleteObjectsRequest(Constants.BUCKET_NAME);
				List<KeyVersion> list = new ArrayList<KeyVersion>();
				List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
				boolean failed = false;
				while (true) {
					int i;
					for (i = 0; i < Config.woanDeviceList.size(); i++) {
						String prefix = Config.woanDeviceList.get(i).getID();
						try {
							ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
									.withBucketName(Constants.BUCKET_NAME).withPrefix(prefix);
							s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
						} catch (Exception e) {
						}
					}
					if (s3objList != null) {
						for (i = 0; i < s3objList.size(); i++) {
							if (i < 1000) {
								list.add(new KeyVersion(s3objList.get(i).getKey()));
							}
						}
						request.setKeys(list);
						try {
							s3.deleteObjects(request);
						} catch (Exception e) {
							failed = true;
						}
					}
					// As in deleteS3DayMessage, a pass below 1000 keys or a failed delete ends the
					// loop and clears the local copies.
					if (list.size() < 1000 || failed) {
						try {
							imageLoader.clearDiscCache();
							imageLoader.clearMemoryCache();
						} catch (Exception e) {
						}
						MyUtils.deleteAllMessage();
						MyUtils.deleteEmptyFolder();
						// Always reloads, since every day is gone.
						handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
						return;
					} else {
						list.clear();
						s3objList.clear();
					}
				}
			}
		}.start();
	}

	/**
	 * Deletes all cloud objects and local files sharing this entry's image stem, then reloads the
	 * list. Any failure only closes the loading dialog.
	 */
	public void deleteS3Message(final String key, final Context context) {
		showLoading(MyApplication.getInstance().getString(R.string.loading));
		new Thread() {

			@Override
			public void run() {
				AmazonS3Client s3 = Util.getS3Client(context);
				DeleteObjectsRequest request = new DeleteObjectsRequest(Constants.BUCKET_NAME);
				List<KeyVersion> list = new ArrayList<KeyVersion>();
				List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
				List<String> keys = new ArrayList<>();
				// Keys are expected as "<id>/<day>/<name>"; a key with fewer than three parts
				// throws, and the catch reports MSG_LIST_FAIL.
				String[] strs = key.split("/");
				String prefix = strs[0] + "/" + strs[1];
				try {
					ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(Constants.BUCKET_NAME)
							.withPrefix(prefix);
					s3objList.addAll(s3.listObjects(listObjectsRequest).getObjectSummaries());
					// Dropping the last six characters ("01.jpg") leaves the stem that the 01, 02
					// and 03 images start with. For example, "14301201.jpg" gives "143012", which
					// also starts "14301202.jpg".
					String str = strs[2].substring(0, strs[2].length() - 6);
					for (S3ObjectSummary s3ObjectSummary : s3objList) {
						if (s3ObjectSummary.getKey().split("/")[2].startsWith(str)) {
							list.add(new KeyVersion(s3ObjectSummary.getKey()));
						}
					}
					// Local copies live under the same two path parts beneath
					// HomeActivity.PATH_APP.
					String path = HomeActivity.PATH_APP + "/" + prefix;
					File[] files = new File(path).listFiles();
					// No folder when the phone keeps none of this device's pictures.
					for (int i = 0; files != null && i < files.length; i++) {
						if (files[i].getName().startsWith(str)) {
							keys.add(path + "/" + files[i].getName());
						}
					}
					request.setKeys(list);
					// Cloud objects are deleted before local files, so a failed delete keeps the
					// local files and only closes the dialog.
					s3.deleteObjects(request);
					imageLoader.clearDiscCache();
					imageLoader.clearMemoryCache();
					for (int i = 0; i < keys.size(); i++) {
						MyUtils.deleteFile(new File(keys.get(i)));
					}
					MyUtils.deleteEmptyFolder();
					handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(MSG_LIST_FAIL));
				}
			}
		}.start();
	}

	/**
	 * Reads the server reply into the static S3 settings in Constants. Returns -1 on a missing or
	 * repeated tag, a nonzero result or a reply that fails to parse; exceptions are logged.
	 */
	private int parseXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			NodeList nodelist;
			// Whitespace between tags is ignored, and a missing tag or repeated tag fails the
			// check below.
			factory.setIgnoringElementContentWhitespace(true);
			// do not resolve entities from the server response
			factory.setExpandEntityReferences(false);
			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			Element featureSet = document.getDocumentElement();
			/* parse items */
			nodelist = featureSet.getElementsByTagName("result");
			// Every tag read here must appear exactly once. An empty tag has no first child and
			// throws, which the catch also turns into -1.
			if (nodelist.getLength() != 1)
				return -1;
			Element result = (Element) nodelist.item(0);
			// A non-numeric result throws NumberFormatException and also gives -1.
			int res = Integer.parseInt(result.getFirstChild().getNodeValue());
			if (res != 0)
				return -1;

			// awsAccessKeyId
			nodelist = featureSet.getElementsByTagName("awsAccessKeyId");
			if (nodelist.getLength() != 1)
				return -1;
			Element accessKey = (Element) nodelist.item(0);
			// Constants are written as each tag is read, so a failure at a later tag leaves the
			// earlier values already replaced, and getAllDataFromS3 fetches again while any of the
			// five is still empty.
			Constants.AWS_ID = accessKey.getFirstChild().getNodeValue();

			// awsSecretAccessKey
			nodelist = featureSet.getElementsByTagName("awsSecretAccessKey");
			if (nodelist.getLength() != 1)
				return -1;
			Element secretKey = (Element) nodelist.item(0);
			Constants.AWS_KEY = secretKey.getFirstChild().getNodeValue().replace("AWS4", "");

			// awsBucketName
			nodelist = featureSet.getElementsByTagName("awsBucketName");
			if (nodelist.getLength() != 1)
				return -1;
			Element bucketName = (Element) nodelist.item(0);
			Constants.BUCKET_NAME = bucketName.getFirstChild().getNodeValue();

			// domainName
			nodelist = featureSet.getElementsByTagName("domainName");
			if (nodelist.getLength() != 1)
				return -1;
			Element domainName = (Element) nodelist.item(0);
			Constants.AWS_URL_HEAD = domainName.getFirstChild().getNodeValue();

			nodelist = featureSet.getElementsByTagName("region");
			if (nodelist.getLength() != 1)
				return -1;
			Element regionElement = (Element) nodelist.item(0);
			String region = regionElement.getFirstChild().getNodeValue();
			// Region names map onto the SDK's Regions values; an unknown name falls back to
			// Regions.DEFAULT_REGION instead of failing.
			if (region.equals("cn-north-1")) {
				Constants.BUCKET_REGION = Regions.CN_NORTH_1;
			} else if (region.equals("us-east-1")) {
				Constants.BUCKET_REGION = Regions.US_EAST_1;
			} else if (region.equals("us-east-2")) {
				Constants.BUCKET_REGION = Regions.US_EAST_2;
			} else if (region.equals("us-west-1")) {
				Constants.BUCKET_REGION = Regions.US_WEST_1;
			} else if (region.equals("us-west-2")) {
				Constants.BUCKET_REGION = Regions.US_WEST_2;
			} else if (region.equals("eu-west-1")) {
				Constants.BUCKET_REGION = Regions.EU_WEST_1;
			} else if (region.equals("eu-west-2")) {
				Constants.BUCKET_REGION = Regions.EU_WEST_2;
			} else if (region.equals("ap-south-1")) {
				Constants.BUCKET_REGION = Regions.AP_SOUTH_1;
			} else if (region.equals("ap-southeast-1")) {
				Constants.BUCKET_REGION = Regions.AP_SOUTHEAST_1;
			} else if (region.equals("ap-southeast-2")) {
				Constants.BUCKET_REGION = Regions.AP_SOUTHEAST_2;
			} else if (region.equals("ap-northeast-1")) {
				Constants.BUCKET_REGION = Regions.AP_NORTHEAST_1;
			} else if (region.equals("ap-northeast-2")) {
				Constants.BUCKET_REGION = Regions.AP_NORTHEAST_2;
			} else if (region.equals("sa-east-1")) {
				Constants.BUCKET_REGION = Regions.SA_EAST_1;
			} else if (region.equals("ca-central-1")) {
				Constants.BUCKET_REGION = Regions.CA_CENTRAL_1;
			} else {
				Constants.BUCKET_REGION = Regions.DEFAULT_REGION;
			}

			Log.i("url", "BUCKET_REGION:" + Constants.BUCKET_REGION);
			Log.i("url", "AWS_ID:" + Constants.AWS_ID);
			Log.i("url", "BUCKET_NAME:" + Constants.BUCKET_NAME);
			Log.i("url", "AWS_URL_HEAD:" + Constants.AWS_URL_HEAD);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	// REQ
	public String getStrOfAws(String id) {
		// Wraps the device id in the request document passed to JNI.getString.
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(format, id, Config.apptype);
	}

	/**
	 * Filled by the date picker's OK handler before it formats dateNow.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Closes the sort menu and resets its label color and arrow if it is open.
	 */
	public void onDismissRootSort(View v) {
		if (findViewById(R.id.root_sort).getVisibility() == View.VISIBLE) {
			findViewById(R.id.root_sort).setVisibility(View.GONE);
			((TextView) findViewById(R.id.pick_sort)).setTextColor(Color.rgb(255, 255, 255));
			((ImageView) findViewById(R.id.pick_sort_img)).setImageResource(R.drawable.sort_down);
		}
	}

	/**
	 * Returns true for every event, so this listener consumes all touches on the date and sort
	 * controls.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.pick_date:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pressing the date control closes an open sort menu first.
				if (findViewById(R.id.root_sort).getVisibility() == View.VISIBLE) {
					findViewById(R.id.root_sort).setVisibility(View.GONE);
					((TextView) findViewById(R.id.pick_sort)).setTextColor(Color.rgb(255, 255, 255));
					((ImageView) findViewById(R.id.pick_sort_img)).setImageResource(R.drawable.sort_down);
				}
				((TextView) findViewById(R.id.pick_date)).setTextColor(Color.rgb(102, 205, 246));
				break;
			case MotionEvent.ACTION_UP:
				((TextView) findViewById(R.id.pick_date)).setTextColor(Color.rgb(255, 255, 255));
				// The picker opens on release; its OK handler loads the picked day.
				datePickerDialog.show();
				break;
			default:
				break;
			}
			break;
		case R.id.linearlayout_pick_sort:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((TextView) findViewById(R.id.pick_sort)).setTextColor(Color.rgb(102, 205, 246));
				break;
			case MotionEvent.ACTION_UP:
				// Releasing the sort control toggles the menu and its arrow; opening it also
				// redraws the checkmark of the current mode.
				if (findViewById(R.id.root_sort).getVisibility() == View.GONE) {
					((ImageView) findViewById(R.id.pick_sort_img)).setImageResource(R.drawable.sort_up);
					findViewById(R.id.root_sort).setVisibility(View.VISIBLE);
					showSelectWhich();
				} else {
					findViewById(R.id.root_sort).setVisibility(View.GONE);
					((TextView) findViewById(R.id.pick_sort)).setTextColor(Color.rgb(255, 255, 255));
					((ImageView) findViewById(R.id.pick_sort_img)).setImageResource(R.drawable.sort_down);
				}
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Sets exactly one of the four mode flags for the tapped option, closes the menu, and redraws
	 * from the lists already loaded; no reload runs. Any other view leaves the flags unchanged.
	 */
	public void onSortBy(View v) {
		switch (v.getId()) {
		case R.id.cloud_storage_sort_bydate:
			isShowByTime = true;
			isShowByPicked = false;
			isShowByMissed = false;
			isShowByIR = false;
			break;
		case R.id.cloud_storage_sort_bypicked:
			isShowByTime = false;
			isShowByPicked = true;
			isShowByMissed = false;
			isShowByIR = false;
			break;
		case R.id.cloud_storage_sort_bymissed:
			isShowByTime = false;
			isShowByPicked = false;
			isShowByMissed = true;
			isShowByIR = false;
			break;
		case R.id.cloud_storage_sort_byir:
			isShowByTime = false;
			isShowByPicked = false;
			isShowByMissed = false;
			isShowByIR = true;
			break;
		default:
			break;
		}
		showSelectWhich();
		findViewById(R.id.root_sort).setVisibility(View.GONE);
		((TextView) findViewById(R.id.pick_sort)).setTextColor(Color.rgb(255, 255, 255));
		((ImageView) findViewById(R.id.pick_sort_img)).setImageResource(R.drawable.sort_down);
		// MSG_LIST_SUCCESS with no dialog open only rebuilds the list for the new mode.
		handler.sendMessage(handler.obtainMessage(MSG_LIST_SUCCESS));
	}

	/**
	 * Shows the checkmark next to the active sort mode and hides the other three.
	 */
	public void showSelectWhich() {
		if (isShowByTime) {
			findViewById(R.id.cloud_storage_sort_bydate_img).setVisibility(View.VISIBLE);
			findViewById(R.id.cloud_storage_sort_bypicked_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_bymissed_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_byir_img).setVisibility(View.GONE);
		} else if (isShowByPicked) {
			findViewById(R.id.cloud_storage_sort_bydate_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_bypicked_img).setVisibility(View.VISIBLE);
			findViewById(R.id.cloud_storage_sort_bymissed_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_byir_img).setVisibility(View.GONE);
		} else if (isShowByMissed) {
			findViewById(R.id.cloud_storage_sort_bydate_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_bypicked_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_bymissed_img).setVisibility(View.VISIBLE);
			findViewById(R.id.cloud_storage_sort_byir_img).setVisibility(View.GONE);
		} else {
			findViewById(R.id.cloud_storage_sort_bydate_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_bypicked_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_bymissed_img).setVisibility(View.GONE);
			findViewById(R.id.cloud_storage_sort_byir_img).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows one row per Message, with its thumbnail, date and time, and a colored type label.
	 */
	@SuppressLint("UseSparseArrays")
	private class MessageAdapter extends BaseAdapter {
		private ArrayList<Message> list;

		public MessageAdapter(ArrayList<Message> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row uses the ViewHolder pattern and sets new click handlers every time, since a
		 * reused row may have shown another entry.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listview_item_message, null);
				holder.txvInfo = (TextView) convertView.findViewById(R.id.listview_item_message_txv_info);
				holder.imgType = (ImageView) convertView.findViewById(R.id.listview_item_message_img_type);
				holder.imgNew = (ImageView) convertView.findViewById(R.id.listview_item_message_img_new);
				holder.tv_type = ((TextView) convertView.findViewById(R.id.tv_type));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A picture already saved locally at PATH_APP plus key1 is loaded from the file;
			// otherwise it is downloaded from url01.
			File file = new File(HomeActivity.PATH_APP + "/" + list.get(position).key1);
			if (file.exists()) {
				Log.i("imagepath", file.getAbsolutePath());
				imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), holder.imgType, options);
			} else {
				imageLoader.displayImage(list.get(position).url01, holder.imgType, options, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// After a download the bitmap is saved as PATH_APP/<id>/<day>/<name>, the
						// same path checked above, so later views load the file; save errors are
						// ignored.
						String[] strs = list.get(position).key1.split("/");
						String name = strs[2];
						String path = HomeActivity.PATH_APP + "/" + strs[0] + "/" + strs[1];
						try {
							MyUtils.saveBitmap(path, name, loadedImage);
						} catch (Exception e) {
						}
					}
				});
			}
			holder.imgNew.setVisibility(View.GONE);

			holder.imgType.setBackgroundResource(R.drawable.img);

			String time = "";
			for (int i = 0; i < Config.woanDeviceList.size(); i++) {
				if (DEVID.equals(Config.woanDeviceList.get(i).getID())) {
					String name = Config.woanDeviceList.get(i).getNAME();
					break;
				}
			}
			String tm = list.get(position).time;
			String date = dateNow;
			String dateTime = date + tm;
			time = formatDate(date) + " " + formatTime(tm);
			holder.txvInfo.setText(time + "\n");
			holder.tv_type.setTextColor(getResources().getColor(R.color.red));
			holder.tv_type.setVisibility(View.VISIBLE);
			// PIR and MISSED rows keep the red label; only PICKED rows turn green.
			if (list.get(position).type.equals("PIR")) {
				holder.tv_type.setText(getString(R.string.ir_record));
			} else if (list.get(position).type.equals("PICKED")) {
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setText(getString(R.string.pick));
				holder.tv_type.setTextColor(getResources().getColor(R.color.green));
			} else {
				holder.tv_type.setText(getString(R.string.unpick));
			}

			// A tap opens DetailImageActivity with all three picture addresses and keys plus the
			// shown day; key2, key3 and their addresses may be null.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CloudActivity.this, DetailImageActivity.class);
					intent.putExtra("url01", list.get(position).url01);
					intent.putExtra("url02", list.get(position).url02);
					intent.putExtra("url03", list.get(position).url03);
					intent.putExtra("key1", list.get(position).key1);
					intent.putExtra("key2", list.get(position).key2);
					intent.putExtra("key3", list.get(position).key3);
					intent.putExtra("date", dateNow);

					startActivity(intent);

				}
			});
			// A long press opens the delete dialog for this entry's first key.
			convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					longDelete(list.get(position).key1);
					return false;
				}
			});
			return convertView;
		}
	}

	/**
	 * Child views of one row, kept in the row's tag so a reused row skips the lookups.
	 */
	private class ViewHolder {
		public ImageView imgType;
		public ImageView imgNew;
		public TextView txvInfo;
		public TextView tv_type;
	}

	/**
	 * One entry of the list: a 01 picture and its optional 02 and 03 partners.
	 */
	private class Message {
		/**
		 * Six-digit "HHmmss" taken from the 01 key; it matches the partner pictures, sorts the
		 * merged list and forms the play.db lookup.
		 */
		public String time = null;
		public String url01 = null;
		public String url02 = null;
		public String url03 = null;
		public String key1 = null;
		public String key2 = null;
		public String key3 = null;
		/**
		 * One of "PICKED", "MISSED" or "PIR"; it decides which list the entry goes into and how
		 * its label looks.
		 */
		public String type = null;
	}

	/**
	 * Does nothing while a dialog is open, so a second call's message is not shown. loadingDlg is
	 * set back to null each time the dialog closes, letting the next call open a new one.
	 */
	private void showLoading(String msg) {
		if (loadingDlg == null) {
			loadingDlg = new LoadingDialog(this, msg);
			loadingDlg.show();
			// Any key, including Back, closes the dialog and is consumed.
			loadingDlg.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (loadingDlg != null) {
						loadingDlg.dismiss();
						loadingDlg = null;
					}
					return true;
				}
			});
			// Closing the dialog in any way removes the handler messages still queued at that
			// moment; messages posted later are still handled.
			loadingDlg.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					Log.i("url", "removeCallbacksAndMessages");
					handler.removeCallbacksAndMessages(null);
				}
			});
		}
	}
}
