/*
 * Pairs two resource arrays by index: the list shows sel_country_names, and a tap takes the
 * sel_country_ips entry at the same position.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

/**
 * Region choice. A tap stores that region's server address as TMS_IP and starts the launcher
 * again, which now finds TMS_IP and goes on to Home.
 */
public class SelCountryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_country);
		MyApplication.getInstance().addActivity(this);

		// Both arrays must have the same length and order, because the tapped row's position is
		// used to index this one.
		final String[] ips = getResources().getStringArray(R.array.sel_country_ips);
		ListView list = (ListView) findViewById(R.id.sel_country_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.sel_country_names)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor editor = getSharedPreferences("sanzhonghuichuang",
						Context.MODE_APPEND).edit();
				editor.putString("TMS_IP", ips[position]);
				// commit writes synchronously, so the value is stored before WoanLauchActivity
				// starts and reads it.
				editor.commit();
				startActivity(new Intent(SelCountryActivity.this, WoanLauchActivity.class));
				// Finishing here keeps Back from returning to the region list.
				finish();
			}
		});
	}
}
