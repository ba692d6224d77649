/*
 * Shows a sign-up form, checks its fields, and posts the account and password to the sign-up
 * endpoint through HttpAsyncRunner. The sign-up listener runs its checks in a fixed order: empty
 * fields, email format, password length and characters, confirmation match, then the terms
 * checkbox. It stops at the first failure with a dialog, and only when all checks pass does signUp
 * send the request. The isLoading flag, changed only through setLoadingFlag, ignores further taps
 * until a check fails or the server answers. On a success code the decoded reply goes to
 * LoginHelper and JMFSDKProxy is told the login finished.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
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

public class AccountSignUpActivity extends Activity {
	private JMFSDKProxy 	_SDKProxy;
	/**
	 * Last msg value parsed from a server reply; it is written in the HTTP callback and read later
	 * inside a runOnUiThread task to fill the failure label.
	 */
	private String 			errMsg				= "";
	
    //UI
    ImageButton btnBack, btnBackLogo;
    Button btnSignIn, btnSignUp;
    EditText txtSignUpAcc, txtSignUpPwd_1, txtSignUpPwd_2;
    ProgressBar pbLoading;
    TextView txtMsg;
    CheckedTextView linkText;
    CheckBox chkAgree;
    
    /**
     * True from the start of a sign-up attempt until setLoadingFlag clears it; while true, the
     * sign-up button does nothing.
     */
    Boolean isLoading = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	} 

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// The proxy is fetched first so signUp and the success path can reach its config and
		// LoginHelper.
		_SDKProxy = JMFSDKProxy.getInstance();
		
        super.onCreate( savedInstanceState );                  
        // requestWindowFeature has to run before setupLayout calls setContentView, because the
        // platform rejects feature requests after content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // 設定Layout
        setupLayout();
	}
	
    @Override
    public void onBackPressed(){
    	this.goBack();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private void setupLayout() {
        // The layout and every view are resolved by name through ResourceHelper, so each name used
        // here has to exist in the app's resources.
        setContentView( ResourceHelper.getResourceIdentifier( this, "layout", "com_rendanex_signup_account" ) );

        btnBack = (ImageButton) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnBackFromSignUp" ) );
        btnBackLogo = (ImageButton) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnBackLogo" ) );
        btnSignIn = (Button) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnSwitchToSignIn" ) );
        txtSignUpAcc = (EditText) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "txtSignUpAcc" ) );
        txtSignUpPwd_1 = (EditText) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "txtSignUpPwd_1" ) );
        txtSignUpPwd_2 = (EditText) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "txtSignUpPwd_2" ) );
        btnSignUp = (Button) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnSignUp" ) );
        pbLoading = (ProgressBar) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "pbSignUpLoading" ) );
        txtMsg = (TextView) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "labSignUpMsg" ) );
        linkText = (CheckedTextView) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "linkText") );
        chkAgree = (CheckBox) findViewById( ResourceHelper.getResourceIdentifier( this, "id", "chkAgree") );
        
        linkText.setClickable(true);
        // LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.gamesdk.example/about/privacy.php'>服務條款</a>";
        linkText.setText(Html.fromHtml(text));
        
        // 按鈕功能處理
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();			
			}
		});
        
        btnBackLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        btnSignIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
            	intent.setClass(AccountSignUpActivity.this, AccountSignInActivity.class);
            	startActivity(intent);
            	// Finishing here keeps sign-up and sign-in from stacking on each other.
            	finish();
			}
		});
        
        btnSignUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps that arrive while a request is pending are dropped.
				if( isLoading == false ) {
					// Loading is switched on before validation, so every early return below has to
					// switch it off again, as each branch does.
					setLoadingFlag( "註冊中...請稍後!", true );
					
					// 檢查各欄位資料之正確性
					String acc = txtSignUpAcc.getText().toString().trim();
					String pwd = txtSignUpPwd_1.getText().toString().trim();
					String pwdCfm = txtSignUpPwd_2.getText().toString().trim();
					// Values are trimmed first, so a field holding only spaces counts as empty.
					if( "".equals( acc ) ||
						"".equals( pwd ) ||
						"".equals( pwdCfm ) ||
						acc == null ||
						pwd == null ||
						pwdCfm == null
					  ) {
						setLoadingFlag( "", false );
						showAlert( "錯誤", "請正確輸入各項資料 !", "確定" );
						
						return;
					}
					
					if( false == JMFSDKUtil.isEmailValid( acc ) ) {
						setLoadingFlag( "", false );
						showAlert( "錯誤", "請輸入正確的 Email !", "確定" );
						
						return;
					}
					
					// The password must be 6 to 12 characters, all ASCII letters or digits. For
					// example, "abc12" fails on length, "abc_123" fails the pattern, and "abc123"
					// passes.
					if( pwd.length()  < 6 || 
						pwd.length()  > 12 || 
						false == pwd.matches("[a-zA-Z0-9]*" )
					) {
						setLoadingFlag( "", false );
						showAlert( "錯誤", "密碼請輸入6-12位字母或數字 !", "確定" );
						
						return;
					}
					
					if( false == pwd.equals( pwdCfm ) ) {
						setLoadingFlag( "", false );
						showAlert( "錯誤", "確認密碼不相符!", "確定" );
						
						return;
					}
					
					if(chkAgree.isChecked() == false){
						setLoadingFlag( "", false );
						showAlert( "錯誤", "請先同意服務條款!", "確定" );
						
						return;
					}
					
					// 開始送註冊要求
					signUp( acc, pwd );
				}
				
			}
		});
    }
    
    /**
     * The hash is computed over the concatenation of pack id, account and password in that order.
     * View updates inside the listener are wrapped in runOnUiThread.
     */
    protected void signUp(String acc, String pwd){
    	final JMFSDKConfig config = _SDKProxy.getSDKConfig();
    	String restURL = config.getSDKUrl( JMFSDKConfig.SDKUrl.ACC_SIGNUP );
    	String packID = config.getConfigValue( JMFSDKConfig.ConfigKey.PACK_ID );
    	String hash = config.getMD5Hash( packID + acc + pwd );
    	
    	HttpParameters parameters = new HttpParameters();
    	parameters.add( "pack", packID );
    	parameters.add( "acc", acc );
    	parameters.add( "pwd", pwd );
    	parameters.add( "hash", hash );
		
    	HttpAsyncRunner.request(
    			restURL, 
    			parameters, 
    			"POST", 
    			new HttpRequestListener() {
					
					@Override
					public void onIOException(IOException e) {
						runOnUiThread( new Runnable() {
							
							@Override
							public void run() {
								// Clearing the flag here lets the user tap sign-up again after a
								// network error.
								setLoadingFlag( "無法從伺服器取得資訊!", false );
							}
						});
					}
					
					@Override
					public void onComplete(String response) {
						// 判斷是否有取得資料，若無則顯示錯誤訊息
						if( null == response ) {
							runOnUiThread( new Runnable() {
								
								@Override
								public void run() {
									setLoadingFlag( "無法從伺服器取得資訊!", false );
								}
							});
							return;
						}
						
						// BASE64 解碼
						String plainText = JMFSDKUtil.decodeBase64(response);
					    
			    		// 解析回傳資料
						String resultCode = "0";
			    		String resultMsg = "";
			    		
			    		try {
			    			JSONObject subJSON = new JSONObject( plainText );			    			
			    			resultCode = subJSON.getString("code");
			    			resultMsg = subJSON.getString("msg");
			    			// errMsg is updated only when both fields parse; after a JSON error it
			    			// keeps its earlier value, which starts empty.
			    			errMsg = resultMsg; 
						} catch (JSONException e) {
							resultMsg = "解析資料發生錯誤!";
							e.printStackTrace();
						}
						
						// 判斷結果
			    		if( "1".equals( resultCode ) ) {
			    			// Sign up succeeded
			    			// 取得 LoginHelper 物件
			    			LoginHelper loginHelper = _SDKProxy.getLoginHelper();
			    			
			    			// 儲存 Sign In 資料
			    			loginHelper.setSignInData( plainText );
			    			
			    			// 通知 JMFSDKProxy 登入成功
			    			_SDKProxy.onLoginFinished();
			    			
			    			// 釋放傳入之物件
			    			_SDKProxy = null;
			    			
			    			// 結束此 Activity
			    			finish();
			    		}
			    		else {
			    			// Sign up failed
			    			runOnUiThread( new Runnable() {		
								@Override
								public void run() {
									setLoadingFlag( errMsg, false );
								}
							});
			    			// showAlert posts its own work to the UI thread, so it can be called
			    			// here directly.
			    			showAlert( "錯誤", resultMsg, "確定" );
			    		}
						
					}
				}
    	);
    }
    
    /**
     * Builds a non-cancelable dialog whose single button only dismisses it. All of the work runs
     * inside runOnUiThread, so callers on any thread may use it.
     */
    private void showAlert(final String title, final String message, final String buttonText){
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountSignUpActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton( buttonText, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                	dialog.dismiss();
	                }
	            });
				
				builder.setCancelable(false);
	
		        //建立 AlertDialog 
		        AlertDialog alert = builder.create();
		        //顯示AlertDialog 
		        alert.show();
			}
		});
		
	}
	
	/**
	 * Opens LoginEntryActivity and finishes this screen; it serves both back buttons and the
	 * hardware back key.
	 */
	protected void goBack() {
		Intent intent = new Intent();
    	intent.setClass(	AccountSignUpActivity.this, 
    						LoginEntryActivity.class);
    	startActivity( intent );
    	finish();
	}
	
	/**
	 * Always replaces the message text, but toggles the spinner only when the flag actually
	 * changes, and leaves it alone once the activity is finishing. For example, setLoadingFlag("",
	 * false) while idle just clears the label.
	 */
	private void setLoadingFlag( String msg, Boolean flag ) {
		txtMsg.setText( msg );
		
		if( isLoading != flag ) {
			isLoading = flag;
			if( isFinishing() == false ) {
				if( isLoading == true ) {
					pbLoading.setVisibility( View.VISIBLE );
				}
				else {
					// INVISIBLE hides the spinner but keeps its space, so the layout does not
					// shift.
					pbLoading.setVisibility( View.INVISIBLE );
				}
			}
		}
	}
   
}
