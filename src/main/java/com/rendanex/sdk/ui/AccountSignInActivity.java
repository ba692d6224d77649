/*
 * Full-screen email sign-in screen for the SDK's login flow. setupLayout looks up views by
 * resource name. It wires the back buttons to LoginEntryActivity and the sign-up button to
 * AccountSignUpActivity, and gates sign-in on isLoading so only one request runs at a time. signIn
 * posts the credentials with an MD5 hash and decodes the Base64 reply as JSON. On code "1" it
 * stores the data in the proxy's LoginHelper, notifies the proxy and closes; any other outcome
 * clears loading and shows the message.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignInActivity extends Activity {
	Button	  	btnSignUp;
	Button		btnSignIn;
	ImageButton	btnBack;
	ImageButton	btnBackLogo;
	EditText	txtSignInAcc;
	EditText	txtSignInPwd;
	ProgressBar pbLoading;
	TextView	txtMsg;
	
	/**
	 * Blocks repeated sign-in taps; set before validation and cleared on every failure path.
	 */
	Boolean 	isLoading = false;
	
	private JMFSDKProxy _SDKProxy;
	
	/**
	 * Holds the server's msg from the last parsed reply so the UI-thread runnable can read it; a
	 * parse failure leaves the previous value.
	 */
	private String errMsg ="";
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    protected void onCreate(Bundle savedInstanceState) {
    	_SDKProxy = JMFSDKProxy.getInstance();
    	        
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must be called before setContentView, which setupLayout calls
        // afterwards.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setupLayout();
    }
    
    @Override 
    public void onBackPressed() {
    	goBack();
    }    
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void setupLayout(){    	
    	// The layout and every id below must exist under exactly these names, since views are
    	// resolved by name through ResourceHelper.
    	setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_signin_account"));
    	
    	btnBack = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackFromSignin"));
    	btnBackLogo = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackLogo"));
    	btnSignUp = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSwitchToSignUp"));
    	txtSignInAcc = (EditText)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignInAcc"));
    	txtSignInPwd = (EditText)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignInPwd"));
    	btnSignIn = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSignIn"));
    	pbLoading = (ProgressBar)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbSignInLoading"));
    	txtMsg = (TextView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labSignInMsg"));     		
    	
    	btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();
			}
		});
    	
    	btnBackLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();
			}
		});
    	
    	btnSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			    Intent intent = new Intent();
			    intent.setClass(AccountSignInActivity.this, AccountSignUpActivity.class);	 
			    startActivity(intent);
			    // Finishing here replaces this screen with sign-up instead of stacking it.
			    finish();
			}
		});

    	btnSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!isLoading)
				{
					// Loading is set before validation so a second tap is ignored; each validation
					// failure clears it again.
					setLoadingFlag("登入中...請稍後!", true);
					
					String acc = txtSignInAcc.getText().toString().trim();
					String pwd = txtSignInPwd.getText().toString().trim();
					
					if ("".equals(acc) || "".equals(pwd) || acc == null || pwd == null) {
						setLoadingFlag("", false);
						showAlert("錯誤", "Email及密碼不得為空", "確定");  							
					}
					else {
						if (JMFSDKUtil.isEmailValid(acc))
							signIn(acc, pwd);
						else {
							setLoadingFlag("", false);
							showAlert("錯誤", "請正確輸入Email或密碼", "確定");  	
						}
						
					} 
				}
			}
		});

    }
    
    protected void signIn(final String acc, final String pwd) {
    	JMFSDKConfig config = _SDKProxy.getSDKConfig();
    	String restURL = config.getSDKUrl(JMFSDKConfig.SDKUrl.ACC_SIGNIN);
    	String packID = config.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
    	String hash = config.getMD5Hash(packID + acc + pwd);
    	
    	HttpParameters parameters = new HttpParameters();
    	parameters.add("pack", packID);
    	parameters.add("acc", acc);
    	parameters.add("pwd", pwd);
    	parameters.add("hash", hash);
    	
    	HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener(){
	
			public void onComplete(String response) {
				if (response == null)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							setLoadingFlag("無法從伺服器取得資訊!", false); 
						}
					});
				}
				else {
					String decoded_str = JMFSDKUtil.decodeBase64(response);		
					// If parsing throws before code is read, resultCode stays "0", so the error
					// branch runs with the local parse-error message.
					String resultCode = "0";
					String resultMsg = "";
					
					JSONObject json;
					try {
						json = new JSONObject(decoded_str);
						resultCode = json.getString("code");
						resultMsg = json.getString("msg");
						
						errMsg = resultMsg; //Save for error msg
					} catch (JSONException e) {
						resultMsg = "解析資料發生錯誤!";
						e.printStackTrace();
					}
		    		
		        	if ("1".equals(resultCode)) {
		        		//Store info for later use
		        		LoginHelper loginHelper =_SDKProxy.getLoginHelper();
		        		// The whole decoded JSON string is handed over, not just the parsed
		        		// fields.
		        		loginHelper.setSignInData(decoded_str);
		        		
		        		_SDKProxy.onLoginFinished();
		        		
		        		//Close this activity
		        		_SDKProxy = null;
		        		finish();
		        	}
		        	else
		        	{
						runOnUiThread(new Runnable() {
							public void run() {
								// The label shows errMsg from the server, while the alert below
								// shows resultMsg, which after a parse failure is the local error
								// text instead.
								setLoadingFlag(errMsg, false); 
							}
						});
		        		showAlert("錯誤", resultMsg, "確定");
		        	}
				}
			}

			public void onIOException(IOException e){	
				runOnUiThread(new Runnable() {
					public void run() {
						setLoadingFlag("無法從伺服器取得資訊!", false);
					}
				});
			}			  			
    	});
    }
    
    /**
     * Can be called from the HTTP callback thread because the dialog is built inside
     * runOnUiThread; being non-cancelable, it closes only through its one button.
     */
    private void showAlert(final String title, final String message, final String buttonText) {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(AccountSignInActivity.this);
    			builder.setTitle(title);
    			builder.setMessage(message);
    			builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int position) {
    					dialog.dismiss();
    				}
    			});
    			builder.setCancelable(false);
    			builder.create().show();
    		}
    	});
    }
    
    
    /**
     * Shared by the back key and both back buttons: it starts the entry screen and finishes this
     * one.
     */
    protected void goBack() {
		Intent intent = new Intent();
	    intent.setClass(AccountSignInActivity.this, LoginEntryActivity.class);		   	    
	    startActivity(intent);
	    finish();
    }
    
    
	/**
	 * The message text is always updated, but the progress bar changes only when the flag changes
	 * and the activity is not finishing.
	 */
	private void setLoadingFlag(String msg, Boolean flag)
	{
		txtMsg.setText(msg);
		
		if (isLoading == flag)
			return;
		
		isLoading = flag;
		if (!isFinishing()) {
			if (isLoading)
				pbLoading.setVisibility(View.VISIBLE);
			else
				pbLoading.setVisibility(View.INVISIBLE);			
		}
	}    
}
