/*
 * Shows a draggable 80x80 floating image over the host activity's content FrameLayout and, on a
 * tap, a dimmed overlay panel of shortcut buttons. Touch handling tells a tap from a drag: a drag
 * moves the button with the finger and, on release, snaps it to the left or right edge using the
 * window width passed to show(). The panel is inflated once in the constructor, detached from its
 * inflated parent, and later added to or removed from the same content view the button lives in.
 * Each shortcut first checks the SDK proxy's login helper; it either calls the matching proxy page
 * and closes the panel, or shows a login-required toast.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

public class SDKQuickButton extends ImageView {

	/**
	 * Replaced on every show() call, so the panel attaches to the most recently shown activity
	 * only if show() ran first.
	 */
	private Activity _activity;
	private JMFSDKProxy _SDKProxy;
	/**
	 * Window size supplied by show(); the edge snap on release depends on the width being set.
	 */
	private int _wWidth;
	private int _wHeight;
	private View _quickPanelView;
	private RelativeLayout _quickPanel;
	private RelativeLayout _grpGuest;
	private LinearLayout _grpAlias;
	private Button _btnIcon_service;
	private Button _btnIcon_gameNews;
	private Button _btnIcon_setAlias;
	private Button _btnIcon_memberInfo;
	private Button _btnIcon_gameBonus;
	private FrameLayout _rootView;
	
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP to decide between a drag (snap to an edge) and a
	 * tap (open the panel).
	 */
	private Boolean isPosChanged;
	private int src_x_cord, src_y_cord; // for drag-drop
	
	private final int default_width = 80;
	private final int default_height = 80; 
	private final int half_default_width = 40;
	private final int half_default_height = 40;
	/**
	 * Movement threshold in pixels on either axis before a touch counts as a drag, so small finger
	 * jitter still counts as a tap.
	 */
	private final int delta_cord = 20;
	
	public SDKQuickButton(Activity context) {
		super(context);

		_activity = context;
		_SDKProxy = JMFSDKProxy.getInstance();
		
		this.setImageResource(ResourceHelper.getResourceIdentifier(context, "drawable", "com_joyfunme_floatbtn"));
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(default_width, default_height);
		// The 100 px top margin sets where the button first appears below the top of the content
		// view.
		lParams.setMargins(0, 100, 0, 0);
		
		this.setLayoutParams(lParams);
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates are used rather than view-relative ones, because the view
				// itself moves during the drag.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						isPosChanged = false;
						src_x_cord = (int) event.getRawX();
						src_y_cord = (int) event.getRawY();						
						break;
					case MotionEvent.ACTION_UP:
						if (isPosChanged) {
							// snap to the nearest horizontal edge
							int x_cord = (int) event.getRawX();
							// Example: with a window width of 1080, a release at x=500 (<=540)
							// snaps to x=0, and a release at x=700 snaps to 1080-80=1000, keeping
							// the whole button on screen.
							if (x_cord <= _wWidth/2) {
								v.setX(0);								
							}
							else {
								v.setX(_wWidth - default_width);
							}
						}
						else {
							showQuickPanel();
						}						
						break;					
					case MotionEvent.ACTION_MOVE:
						int x_cord = (int) event.getRawX();
						int y_cord = (int) event.getRawY();
						
						// Example: after a DOWN at (100,300), a MOVE to (115,310) stays under 20
						// on both axes and does nothing, while a MOVE to (125,310) gives dx=25,
						// which places the button at (85,270) so it is centred on the finger.
						if (Math.abs(src_x_cord - x_cord) > delta_cord || Math.abs(src_y_cord - y_cord) > delta_cord) {
							v.setX(x_cord - half_default_width);
							v.setY(y_cord - half_default_height);
							isPosChanged = true;
						}						
						break;
				}
				
				// Returning true consumes every event, so this listener alone decides tap or drag
				// and no separate click handling runs.
				return true;
			}
			
		});
		
		LayoutInflater layoutInflater = LayoutInflater.from(_activity);			
		_quickPanelView = layoutInflater.inflate(ResourceHelper.getResourceIdentifier(context, "layout",
		   "com_rendanex_quickpanel"), null);			
		
		_quickPanel = (RelativeLayout) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "quickPanel"));
		_grpGuest = (RelativeLayout) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "grpGuest"));
		_grpAlias = (LinearLayout) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "grpAlias"));
		_btnIcon_service = (Button) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_service"));
		_btnIcon_gameNews = (Button) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_gameNews"));
		_btnIcon_setAlias = (Button) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_setAlias"));
		_btnIcon_memberInfo = (Button) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_memberInfo"));
		_btnIcon_gameBonus = (Button) _quickPanelView.findViewById(ResourceHelper.getResourceIdentifier(_activity, "id", "btnIcon_gameBonus"));
		
	    // A view that still has a parent cannot be added to another ViewGroup (addView throws), so
	    // the panel is removed from its inflated layout here to be added later to the content
	    // view.
	    ViewGroup parentViewGroup = (ViewGroup) _quickPanel.getParent();
	    parentViewGroup.removeView(_quickPanel);

		// Black with alpha 100 of 255 dims the game behind the panel, and a click on this
		// background closes the panel.
		_quickPanel.setBackgroundColor(Color.argb(100, 0, 0, 0));
		
		_quickPanel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideQuickPanel();
			}
		});
		
		// set button event
		_btnIcon_service.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.customerReport(_SDKProxy.getContext(), _SDKProxy.getServerID(), _SDKProxy.getAvatarName());
					hideQuickPanel();
				}
				else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		_btnIcon_gameNews.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.showGameNewsPage(_SDKProxy.getContext(), _SDKProxy.getServerID());
					hideQuickPanel();
				}
				else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲", Toast.LENGTH_SHORT).show();
				}			
			}
		});
		
		_btnIcon_setAlias.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.setAliasAccount(_SDKProxy.getContext());
					hideQuickPanel();
					
				}					
				else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		_btnIcon_memberInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.showMemberInfoPage(_SDKProxy.getContext(), _SDKProxy.getServerID());
					hideQuickPanel();
				}
				else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		_btnIcon_gameBonus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_SDKProxy.getLoginHelper().hasData()) {
					_SDKProxy.showGameBonusPage(_SDKProxy.getContext(), _SDKProxy.getServerID());
					hideQuickPanel();	
				}
				else {
					Toast.makeText(_SDKProxy.getContext(), "請先登入遊戲", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
	}
	
	/**
	 * Re-adding a view that already has a parent would throw, so the button is first detached from
	 * any earlier activity before being added to this one's content view.
	 */
	public void show(Activity activity, int windowWidth, int windowHeight) {
		_wWidth = windowWidth;
		_wHeight = windowHeight;
		
		_activity = activity;
		  
		if (this.getParent() != null)
			hide();
		_rootView = (FrameLayout) _activity.findViewById(android.R.id.content);
		
		_rootView.addView(this);
	}
	
	/**
	 * Expects the button to be attached; getParent() is cast and used directly.
	 */
	public void hide() {
		ViewGroup parentViewGroup = (ViewGroup) this.getParent();
	    parentViewGroup.removeView(this);
	}
	
	public void showQuickPanel() {

		// Looks up the content view here as well, for the case where the panel opens before show()
		// has set it.
		if (_rootView == null)
			_rootView = (FrameLayout) _activity.findViewById(android.R.id.content);
		
		_rootView.addView(_quickPanel);
		
		// Exactly one of the two groups is visible: the alias group when the login has an alias,
		// otherwise the guest group.
		if (_SDKProxy.getLoginHelper().hasAlias()) {
			_grpAlias.setVisibility(View.VISIBLE);
			_grpGuest.setVisibility(View.GONE);
		}
		else {
			_grpAlias.setVisibility(View.GONE);
			_grpGuest.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideQuickPanel() {
		ViewGroup parentViewGroup = (ViewGroup) _quickPanel.getParent();
	    parentViewGroup.removeView(_quickPanel);
	}

}
