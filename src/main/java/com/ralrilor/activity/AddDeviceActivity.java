/*
 * Menu screen offering three ways to add a device: search, scan and manual entry. Each choice
 * opens its own activity and leaves this screen open, so back returns here. The title row is
 * placed below the status bar the same way as on the other screens.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

public class AddDeviceActivity extends Activity implements View.OnClickListener {


    private LinearLayout ll_search_add,ll_scan_add,ll_manually_add;
    private LinearLayout ll_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // On 5.0+ content runs under a transparent status bar; on 4.4 the bar is translucent.
        // Either way the title needs the margin set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //5.0 以上版本
                View decorView = this.getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                this.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                //4.4 以上版本
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // Pushes the title row down by the status bar height so the bar does not cover it.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)(findViewById(R.id.LinearLayout_title).getLayoutParams());
        p.topMargin= MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);
        ll_search_add = (LinearLayout) findViewById(R.id.ll_search_add);
        ll_scan_add = (LinearLayout) findViewById(R.id.ll_scan_add);
        ll_manually_add = (LinearLayout) findViewById(R.id.ll_manually_add);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        ll_search_add.setOnClickListener(this);
        ll_scan_add.setOnClickListener(this);
        ll_manually_add.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        // Hands this activity to MyApplication's list of open screens.
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        // None of the choices calls finish(), so back from the chosen screen returns to this menu.
        switch (v.getId()){
            case R.id.ll_back:
                finish();
                break;
            case R.id. ll_search_add:
                startActivity(new Intent(AddDeviceActivity.this, AddDeviceBySearchActivity.class));
                break;
            case R.id.ll_scan_add:
                startActivity(new Intent(AddDeviceActivity.this,MipCaptureActivity.class));
                break;
            case R.id. ll_manually_add:
                startActivity(new Intent(AddDeviceActivity.this, AddDeviceManullyActivity.class));
                break;
            default:
                break;
        }
    }
}
