/*
 * Launcher screen that lays out three image buttons in a column in portrait or a row otherwise,
 * and opens the matching reader activity when one is tapped. A reader opens only if the system
 * reports an active network; otherwise a prebuilt error dialog appears. onCreate wires everything
 * up, and the activity itself is the single click listener, dispatching by view id.
 */
package com.vellerel.xckdreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

//Homescreen for buttons to get to explosm, smbc, xkcd
public class HomeScreen extends ActionBarActivity implements View.OnClickListener {

	public ImageButton xkbutton;
	public ImageButton cybutton;
	public ImageButton smbcbutton;

	private AlertDialog mAlertDialog;
	private ConnectivityManager mConnectivityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// Orientation is read once at creation, so the layout direction follows the configuration
		// the activity was created in.
		int screenOrientation = this.getResources().getConfiguration().orientation;
		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.homeLayout);
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
			buttonsLayout.setOrientation(LinearLayout.VERTICAL);
		}else{
			// Config is landscape (default to this on orientation unknown)
			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
		// Setup the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		xkbutton=(ImageButton)findViewById(R.id.gotoxk);
		cybutton=(ImageButton)findViewById(R.id.gotocy);
		smbcbutton=(ImageButton)findViewById(R.id.gotosmbc);

		// Built once and reused on every failed tap rather than rebuilt per click.
		mAlertDialog = new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("No internet connection, try again")
				.create();

		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		xkbutton.setOnClickListener(this);
		cybutton.setOnClickListener(this);
		smbcbutton.setOnClickListener(this);
	}
	
	private void checkConnectivityAndStart(Class<? extends Activity> clazz) {
		// A non-null result counts as online; the network's connected state is not checked.
		if (mConnectivityManager.getActiveNetworkInfo() != null) {
			Intent intent = new Intent(this, clazz);
			startActivity(intent);
		} else {
			mAlertDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from views other than the three buttons fall through and do nothing.
		switch (v.getId()) {
		case R.id.gotoxk:
			checkConnectivityAndStart(XKCDReader.class);
			break;
		case R.id.gotocy:
			checkConnectivityAndStart(ExplosmReader.class);
			break;
		case R.id.gotosmbc:
			checkConnectivityAndStart(SMBCReader.class);
			break;
		}
	}
} //END HOMESCREEN
