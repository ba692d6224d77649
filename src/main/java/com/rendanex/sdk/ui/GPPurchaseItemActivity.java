/*
 * Confirmation screen that shows the item name with Purchase and Cancel buttons. Purchase copies
 * the four intent extras unchanged into a new intent for GPPurchaseHelperActivity and closes this
 * screen. Cancel reports "GPPurchase" closed to the SDK proxy and finishes.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

public class GPPurchaseItemActivity extends Activity{ 

	private String _serverID = "";
	private String _itemID = "";
	private String _itemName = "";
	private String _payload = "";
    
    private Button btnPurchase;
    private Button btnCancel;
    
    private TextView labItemName;
    /**
     * Uses the same extra keys that GPPurchaseHelperActivity reads; finish() only marks this
     * activity to close, so the helper still starts and this screen leaves the back stack.
     */
    private OnClickListener onClick_btnPurchase = new OnClickListener(){
        public void onClick(View v)
        {  
    		Intent intent = new Intent();  
    		intent.putExtra("serverID", GPPurchaseItemActivity.this._serverID);
    		intent.putExtra("itemID", GPPurchaseItemActivity.this._itemID);
    		intent.putExtra("itemName", GPPurchaseItemActivity.this._itemName);
    		intent.putExtra("payload", GPPurchaseItemActivity.this._payload);
   			intent.setClass(GPPurchaseItemActivity.this, GPPurchaseHelperActivity.class);  
   			finish();  
   			startActivity(intent);  
        }
    };
    private OnClickListener onClick_btnCancel = new OnClickListener(){
        public void onClick(View v)
        {  
        	// Only this path reports the close, since the helper activity never runs when the user
        	// cancels.
        	JMFSDKProxy _SDKProxy = JMFSDKProxy.getInstance();
    		_SDKProxy.onUIClosed("GPPurchase");
    		finish();     			
        }
    };
    
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     
		// The layout must contain labItemName, btnPurchase and btnCancel, or findViewById returns
		// null and the setOnClickListener calls below throw.
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_gp_purchase"));
		
        Intent intent=this.getIntent();
		_serverID =  intent.getStringExtra("serverID");
		_itemID =  intent.getStringExtra("itemID");
		_itemName =  intent.getStringExtra("itemName");
		_payload =  intent.getStringExtra("payload");
		
		labItemName = (TextView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemName"));
		btnPurchase = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnPurchase"));
		btnCancel = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnCancel"));
		btnPurchase.setOnClickListener(onClick_btnPurchase);
		btnCancel.setOnClickListener(onClick_btnCancel);
		
		// Shows the item name passed by the caller in the itemName extra.
		labItemName.setText(_itemName);
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }
}
