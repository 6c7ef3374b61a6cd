/*
 * Shows the user's score and a paged list of score exchange records in an expandable list. Loading
 * runs in two steps. First, initData fetches the user's profile and writes it into the local ORM
 * user row and AppManager's user. Only then does it call requestExchangeRecordList(true), whose
 * refresh reads the score from that user. Further pages come from the footer button or from
 * onScroll through onBottom; these share the isLoading, isOnBottomLoading and hasShowFooterView
 * flags so that one record request runs at a time. The options menu opens a fixed web page in
 * GSWebViewActivity.
 */
package com.pritetor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.adapter.ExchangeScoreRecordAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.ExchangeRecord;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySorceActivity extends GSNetworkActivity{
	
	/**
	 * Exchange records, null until the first refresh reply; each refresh builds a new adapter on
	 * this list and load-more appends to it.
	 */
	private ArrayList<Object> newsList = null;
	/**
	 * Total from the reply's sum field; hasMore is true only while the list holds fewer records
	 * than this.
	 */
	private int  mNewsCount = 0;
	/**
	 * Last page loaded; reset to 1 on refresh and raised by one after each appended page.
	 */
	private int mPage = 1;
	
	private ExpandableListView mListView;    								//兑换记录ListView
	private ExchangeScoreRecordAdapter adapter;
	private TextView myScore;
	
	private boolean isAutoLoadMore = true;						//是否自动加载更多(显示有更多按钮)
	private boolean hasMore = true;								//是否有更多可加载
	private boolean isLoading = false;							//是否正在加载
	private boolean isShowFooterProgressBar = true;				//是否显示底部加载中进度条
	private boolean isOnBottomLoading = false;					//是否正在进行底部加载
	private boolean hasShowFooterView = false;					//是否已加载底部FootView
	

	
	/*底部加载更多*/
	private View footView;
	private String footerDefaultText;
	private String footerNoMoreText;
	private String footerLoadingText;
	private ProgressBar footerProgressBar;
	private Button footerLoaderMoreBt;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_sorce);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		showTipView = (GSShowTipView)findViewById(R.id.tipView);
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {
			@Override
			public void onShowTipViewListener(int showType) {
				if (showType == GSShowTipView.SHOW_FAIL) {
					// A retry repeats the whole chain: the profile first, then page 1 of the
					// records.
					initData();
				}
			}
		});
		
		//init listview
		mListView = (ExpandableListView) findViewById(R.id.listView);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last visible row must be the final row, footer included, and the list must
				// be scrolled off its first row; e.g. 15 rows with 10 visible from row 5 triggers
				// onBottom.
				if(isAutoLoadMore && hasMore && firstVisibleItem > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLoading) {
					onBottom();
				}
			}
		});
		
		myScore = (TextView) findViewById(R.id.score);
	
		footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
		footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
		footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
		initData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_userinfo.php");	
		// Both requests are queued with their URL as tag, so each is cancelled by the same string.
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/merchant_recordlist.php");	
	}
	
	
	private void addFooterView() {
		if(!hasShowFooterView){
			//添加FooterView
			footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.load_more_footer, null);
			footerProgressBar = (ProgressBar)footView.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerLoaderMoreBt = (Button)footView.findViewById(R.id.load_more_bt);
			footerLoaderMoreBt.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isLoading)
					{
						if(!isOnBottomLoading){
							isOnBottomLoading = true;
							onBottomBegin();
						}
						//加载下一页兑换记录
						requestExchangeRecordList(false);
					}
				}
			});
			// On refresh this runs before setAdapter, the order ListView before API 19 needs for
			// footers.
			mListView.addFooterView(footView);
			hasShowFooterView = true;
		}
	}
	
	private void removeFooterView(){
		if(hasShowFooterView && footView!=null){
			// The flag and reference are cleared only if the view was really removed, so a later
			// refresh can add a fresh footer.
			if(mListView.removeFooterView(footView)){
				hasShowFooterView = false;
				footView = null;
			}
		}
	}
	
	private void initData(){
		// Unlike the record request, this has no isLoading guard; it always shows the loading tip,
		// which the record reply later hides.
		showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("username", AppManager.getContext().getUserName());
		
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_userinfo.php", map, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						//更新用户资料
						SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), SQLiteHelperOrm.class);
						try {  
							Dao<User, String> userDao = databaseHelper.getUserDao();
			                QueryBuilder<User, String> qBuilder = userDao.queryBuilder(); 
			                qBuilder.where().eq("username", AppManager.getContext().getUserName());
			                PreparedQuery<User> pQuery = qBuilder.prepare(); 
			                //更新当前用户信息
			                User user = userDao.queryForFirst(pQuery);
			                user.updateUser(response);
			                userDao.update(user);
			                
			                AppManager.getContext().user = user;
			                
						} catch (SQLException e) {
							// A database failure is only logged; the record request below still
							// runs, and the score then comes from whatever user AppManager already
							// held.
							e.printStackTrace();
						}						
						
						// Chained here so the records refresh, which shows the user's score,
						// starts only after the profile reply has arrived.
						requestExchangeRecordList(true);
					}
				}, 
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showVolleyError(getApplicationContext(), error);
						// A failed profile request ends the chain: no records are requested, and
						// the tip's retry starts initData again.
						showTipView.updateShowTip(error);
					}
				});

		// Adding request to request queue
		NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/get_userinfo.php");
	}
	
	
	/* 请求积分兑换记录 */
	private void requestExchangeRecordList(final boolean refreshNewsList){

		// A call made while another record request runs is dropped; isLoading is cleared only in
		// the two listeners.
		if(!isLoading){
			isLoading = true;

			int requestPageNumber;
			if(refreshNewsList){
				//刷新列表
				requestPageNumber = 1;
			}else{
				//加载下一页
				requestPageNumber = mPage + 1;
			}
			String pageString = String.valueOf(requestPageNumber);
			
			HashMap<String,String> map = new HashMap<String,String>();
			// num is the page number and page_no a fixed 15; num is 1 on refresh and mPage + 1
			// when loading more.
			map.put("num", pageString);
			map.put("page_no", "15");
			map.put("username", AppManager.getContext().getUserName());

			GSJsonObjectRequest newsListJsonObjectRequest = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/merchant_recordlist.php", map, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								JSONArray recordlist = null;
								if (response.has("sum")) {
									mNewsCount = response.getInt("sum");
								}
								// Without this array, recordlist stays null and the loop throws
								// into the catch. A refresh then ends with an empty list and a toast.
								if (response.has("recordlist")) {
									recordlist = response.getJSONArray("recordlist");
								}
								
								if(refreshNewsList){
									//刷新列表
									
									newsList = new ArrayList<Object>();					
									for(int i=0; i<recordlist.length(); ++i) {
										JSONObject obj = recordlist.getJSONObject(i);
										ExchangeRecord record = new ExchangeRecord(obj);									
										newsList.add(record);
									}
									
									//是否有更多可加载
									hasMore = newsList.size()>=mNewsCount?false:true;
									if(hasMore){
										addFooterView();
									}

									//设置adapter
									adapter = new ExchangeScoreRecordAdapter(getApplicationContext(), newsList);
									// A new adapter replaces the old one, so a refresh drops
									// appended pages.
									mListView.setAdapter(adapter);
									
									
									//隐藏分组指示图标
									mListView.setGroupIndicator(null);
									// 默认展开  有多少分组展开多少分组
									for (int i = 0, count = adapter.getGroupCount(); i < count; i++) {
										mListView.expandGroup(i);
									}									
									// Reads the score saved by initData's profile reply, so this
									// refresh must follow that reply.
									myScore.setText( AppManager.getContext().user.score);
									
									//刷新时置为第一页
									mPage = 1;
								}else{
									//加载下一页
									if(newsList != null){
										for(int i=0; i<recordlist.length(); ++i) {
											JSONObject obj = recordlist.getJSONObject(i);		
											ExchangeRecord record = new ExchangeRecord(obj);									
											newsList.add(record);
										}
										adapter.notifyDataSetChanged();
										
										//当前加载到第mPage页
										mPage = mPage + 1;
									}
									//底部加载完成
									if (hasShowFooterView && footView != null) {
										// Runs with hasMore from before this page, so it resets
										// the button; the recomputed hasMore below removes the
										// footer via removeFooterView, which also clears the flag.
										onBottomComplete(false);
									}
									//是否有更多可加载
									hasMore = newsList.size()>=mNewsCount?false:true;
									if(!hasMore){
										removeFooterView();
									}
								}
							} catch (Exception e) {
								// A reply that cannot be read fails as in the error listener below.
								if (refreshNewsList) {
									ToastUtils.showVolleyError(getApplicationContext(), new ParseError(e));
								} else if (hasShowFooterView && footView != null) {
									onBottomComplete(true);
								}
							}
							
							// There is no empty-list check here, so an empty reply just hides the
							// tip like a full one.
							if (showTipView != null && showTipView.isShown()) {
								showTipView.setVisibility(View.GONE);
							}							
							
	
							isLoading = false;
						}
					}, 
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showVolleyError(getApplicationContext(), error);
							if (refreshNewsList) {
								// A failed refresh shows the error in the tip view, whose retry
								// reruns initData.
								showTipView.updateShowTip(error);
							}else{
								//底部加载完成(加载失败)
								if (hasShowFooterView && footView != null) {
									onBottomComplete(true);
								}
							}
							isLoading = false;
						}
					});

			// Adding request to request queue
			NetworkManager.getInstance().addToRequestQueue(newsListJsonObjectRequest, "http://203.0.113.10/gsapp/merchant_recordlist.php");
		}
	}
	
	/**
	 * 底部加载开始
	 */
	private void onBottomBegin(){
		if(isShowFooterProgressBar){
			footerProgressBar.setVisibility(View.VISIBLE);
		}
		footerLoaderMoreBt.setText(footerLoadingText);
		footerLoaderMoreBt.setEnabled(false);
	}
	
	/**
	 * 滑动到底部时触发加载
	 */
	public void onBottom(){
		if(!isOnBottomLoading){
			// isOnBottomLoading is set first, so the click handler skips onBottomBegin and only
			// requests the next page.
			isOnBottomLoading = true;
			onBottomBegin();
			footerLoaderMoreBt.performClick();
		}
	}
	
	/**
	 * 底部加载完成
	 * @param requestFail
	 */
	public void onBottomComplete(boolean requestFail) {
		if(isShowFooterProgressBar){
			footerProgressBar.setVisibility(View.GONE);
		}
		if(!hasMore){
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);
			// Removes the footer directly without clearing hasShowFooterView, unlike
			// removeFooterView.
			mListView.removeFooterView(footView);
		}else{
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}
		if(requestFail){
			// Set last so a failure replaces the text chosen above, while the button's enabled
			// state stays.
			footerLoaderMoreBt.setText("加载失败，点击重试");
		}
		isOnBottomLoading = false;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the menu item that onOptionsItemSelected turns into a web page launch.
		getSupportMenuInflater().inflate(R.menu.my_score_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
        if (item.getItemId() == R.id.my_score_menu) {
        	
        	// Opens GSWebViewActivity with the page address passed in the url extra.
        	Intent i = new Intent();
    		i.setClass(this, GSWebViewActivity.class);
    		i.putExtra("url", "http://www.portal.example/3g/jifen.html");
    		startActivity(i);
        	
        }
        else if (item.getItemId() == android.R.id.home) {
		    // Home closes the screen; both branches still pass the item on to the superclass.
		    this.finish();
		}
        
		return super.onOptionsItemSelected(item);
	}
	
}
