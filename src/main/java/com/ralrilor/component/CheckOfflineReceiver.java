/*
 * Turns device-connection broadcasts into UI, based on the int extra "type". Type 0 opens a
 * loading dialog and type 1 closes it and shows a success toast. Type 2 closes it and shows an
 * offline dialog, which the handler closes after 1500 ms before exiting the app through
 * MyApplication. A missing type reads as -1 and does nothing.
 */
package com.ralrilor.component;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

public class CheckOfflineReceiver extends BroadcastReceiver {
	
	public static final int MSG_SHUT_UP = 0;
	private Context context;
	public AlertDialog mDialog = null;
	
	private LoadingDialog loadingDlg;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("woan","接收到设备离线广播");
		this.context = context;
		int type = intent.getIntExtra("type", -1);
		Log.i("woan","广播类型:"+type);
		// Types 1 and 2 can dismiss only a loading dialog that this same receiver object opened
		// for type 0.
		switch (type) {
		case 0:
			showLoading(context.getString(R.string.connect_device));
			break;
		case 1:
			if (loadingDlg != null) {
				loadingDlg.dismiss();
				loadingDlg = null;
			}
			Toast.makeText(context, context.getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if (loadingDlg != null) {
				loadingDlg.dismiss();
				loadingDlg = null;
			}
			finishHint();
			break;
		}
	}
	
	private void finishHint() {
		mDialog = new AlertDialog.Builder(context).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_device_offline);
		TextView hintTextView = (TextView) mDialog.getWindow().findViewById(R.id.hintText);
		hintTextView.setText(context.getString(R.string.check_device_offline));
		// After 1.5 seconds MSG_SHUT_UP closes the hint dialog, and the whole app then exits.
		handler.sendEmptyMessageDelayed(MSG_SHUT_UP, 1500);
	}
	
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(context, msg);
		loadingDlg.show();
		// Any key closes the loading dialog and is consumed, so it reaches nothing else.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				loadingDlg.dismiss();
				return true;
			}
		});
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SHUT_UP:
				try {
					if(mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				MyApplication.getInstance().exit();
				break;
			}
		}
	};
}
