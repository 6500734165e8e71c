/*
 * Shows a grid of the images in one album folder, lets the user select some, and deletes the
 * selected files. onCreate reads the image list and folder path from the intent, builds a list of
 * file paths from the folder listing, and hands both lists to ImageGridAdapter, which keeps them
 * by reference. Edit mode, entered by onEdit and left by onCompleted, the back key or a finished
 * delete, shows the bottom bar and the select-all controls and switches the adapter's selection
 * display. A CheckOfflineReceiver is registered in onResume and unregistered in onPause.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.adapter.ImageGridAdapter;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.component.CheckOfflineReceiver;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 这个是用于进行图片浏览时的界面
 *
 */
public class ImageGridActivity extends SlideBackActivity {

    // 显示相册里的所有图片的列表控件
    GridView gridView;
    // gridView的adapter
    ImageGridAdapter adapter;
    // 编辑按钮和完成按钮
    TextView edit;
    TextView complete;

    /**
     * Replaced on every onCreate from the EXTRA_IMAGE_LIST extra; the adapter gets this same list,
     * so items removed in the delete dialog disappear from the grid after notifyDataSetChanged.
     */
    public static List<ImageItem> dataList;
    LinearLayout hidden_buttom;
    ImageView all_nornal;
    ImageView all_selected;
    TextView bucketName;
    public static final String EXTRA_IMAGE_LIST = "imagelist";

    // 上一个Activity传过来的值
    String strBucketName;

    /**
     * Static, so the adapter reads it; each new screen starts in normal mode. While it is true,
     * goback and the back key leave edit mode instead of finishing.
     */
    public static boolean isEditing = false;
    /**
     * A new receiver is created in each onResume and unregistered in the matching onPause, so each
     * registration has exactly one unregister.
     */
    private CheckOfflineReceiver broadcastReceiver;
    private IntentFilter intentFilter;

    /**
     * Folder of the album, from the "IMAGEPATH" extra; deletion rebuilds each file's location as
     * path + '/' + imageId.
     */
    String path;
    /**
     * Absolute paths in reverse orderByName order, shared with the adapter and pruned as files are
     * deleted.
     */
    private ArrayList<String> paths;

    /**
     * Inside edit mode this only leaves edit mode, so the first press never closes the screen
     * while items may be selected.
     */
    public void goback(View view) {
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
        // The static flag survives from any earlier instance, so it is reset before any view or
        // adapter can read it.
        isEditing = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_image_grid);
        // From Lollipop the layout extends under a transparent status bar; on KitKat the status
        // bar is made translucent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // Because content now starts under the status bar, the title bar is pushed down by the
        // status bar height so it is not covered.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        layoutParams.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(layoutParams);

        // With type 2 the screen turns on, shows over the lock screen and stays on; a missing
        // extra gives -1 and no flags.
        int type = getIntent().getIntExtra("type", -1);
        if (type == 2) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        dataList = (List<ImageItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
        path = getIntent().getStringExtra("IMAGEPATH");
        Log.i("woan", "某个相册的path" + path);
        paths = new ArrayList<>();
        // orderByName puts folders first and then names ascending; this loop reverses it. Example:
        // [sub, a.jpg, b.jpg] becomes [b.jpg, a.jpg, sub], so folders end up last.
        List<File> files = orderByName(path);
        for (int i = files.size() - 1; i >= 0; i--) {
            paths.add(files.get(i).getAbsolutePath());
        }
        initView();

        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
        broadcastReceiver = new CheckOfflineReceiver();
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null only if onResume never ran; otherwise it holds the receiver registered by the last
        // onResume.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * 按文件名正序排列，文件夹排在文件前面
     */
    public static List<File> orderByName(String filePath) {
        // filePath must name an existing directory, because listFiles() returns null otherwise and
        // Arrays.asList then throws.
        File file = new File(filePath);
        // filePath must name a readable directory; listFiles() returns null otherwise, and
        // Arrays.asList then throws.
        File[] files = file.listFiles();
        // Arrays.asList is a fixed-size view of the array, so the sort below reorders it in place.
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new Comparator<File>() {
            // Folders sort before files; two folders or two files compare by name with
            // String.compareTo, which is case-sensitive, so "B.jpg" comes before "a.jpg".
            public int compare(File file, File newFile) {
                if (file.isDirectory() && newFile.isFile()) {
                    return -1;
                } else if (file.isFile() && newFile.isDirectory()) {
                    return 1;
                } else {
                    return file.getName().compareTo(newFile.getName());
                }
            }
        });
        for (File temp : fileList) {
            System.out.println(temp.getName());
        }
        return fileList;
    }

