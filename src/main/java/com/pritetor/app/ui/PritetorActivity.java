/*
 * Main screen: a content fragment sits between a left menu and a right user panel on a sliding
 * menu, and the custom action bar has icons that open each panel. On creation it opens the welcome
 * link in a web view if AppManager holds one, starts the push agent, and registers two receivers
 * on the application context, which onDestroy unregisters. An incoming message broadcast becomes a
 * dialog when the app is visible, as tracked by onResume and onPause, and a status-bar
 * notification otherwise. The current content fragment is saved and restored across recreation,
 * and Back must be pressed twice within two seconds to exit.
 */
package com.pritetor.app.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.api.MyPushIntentService;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.fragment.MenuFragment;
import com.pritetor.app.fragment.NewsFragment;
import com.pritetor.app.fragment.PersonCenterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PritetorActivity extends SlidingFragmentActivity {
	
	/**
	 * Starting at 0 means the first Back press always shows the hint, since the current time minus
	 * 0 is far above 2000.
	 */
	private long mExitTime = 0;
	/**
	 * Fragment shown in the content frame; saved under "mContent" so it survives recreation.
	 */
	private Fragment mContent;
	public ImageView menu_title_logo;
	public TextView menu_title_text;
	
	private PushAgent mPushAgent;
	private GSMsgBroadcastReceiver msgBroadcastReceiver;
	private ClickMsgBroadcastReceiver clickMsgBroadcastReceiver;
	
	/**
	 * Receives "com.pritetor.app.msgnotification" broadcasts whose "msg" extra carries the message
	 * JSON. JSON that fails to parse is logged and the message is dropped.
	 */
	public class GSMsgBroadcastReceiver extends BroadcastReceiver {
		public GSMsgBroadcastReceiver(Context context) {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("msg");
			try {
				// The message's extra map supplies the "articleid" used by both the dialog and the
				// notification paths.
				final UMessage msg = new UMessage(new JSONObject(message));
				if (msg != null) {
					// Reads the visibility flag that onResume and onPause keep up to date.
					if (!AppManager.isActivityVisible()) {
						// 如果不在前台则发通知栏通知
						sendGSNotification(message, msg, context);
					} else {
						// 在前台则弹出对话框
				        AlertDialog.Builder builder = new AlertDialog.Builder(PritetorActivity.this)
				        .setTitle(msg.title)
				        .setMessage(msg.text)
				        .setPositiveButton("查看", new DialogInterface.OnClickListener() {
					  		public void onClick(DialogInterface dialog, int which) {
					        	// Records the click with the push library before opening the
					        	// article.
					        	UTrack.getInstance(AppManager.getContext()).trackMsgClick(msg);
								Intent gintent = new Intent(PritetorActivity.this, NewsDetailActivity.class);
								gintent.putExtra("articleid", msg.extra.get("articleid"));
								startActivity(gintent);
					  		}
				       })
				       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					  		public void onClick(DialogInterface dialog, int which) {
					  		}
				       });
				        AlertDialog alertDialog = builder.create();
				        alertDialog.show();			
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public PendingIntent getDefaultIntent(int flags){
		PendingIntent pendingIntent= PendingIntent.getActivity(this, 1, new Intent(), flags);
		return pendingIntent;
	}
	
	/**
	 * 发送通知栏通知
	 */
	private void sendGSNotification(String message, UMessage msg, Context context) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//新建状态栏通知  
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(PritetorActivity.this); 
		//点击通知后打开携带intent中的activity
		Intent aintent = new Intent(context, NewsDetailActivity.class);
		aintent.putExtra("articleid", msg.extra.get("articleid"));
		aintent.putExtra("msg", message);
		// msg_id is the request code, so each notification gets its own PendingIntent;
		// PendingIntents that differ only in extras would otherwise be matched and reuse the first
		// article id.
		PendingIntent pendingIntent = PendingIntent.getActivity(PritetorActivity.this, AppManager.getContext().msg_id, aintent , 0);
		mBuilder.setContentTitle(msg.title)//设置通知栏标题
		.setContentText(msg.text) //设置通知栏显示内容
		.setContentIntent(pendingIntent ) //设置通知栏点击意图
		.setTicker(msg.title) //通知首次出现在通知栏，带上升动画效果的
		.setWhen(System.currentTimeMillis()) //通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
		.setPriority(NotificationCompat.PRIORITY_DEFAULT) //设置该通知优先级
		.setAutoCancel(true) //设置这个标志当用户单击面板就可以让通知将自动取消
		.setOngoing(false)//不设为正在进行的通知
		.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)//使用用户默认的声音和振动效果
		.setSmallIcon(R.drawable.icon);//设置通知小ICON

		AppManager appManager = AppManager.getContext();
		// The same id serves as request code and notification id, then advances; e.g. id 7 is used
		// and saved, and the in-memory counter becomes 8.
		int msg_id = appManager.msg_id;
		appManager.msg_id = msg_id + 1;
		SharedPreferences setSharedPreferences = PritetorActivity.this.getSharedPreferences("pritetor_setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = setSharedPreferences.edit();
		editor.putInt("pritetor_setting_msg_id", msg_id);
		editor.commit();
		// Distinct ids make each message a separate notification instead of replacing the last
		// one.
		mNotificationManager.notify(msg_id, mBuilder.build());
	}

	/**
	 * 收到广播后启动其中携带的realIntent
	 */
	public class ClickMsgBroadcastReceiver extends BroadcastReceiver {
		public ClickMsgBroadcastReceiver(Context context) {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			Logger.d("notify:" + msg);
			// Starts the intent carried in the broadcast rather than one built here.
			Intent realIntent = intent.getParcelableExtra("realIntent");
			context.startActivity(realIntent);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // customize the SlidingMenu
        initSlidingMenu(savedInstanceState);
        
        // Comes after initSlidingMenu, which has already set the content and behind views.
        getSupportActionBar().setHomeButtonEnabled(true);
        // Shows only the custom view, which supplies the title, the logo and both menu icons.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp =  new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View customView = getLayoutInflater().inflate(R.layout.nav_title, null);
		customView.findViewById(R.id.menu_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		customView.findViewById(R.id.user_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSecondaryMenu();
			}
		});
		menu_title_logo = (ImageView) customView.findViewById(R.id.menu_title_logo);
		menu_title_text = (TextView) customView.findViewById(R.id.menu_title_text);
		getSupportActionBar().setCustomView(customView, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		String url = AppManager.getContext().gotoWelcomeLink;
		// Shown on top of the main screen, which stays underneath.
		if (url != null) {
		    Intent intent = new Intent();
		    intent.setClass(PritetorActivity.this, GSWebViewActivity.class);
		    intent.putExtra("url", url);
		    startActivity(intent);
		}
		
		// device_token 可用于向已知设备推送消息
		mPushAgent = PushAgent.getInstance(this);
		// Push start-up runs on every creation of this screen.
		mPushAgent.onAppStart();
		mPushAgent.enable();
		String device_token = UmengRegistrar.getRegistrationId(this);
		Logger.d("device_token:" + device_token);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pritetor.app.msgnotification");
		msgBroadcastReceiver = new GSMsgBroadcastReceiver(this);
		// Registered on the application context, so onDestroy must unregister from that same
		// context.
		AppManager.getContext().registerReceiver(msgBroadcastReceiver, intentFilter);
		
		IntentFilter clickIntentFilter = new IntentFilter();
		clickMsgBroadcastReceiver = new ClickMsgBroadcastReceiver(this);
		AppManager.getContext().registerReceiver(clickMsgBroadcastReceiver, clickIntentFilter);
		mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);
	}
	
	/**
	 * Initialize the slidingMenu and place two menu frames at the left and right side respectively. 
	 * getSlidingMenu().setTouchModeAbove(TouchMode.xxx) prevent conflicts between pageFragment's view swipe event and sliding menu event.
	 * Touchmode TOUCHMODE_MARGIN only responds to user's swiping touch event on the margin of the page fragment. 
	 * So there will be no conflict of these two swiping event.
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // customize the SlidingMenu
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		//设置窗体渐入渐出比例
		slidingMenu.setFadeDegree(0.35f);  
        
		// Restores the fragment saved under the key used in onSaveInstanceState; on a fresh start,
		// or when nothing was saved, a NewsFragment is created.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		if (mContent == null) {
			mContent = new NewsFragment();
		}
		// The layout must be set before the transaction so the content_frame container exists.
		setContentView(R.layout.content_frame);
		// set the Above View Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

		setBehindContentView(R.layout.menu_frame);
		// set the Behind View Left Menu Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
		// The right panel's layout must be in place before its fragment is put into person_center.
		slidingMenu.setSecondaryMenu(R.layout.person_center_fragment);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		// set the Behind View User Fragment
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.person_center, new PersonCenterFragment())
			.commit();
	}
	
	/**
	 * Keeps mContent in sync so a later save stores the fragment now shown, then slides the menus
	 * away.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		getSlidingMenu().showContent();
	}
	
	/**
	 * <p>退出应用时注销注册的广播</p>
	 */
	@Override
	protected void onDestroy() {
		// Both receivers were registered in onCreate, so each is unregistered here before the
		// activity goes away.
		AppManager.getContext().unregisterReceiver(msgBroadcastReceiver);
		AppManager.getContext().unregisterReceiver(clickMsgBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored after the superclass saves its state, under the key initSlidingMenu reads back.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}
	    
    @Override
	protected void onResume() {
		super.onResume();
		// 记录界面处于前台
		AppManager.activityResumed();
	    // Resume and pause calls are paired so the visibility flag and analytics session stay
	    // balanced.
	    MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the app as not visible, so new messages go to the notification bar.
		AppManager.activityPaused();
		MobclickAgent.onPause(this);
	}

	/**
	 * 双击退出函数
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// e.g. a second press 1500 ms after the first exits; after 2500 ms it shows the hint
			// again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				ToastUtils.show(getApplicationContext(), "再按一次退出程序");
				mExitTime = System.currentTimeMillis();
	        } else {
				finish();
				// Ends the process as well as the activity.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
