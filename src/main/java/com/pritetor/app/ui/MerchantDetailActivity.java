/*
 * Shows one merchant item passed in through the intent and lets a logged-in user spend points to
 * exchange for it. onCreate reads the serialized Merchant and its list position from the extras,
 * fills the views, and wires the exchange button. That button checks login, stock and score, then
 * asks for name, address and phone in a dialog and sends the exchange request. A successful reply
 * lowers the local stock count by one and sets hasChanged. Pressing the home button then hands the
 * position and that flag back to the caller through setResult before finishing, and a delayed task
 * resizes the scroll view to the space left on screen.
 */
package com.pritetor.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.Merchant;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.ScreenUtils;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.common.UIUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSImageView;

import org.json.JSONObject;

public class MerchantDetailActivity extends GSNetworkActivity{

	/**
	 * Deserialized from the "merchant" extra; its remainCount is edited in place after each
	 * successful exchange.
	 */
	private Merchant merchant;
	/**
	 * List position of this item in the caller, handed back unchanged in the result.
	 */
	private int position;
	/**
	 * Set once any exchange succeeds; it decides whether leaving through home sends a result.
	 */
	private boolean hasChanged;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_detail);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("   ");
		
		// getExtras() is read without a null check, so the caller must supply a Bundle holding
		// both the merchant and the position.
		merchant = (Merchant) getIntent().getExtras().getSerializable("merchant");
		position = getIntent().getExtras().getInt("position");
		merchantImage = (GSImageView) findViewById(R.id.merchant_image);
		merchantName = (TextView) findViewById(R.id.merchant_name);
		merchantScoreTitle = (TextView) findViewById(R.id.merchant_score_title);
		marketPrice = (TextView) findViewById(R.id.market_price);
		remainCount = (TextView) findViewById(R.id.remain_count);
		merchantDetailIntro = (TextView) findViewById(R.id.merchant_detail);
		merchantScoreTitle1 = (TextView) findViewById(R.id.merchant_score_title_1);
		exchangeBt = (Button) findViewById(R.id.exchange_bt);
		exchangeBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: login, then stock, then score, and the first failing one
				// stops the exchange; a logged-out user is sent to LoginActivity instead.
				if (AppManager.getContext().isLogin()) {
					int remainCountNum = StringUtils.toInt(merchant.remainCount);
					// Zero or negative stock ends here with a toast, so taps on the gray button
					// still get an answer.
					if (remainCountNum <= 0) {
						ToastUtils.show(MerchantDetailActivity.this, "暂无库存");
						return;
					}
					
					User user = AppManager.getContext().user;
					int curScore = StringUtils.toInt(user.score);
					int needScore = StringUtils.toInt(merchant.exchangeScore);
					// Equal scores pass: with 100 points and an exchange cost of 100 the dialog
					// opens, while with 80 a toast shows and GSWebViewActivity opens a web page.
					if (curScore < needScore) {
						ToastUtils.show(MerchantDetailActivity.this, "您的积分不够");
						Intent intent = new Intent();
						intent.setClass(MerchantDetailActivity.this, GSWebViewActivity.class);
						intent.putExtra("url", "http://www.portal.example/3g/jifen.html");
						startActivity(intent);
						return;
					}

					
					View textEntryView = getLayoutInflater().inflate(R.layout.merchant_user_info,null);
					final EditText realName = (EditText) textEntryView.findViewById(R.id.realname);
					final EditText address = (EditText) textEntryView.findViewById(R.id.address);
					final EditText phone = (EditText) textEntryView.findViewById(R.id.phone);
					final EditText email = (EditText) textEntryView.findViewById(R.id.email);
					// The email field of the shared layout is hidden, so only name, address and
					// phone are collected.
					email.setVisibility(View.GONE);
					AlertDialog.Builder builder = new AlertDialog.Builder(MerchantDetailActivity.this).setTitle("个人信息").setView(textEntryView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i){
                        	String realnameS = realName.getText().toString();
                        	// Each empty field shows a toast and returns before any request is
                        	// made; the dialog's positive button still closes the dialog, so the
                        	// user must tap exchange again.
                        	if (StringUtils.isEmpty(realnameS)) {
        						ToastUtils.show(MerchantDetailActivity.this, "真实姓名不能为空");
        						return;
        					}
                        	String addressS = address.getText().toString();
                        	if (StringUtils.isEmpty(addressS)) {
        						ToastUtils.show(MerchantDetailActivity.this, "地址不能为空");
        						return;
        					}
                        	String phoneS = phone.getText().toString();
                        	if (StringUtils.isEmpty(phoneS)) {
        						ToastUtils.show(MerchantDetailActivity.this, "电话号码不能为空");
        						return;
        					}
                        	
                        	// The null fills the argument after the phone, since no email is read
                        	// from the hidden field.
                        	AppManager.getContext().exchangeMerchant(merchant.exchangeScore, merchant.id, realnameS, addressS, phoneS, null, new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									ToastUtils.show(AppManager.getContext(), "兑换成功");
									// Decrements the local count instead of fetching it again, so
									// "5" becomes "4", and the label is redrawn to match.
									int remainCountNum = StringUtils.toInt(merchant.remainCount);
									merchant.remainCount = String.valueOf(remainCountNum - 1);
									String remain = "剩余：" + merchant.remainCount;
									remainCount.setText(remain);
									// Marks the entry for the caller to update when this screen is
									// left through home.
									hasChanged = true;
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									ToastUtils.showVolleyError(AppManager.getContext(), error);
								}
							});
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    	// Cancel does nothing beyond the dialog's default dismissal.
                    	public void onClick(DialogInterface dialog, int i){
                    		
                    	}
                    });
					builder.create().show();

				}
				else {
					Intent intent = new Intent(MerchantDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		/* 设置基本信息 */
		merchantName.setText(merchant.name);
		
		// The same Spanned label is reused for both score views below.
		String scoreString = "<font size='16' color='gray'>所需积分: </font>" + "<font size='16' color='red'>" + merchant.exchangeScore + "</font>";
		Spanned scoreSp = Html.fromHtml(scoreString);

        merchantScoreTitle.setText(scoreSp);

        String marketPriceString = "暂无定价";
        // A market price of 0 shows the no-price text; any other number shows the price.
        if (StringUtils.toInt(merchant.marketPrice) != 0) {
        	marketPriceString = "市场价：" + merchant.marketPrice;
        }
        marketPrice.setText(marketPriceString);   
        String remain = "剩余：" + merchant.remainCount;
        remainCount.setText(remain);
        merchantDetailIntro.setText(merchant.description);
        merchantScoreTitle1.setText(scoreSp);
        
        int remainCountNum = StringUtils.toInt(merchant.remainCount);
        // The colour reflects stock only at open time; an exchange that brings stock to zero does
        // not recolour the button.
        if (remainCountNum <= 0) {
        	exchangeBt.setBackgroundColor(getResources().getColor(R.color.gray));
        }
        else
        {
        	exchangeBt.setBackgroundColor(getResources().getColor(R.color.gsred));
        }
          
        AppManager.getContext().displayImage(merchant.imageUrl, merchantImage, true);
        
        // Runs one second later so the action bar and window have been laid out; before layout,
        // view heights and the visible frame read as 0.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
		        ScrollView scrollview = (ScrollView) findViewById((R.id.scrollview));
		        int screenHeight = UIUtils.getHeight(AppManager.getContext());
		        int actionBarHeight = getSupportActionBar().getHeight();
				Rect frame = new Rect();
			    Window window = MerchantDetailActivity.this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(frame);
			    // The top of the visible display frame gives the status bar height.
			    int statusBarHeight = frame.top;
		        int screenWidth = UIUtils.getWidth(AppManager.getContext());
		        // The height is the screen height minus 50dp, the action bar and the status bar.
		        // For a 1920px screen at density 3 with a 168px bar and a 72px status bar, this
		        // gives 1920 - 150 - 168 - 72 = 1530px.
		        int diff = (int) ScreenUtils.dpToPx(AppManager.getContext(), 50);
		        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
		        		screenWidth,
		        		screenHeight - diff - actionBarHeight - statusBarHeight);
		        scrollview.setLayoutParams(p);
			}
		}, 1000);


	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button returns a result: with hasChanged set, result code 4 carries the
		// position and a reduce flag of true.
		if (item.getItemId() == android.R.id.home) {
        	if (hasChanged) {
    			Intent data = new Intent();
    			data.putExtra("position", position);
    			data.putExtra("reduce", hasChanged);
    			setResult(4, data);
    			finish();
    		}
        	else
        	{
            	finish(); 
        	}
        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * View references, each looked up once in onCreate.
	 */
	private GSImageView merchantImage;
	private TextView merchantName;
	private TextView merchantScoreTitle;
	private TextView marketPrice;
	private TextView remainCount;
	private TextView merchantDetailIntro;
	private TextView merchantScoreTitle1;
	private Button exchangeBt;
}
