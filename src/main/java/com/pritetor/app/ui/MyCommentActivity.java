/*
 * Shows the signed-in user's own comments as a paged list loaded from a server, and opens the
 * commented article when a row is tapped. Every network load goes through requestNewsList. A
 * refresh fetches page 1 and builds a new adapter, while a load-more asks for mPage + 1 and
 * appends to the list. A load-more starts either from the footer button or from onScroll, which
 * reaches that button through onBottom and a simulated click. The flags isLoading,
 * isOnBottomLoading and hasShowFooterView are shared by these paths; they keep a second request
 * from starting while one runs and keep the footer from being added twice.
 */
package com.pritetor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.adapter.CommentAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.Comment;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommentActivity extends GSNetworkActivity{
	
	/**
	 * Null until the first reply that parses; requestNewsList uses null to decide whether to show
	 * the loading tip, and item clicks read Comment rows from it by position.
	 */
	private ArrayList<Object> commentList = null;
	/**
	 * Total comment count from the reply's sum field; hasMore compares the list size against it,
	 * so while it stays 0 any list counts as complete.
	 */
	private int  mNewsCount = 0;
	/**
	 * Last page loaded; set to 1 on refresh and raised by one after each load-more reply that had
	 * a list to append to.
	 */
	private int mPage = 1;
	
	private ListView mListView;    								//评论ListView
	private CommentAdapter adapter;
	
	private boolean isAutoLoadMore = true;						//是否自动加载更多(显示有更多按钮)
	private boolean hasMore = true;								//是否有更多可加载
	/**
	 * Set when a request is queued and cleared in both listeners; while true, requestNewsList and
	 * onScroll do nothing, and the footer click does not start a request.
	 */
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
		setContentView(R.layout.activity_my_comment);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		showTipView = (GSShowTipView)findViewById(R.id.tipView);
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {
			@Override
			public void onShowTipViewListener(int showType) {
				// A retry after a failure starts a full refresh from page 1.
				if (showType == GSShowTipView.SHOW_FAIL) {
					requestNewsList(true);
				}
			}
		});
		
		//init listview
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires only when the last row, footer included, is visible and the list is
				// scrolled off its first row, e.g. 15 rows with 9 visible from row 6: 6 + 9 == 15.
				if(isAutoLoadMore && hasMore && firstVisibleItem > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLoading) {
					onBottom();
				}
			}
		});
		
		//点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions index commentList directly. The only extra row is the footer, which
				// sits after the last comment and is added as not selectable, so it gives no item clicks.
				Comment comment = (Comment) commentList.get(position);
				Intent newsIntent = new Intent(MyCommentActivity.this,NewsDetailActivity.class);
				newsIntent.putExtra("articleid", comment.articleid);
				startActivity(newsIntent);
			}
		});
		
		footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
		footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
		footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
		initData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any list request still pending under the tag it was queued with, which is the
		// same URL string.
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/my_remarklist.php");	
	}
	
	
	private void addFooterView() {
		// The flag keeps the footer from being added twice when several refreshes each find more
		// pages.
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
						//加载下一页评论
						requestNewsList(false);
					}
				}
			});
			// Added as not selectable, and on refresh before setAdapter, the order ListView before
			// API 19 needs for footers.
			mListView.addFooterView(footView, null, false);
			hasShowFooterView = true;
		}
	}
	
	private void removeFooterView(){
		if(hasShowFooterView && footView!=null){
			// The flag and reference are cleared only if the list really removed the view, so a
			// later refresh can inflate and add a fresh footer.
			if(mListView.removeFooterView(footView)){
				hasShowFooterView = false;
				footView = null;
			}
		}
	}
	
	private void initData(){
		requestNewsList(true);
	}

	
	/* 请求评论列表 */
	private void requestNewsList(final boolean refreshNewsList){

		// A call made while another request is running is dropped, not queued.
		if(!isLoading){
			isLoading = true;
			
			if (commentList == null) {
				showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
			}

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
			// num carries the page number and page_no a fixed 15; a refresh sends num 1, and a
			// load-more after page 2 sends num 3.
			map.put("num", pageString);
			map.put("page_no", "15");
			map.put("username", AppManager.getContext().getUserName());

			GSJsonObjectRequest newsListJsonObjectRequest = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/my_remarklist.php", map, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								JSONArray remarklist = null;
								if (response.has("sum")) {
									mNewsCount = response.getInt("sum");
								}
								// Without this array, remarklist stays null and the loop throws
								// into the catch. A refresh then ends with an empty list and the
								// empty tip; a load-more ends with the footer's retry.
								if (response.has("remarklist")) {
									remarklist = response.getJSONArray("remarklist");
								}
								
								if(refreshNewsList){
									//刷新列表
									
									commentList = new ArrayList<Object>();					
									for(int i=0; i<remarklist.length(); ++i) {
										JSONObject obj = remarklist.getJSONObject(i);
										Comment comment = new Comment(obj);
										
										
										commentList.add(comment);
									}
									
									//是否有更多可加载
									hasMore = commentList.size()>=mNewsCount?false:true;
									if(hasMore){
										addFooterView();
									}

									//设置adapter
									adapter = new CommentAdapter(getApplicationContext(), commentList);
									// A new adapter replaces the old one, so a refresh discards
									// all appended pages.
									mListView.setAdapter(adapter);
									//刷新时置为第一页
									mPage = 1;
								}else{
									//加载下一页
									if(commentList != null){
										for(int i=0; i<remarklist.length(); ++i) {
											JSONObject obj = remarklist.getJSONObject(i);		
											Comment comment = new Comment(obj);
											
											commentList.add(comment);
										}
										adapter.notifyDataSetChanged();
										//当前加载到第mPage页
										mPage = mPage + 1;
									}
									//底部加载完成
									if (hasShowFooterView && footView != null) {
										// Runs while hasMore still holds its value from before
										// this page, normally true, so it only resets the button;
										// the recomputed hasMore below removes the footer through
										// removeFooterView, which also clears hasShowFooterView.
										onBottomComplete(false);
									}
									//是否有更多可加载
									hasMore = commentList.size()>=mNewsCount?false:true;
									if(!hasMore){
										removeFooterView();
									}
								}
							} catch (Exception e) {
								// A reply that cannot be read resets the footer as a failed load-more does.
								if (!refreshNewsList && hasShowFooterView && footView != null) {
									onBottomComplete(true);
								}
							}
							
							//若请求返回为空，显示暂无结果
							if (commentList == null || commentList.size() == 0) {
								showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
							}else if (showTipView != null && showTipView.isShown()) {
								showTipView.setVisibility(View.GONE);
							}
							
							
							// Cleared after the tip is updated, on both success and parse failure,
							// so the next scroll or tap can start a request.
							isLoading = false;
						}
					}, 
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showVolleyError(getApplicationContext(), error);
							if (refreshNewsList) {
								// A failed refresh shows the error in the tip view, whose
								// SHOW_FAIL retry calls requestNewsList(true) again.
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
			NetworkManager.getInstance().addToRequestQueue(newsListJsonObjectRequest, "http://203.0.113.10/gsapp/my_remarklist.php");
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
			// The flag is set before the simulated click so the click handler skips onBottomBegin
			// and goes straight to the next-page request.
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
			// Removes the footer directly and leaves hasShowFooterView true, unlike
			// removeFooterView.
			mListView.removeFooterView(footView);
		}else{
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}
		if(requestFail){
			// Set last so a failure replaces the default or no-more text, while the enabled state
			// chosen above stays.
			footerLoaderMoreBt.setText("加载失败，点击重试");
		}
		isOnBottomLoading = false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
		    this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
