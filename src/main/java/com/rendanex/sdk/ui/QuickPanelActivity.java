/*
 * Shows a full-screen overlay: a translucent dark panel holding four icon buttons. Tapping the
 * panel outside the buttons dismisses it. Three buttons open fixed web pages in an external viewer
 * through ACTION_VIEW, and the fourth calls the SDK proxy's customerReport with the proxy's
 * context, server ID and avatar name. Each button finishes the activity after acting, so the panel
 * closes once any choice is made.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

/**
 * Quick panel activity
 */
public class QuickPanelActivity extends Activity{
	
	/** SDK proxy */
	private JMFSDKProxy		_SDKProxy;
	
	/** Quick panel */
	RelativeLayout	_quickPanel;
	
	/** Icon button */
	ImageButton		_btnIcon_1;
	ImageButton		_btnIcon_2;
	ImageButton		_btnIcon_3;
	ImageButton		_btnIcon_4;
	
	/** On config changed
	 * 	@param{config Configuration}
	 * */
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
	}
	
	/** On Create */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** Full screen */
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this,"layout", "com_rendanex_quickpanel"));
		
		/** Get SDK proxy Instance */
		_SDKProxy = JMFSDKProxy.getInstance();
		
		/** Set layout */
		_quickPanel = (RelativeLayout)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "quickPanel"));
		_btnIcon_1  = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_1"));
		_btnIcon_2  = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_2"));
		_btnIcon_3  = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_3"));
		_btnIcon_4  = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_4"));

		/** Set layout */
		_quickPanel.setBackgroundColor(Color.argb(200, 0, 0, 0));
		// The icon buttons consume their own clicks, so only taps on the panel area around them
		// reach this listener.
		_quickPanel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		/** Set Yahoo button */
		_btnIcon_1.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.yahoo.com.tw");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				// Finishing after startActivity removes the panel from the back stack, so Back
				// from the viewer does not return to it.
				finish();
			}
		});
		/** Customer center View */
		_btnIcon_2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The proxy's stored context is passed rather than this activity, which finishes
				// on the next line.
				_SDKProxy.customerReport(_SDKProxy.getContext(), _SDKProxy.getServerID(), _SDKProxy.getAvatarName());
				finish();
			}
		});
		/** Set web site button */
		_btnIcon_3.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.portal.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finish();
			}
		});
		/** Set Google button */
		_btnIcon_4.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.google.com");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finish();
			}
		});

	}
}