    /**
     * Splits the first eight or more characters as 4, 2 and the rest with dots: "12345678" gives
     * "1234.56.78" and "1234567890" gives "1234.56.7890". Shorter strings are returned unchanged,
     * and a null argument throws on length().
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

    public void onEdit(View view) {
        // With a null or empty list edit mode is never entered, so the selection bar cannot appear
        // with nothing to select.
        if (dataList == null || dataList.size() == 0) {
            return;
        } else {
            isEditing = true;
            edit.setVisibility(View.GONE);
            complete.setVisibility(View.VISIBLE);
            // Moves from one own height below to its resting place, sliding the bottom bar up over
            // 400 ms.
            final TranslateAnimation ctrlAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            ctrlAnimation.setDuration(400);
            // A zero delay posts the show and animation to the message queue, so they run after
            // the current click has been handled.
            hidden_buttom.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hidden_buttom.setVisibility(View.VISIBLE);
                    hidden_buttom.startAnimation(ctrlAnimation);
                }
            }, 0);
            all_nornal.setVisibility(View.VISIBLE);
            all_selected.setVisibility(View.GONE);
            bucketName.setText(getString(R.string.please_select_item));
            adapter.setIsShow(true);
            adapter.notifyDataSetChanged();
        }
    }

    public void onCompleted(View view) {
        isEditing = false;
        edit.setVisibility(View.VISIBLE);
        complete.setVisibility(View.GONE);
        // The reverse of onEdit's animation: from the resting place to one own height below.
        final TranslateAnimation ctrlAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        ctrlAnimation.setDuration(400);
        hidden_buttom.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidden_buttom.setVisibility(View.GONE);
                hidden_buttom.startAnimation(ctrlAnimation);
            }
        }, 0);

        // Restores the formatted folder title that onEdit replaced with the selection prompt.
        bucketName.setText(formatDate(strBucketName));
        adapter.setIsShow(false);
        adapter.notifyDataSetChanged();
    }

    public void allSelected(View view) {
        all_nornal.setVisibility(View.GONE);
        all_selected.setVisibility(View.VISIBLE);
        // The count is the whole list size, since every item becomes selected.
        bucketName.setText(getString(R.string.chose_already) + " " + dataList.size() + " " + getString(R.string.chose_item));
        adapter.selectedAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * Changes only the select-all icons, leaving the title and the adapter's selection untouched.
     */
    public void cancelSelectedAll() {
        all_nornal.setVisibility(View.VISIBLE);
        all_selected.setVisibility(View.GONE);
    }

    /**
     * Takes the count as text; exactly "0" shows the selection prompt, any other value shows the
     * "chosen N items" title.
     */
    public void setTitle(String size) {
        if (size.equals("0")) {
            bucketName.setText(getString(R.string.please_select_item));
        } else {
            bucketName.setText(getString(R.string.chose_already) + " " + size + " " + getString(R.string.chose_item));
        }
    }

    public void showSelectedAll() {
        all_nornal.setVisibility(View.GONE);
        all_selected.setVisibility(View.VISIBLE);
    }

    public void allDisselected(View view) {
        all_nornal.setVisibility(View.VISIBLE);
        all_selected.setVisibility(View.GONE);
        bucketName.setText(getString(R.string.please_select_item));
        adapter.disSelectedAll();
        adapter.notifyDataSetChanged();
    }

    public void delect(View view) {
        // Stops at the first selected item; the toast shows only when none is selected.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsSelected()) {
                showDelDialog();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.choose_one), Toast.LENGTH_SHORT).show();
    }

    private void showDelDialog() {
        // No dialog is built once the activity is finishing.
        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            // The layout is set after show() because AlertDialog installs its own content when it
            // is first shown, which would replace a layout set earlier.
            mDialog.getWindow().setContentView(R.layout.dialog_delete);
            ((TextView) mDialog.getWindow().findViewById(R.id.del_content)).setText(getString(R.string.verify_to_delete));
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
                    // An Iterator is used so items can be removed while walking the list; removing
                    // inside a for-each loop would throw ConcurrentModificationException.
                    Iterator<ImageItem> iter = dataList.iterator();
                    while (iter.hasNext()) {
                        ImageItem s = iter.next();
                        //移除列表中选中的图片记录
                        if (s.getIsSelected()) {
                            iter.remove();

                            // 删除文件
                            File origFile = new File(path + '/' + s.imageId);
                            // The boolean result of delete() is not checked, so the item leaves
                            // the list even if the file stays on disk.
                            origFile.delete();
                            // Removes the first entry equal to this absolute path, so the
                            // adapter's path list matches the files still present.
                            paths.remove(origFile.getAbsolutePath());
                        }
                    }
                    adapter.setIsShow(false);
                    adapter.notifyDataSetChanged();
                    mDialog.dismiss();
                    // Resets the edit flag, buttons and title after the delete; the bar hidden
                    // just above is hidden again there.
                    onCompleted(null);
                }
            });
        }
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridview);
        // A transparent selector removes the default highlight drawn behind pressed grid cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // dataList and paths are passed by reference, so later changes to them reach the adapter
        // after notifyDataSetChanged.
        adapter = new ImageGridAdapter(this, dataList, paths);
        edit = (TextView) findViewById(R.id.edit);
        complete = (TextView) findViewById(R.id.complete);
        hidden_buttom = (LinearLayout) findViewById(R.id.hidden_buttom);
        all_nornal = (ImageView) findViewById(R.id.all_nornal);
        all_selected = (ImageView) findViewById(R.id.all_selected);
        bucketName = (TextView) findViewById(R.id.bucketName);

        strBucketName = getIntent().getStringExtra("bucketName");
        bucketName.setText(formatDate(strBucketName));

        gridView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in edit mode is consumed by returning true and only leaves edit mode; every other
        // key goes to the superclass.
        if (isEditing && keyCode == KeyEvent.KEYCODE_BACK) {
            onCompleted(null);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
