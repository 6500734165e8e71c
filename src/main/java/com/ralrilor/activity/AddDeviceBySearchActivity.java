/*
 * Second-level menu offering two pairing choices. Each choice starts the next screen with a "type"
 * string extra, "smart_match" or "ap_match", and then finishes itself, so back from the next
 * screen skips this menu. Layout and title placement follow the other add-device screens.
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

public class AddDeviceBySearchActivity extends Activity implements View.OnClickListener{

    private LinearLayout ll_smart_match,ll_ap_match,ll_lan_search;
    private LinearLayout ll_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_search);
        // Same status bar handling as the other screens: transparent on 5.0+, translucent on 4.4,
        // and the title margin below keeps the title clear of it.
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
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)(findViewById(R.id.LinearLayout_title).getLayoutParams());
        p.topMargin= MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);
        ll_smart_match = (LinearLayout) findViewById(R.id.ll_smart_match);
        ll_ap_match = (LinearLayout) findViewById(R.id.ll_ap_match);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        ll_smart_match.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        ll_ap_match.setOnClickListener(this);
        // Hands this activity to MyApplication's list of open screens.
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_back:
                finish();
                break;
            // The next screen reads "type" to learn which pairing mode was picked.
            case R.id. ll_smart_match: //智能添加
                Intent intent = new Intent(AddDeviceBySearchActivity.this, AddDeviceByLANActivity.class);
                intent.putExtra("type", "smart_match");
                startActivity(intent);
                // Finishing here removes this menu from the back stack.
                finish();
                break;
            case R.id.ll_ap_match: //AP配对
                Intent intent1 = new Intent(AddDeviceBySearchActivity.this, SetWiFiNoticeActivity.class);
                intent1.putExtra("type", "ap_match");
                startActivity(intent1);
                finish();
                break;
            default:
                break;
        }
    }
}
