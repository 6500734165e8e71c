/*
 * Shows up to three images of one entry under a date title and opens a full-screen viewer on tap.
 * Each slot with a URL first looks for a cached copy at PATH_APP/key and displays it through the
 * image loader. Otherwise it downloads the URL, saves the bitmap to a path derived from the key
 * and sets it on the ImageView. keys collects the keys of the present slots in slot order and is
 * passed to PicTriActivity with the tapped index. Slots 2 and 3 are hidden without a URL; slot 1
 * stays visible.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.ralrilor.util.MyUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.ArrayList;

public class DetailImageActivity extends Activity  {

	protected ImageLoader imageLoader;
	private DisplayImageOptions options;

	public void goBack(View view){
		finish();
	}
	/**
	 * Download URLs of the three slots; null means the slot has no image.
	 */
	private String url01;
	private String url02;
	private String url03;
	/**
	 * The cloud keys in slot order, for the full-screen viewer.
	 */
	private ArrayList<String> keys;
	
	/**
	 * Storage keys matching url01..03. Each is the relative cache path under PATH_APP and, split
	 * on "/", supplies the folder and file name for saving a download.
	 */
	private String key1;
	private String key2;
	private String key3;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_image);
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
		Log.i("url", "onCreate");
		// Pushes the title bar below the status bar, since the window flags above let content
		// start under it.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		 p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		 findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		MyApplication.getInstance().addActivity(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) findViewById(R.id.linearlayout_tri_img).getLayoutParams();
		// The strip is a third of the screen wide at a 4:3 ratio. Integer division runs first,
		// e.g. 1000 px gives 333 * 0.75 = 249.75, truncated to 249.
		p1.height = (int) ((screenWidth/3)*(0.75));
		findViewById(R.id.linearlayout_tri_img).setLayoutParams(p1);
		this.url01 = getIntent().getStringExtra("url01");
		this.url02 = getIntent().getStringExtra("url02");
		this.url03 = getIntent().getStringExtra("url03");
		this.key1 = getIntent().getStringExtra("key1");
		this.key2 = getIntent().getStringExtra("key2");
		this.key3 = getIntent().getStringExtra("key3");
		keys = new ArrayList<String>();
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(formatDate(getIntent().getStringExtra("date")));
		
		
		imageLoader = ImageLoader.getInstance();
		// Shows a placeholder while loading and the launcher icon for an empty URI or a failure.
		// Results are cached in memory and on disk, and no scaling is applied.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img)
		.showImageForEmptyUri(io.vov.vitamio.R.drawable.ic_launcher)
		.showImageOnFail(io.vov.vitamio.R.drawable.ic_launcher)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.NONE)
		.cacheOnDisc(true)
		.build();

		
		if (url01 != null) {
			// keys gains entries only for slots that have a URL, so its indices follow the order
			// of present images.
			keys.add(key1);
			File file = new File(HomeActivity.PATH_APP + "/" + key1);

			if (file.exists()) {
				imageLoader.displayImage(
						ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()),
						(ImageView) findViewById(R.id.img1), options);
				
			} else {
				// loadImage is not tied to a view, so the listener saves the bitmap and then sets
				// it on the ImageView itself.
				imageLoader.loadImage(url01, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								// The key needs at least three "/" parts: the first two form the
								// folder under PATH_APP and the third is the file name, e.g. a/b/c
								// saves to PATH_APP/a/b as c. A failed save is ignored, so the
								// image is still shown.
								String[] strs =key1.split("/");
								String guid = strs[2];
								String path = HomeActivity.PATH_APP + "/"
										+ strs[0] + "/" +  strs[1];
								try {
									MyUtils.saveBitmap(path, guid,
											loadedImage);
								} catch (Exception e) {
								}
								((ImageView) findViewById(R.id.img1)).setImageBitmap(loadedImage);
							}
						});
			}
		}

		// Same flow as slot 1, using key2 and img2.
		if (url02 != null) {
			keys.add(key2);
			File file = new File(HomeActivity.PATH_APP + "/" + key2);

			if (file.exists()) {
				imageLoader.displayImage(
						ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()),
						(ImageView) findViewById(R.id.img2), options);
				
			} else {
				imageLoader.loadImage(url02, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								String[] strs =key2.split("/");
								String guid = strs[2];
								String path = HomeActivity.PATH_APP + "/"
										+ strs[0] + "/" +  strs[1];
								try {
									MyUtils.saveBitmap(path, guid,
											loadedImage);
								} catch (Exception e) {
								}
								((ImageView) findViewById(R.id.img2)).setImageBitmap(loadedImage);
							}
						});
			}
		} else {
			findViewById(R.id.img2).setVisibility(View.GONE);
		}

		// Same flow as slot 1, using key3 and img3.
		if (url03 != null) {
			keys.add(key3);
			File file = new File(HomeActivity.PATH_APP + "/" + key3);

			if (file.exists()) {
				imageLoader.displayImage(
						ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()),
						(ImageView) findViewById(R.id.img3), options);
				
			} else {
				imageLoader.loadImage(url03, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								String[] strs =key3.split("/");
								String guid = strs[2];
								String path = HomeActivity.PATH_APP + "/"
										+ strs[0] + "/" +  strs[1];
								try {
									MyUtils.saveBitmap(path, guid,
											loadedImage);
								} catch (Exception e) {
								}
								((ImageView) findViewById(R.id.img3)).setImageBitmap(loadedImage);
							}
						});
			}
		} else {
			findViewById(R.id.img3).setVisibility(View.GONE);
		}
	}
	/**
	 * Each image opens PicTriActivity at its slot index 0, 1 or 2, with the full keys list as
	 * "urls".
	 */
	public void onClick(View v){
		Intent intent;
		switch (v.getId()) {
		case R.id.img1:
			intent =new Intent(this,PicTriActivity.class);
			intent.putExtra("position", 0);
			intent.putExtra("urls", keys);
			startActivity(intent);
			break;
		case R.id.img2:
			intent = new Intent(this,PicTriActivity.class);
			intent.putExtra("position", 1);
			intent.putExtra("urls", keys);
			startActivity(intent);
			break;
		case R.id.img3:
			intent = new Intent(this,PicTriActivity.class);
			intent.putExtra("position", 2);
			intent.putExtra("urls", keys);
			startActivity(intent);
		default:
			break;
		}
	}
	
	/**
	 * Inserts dots after the year and month of a string of 8 or more characters: yyyyMMdd becomes
	 * yyyy.MM.dd. Anything past the sixth character stays in the day part, so yyyyMMddHH becomes
	 * yyyy.MM.ddHH. Shorter strings come back unchanged.
	 */
	public String formatDate(String date) {
		String string = date;

		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, date.length());
			string = year + "." + month + "." + day;
		}

		return string;
	}

}
