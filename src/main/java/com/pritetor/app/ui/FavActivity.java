/*
 * Shows the signed-in user's collected articles as a paged list. requestNewsList posts a page
 * number and the user name, and its response listener either rebuilds the list from page 1 or
 * appends the next page. Loading more starts in one of two ways: scrolling to the last row
 * (onScroll, then onBottom, then a programmatic button click) or tapping the footer button. Both
 * paths end in requestNewsList(false). isLoading stops requests from overlapping,
 * isOnBottomLoading tracks whether the footer is busy, and hasShowFooterView records whether the
 * footer is attached.
 */
package com.pritetor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.adapter.FavListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.pritetor.app.widget.ListViewCompat;
import com.pritetor.app.widget.SlideView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavActivity extends GSNetworkActivity {
	private ListViewCompat mListView;
	private FavListAdapter adapter;

	/**
	 * Stays null until the first successful reply, which is how requestNewsList knows to show the
	 * loading tip only on the first load; each refresh replaces it with a new list.
	 */
	private ArrayList<Object> newsList = null;
	/**
	 * Total item count from the reply's "sum" field; hasMore is newsList.size() < mNewsCount, so
	 * 15 loaded of 40 means more pages remain.
	 */
	private int mNewsCount = 0;
	/**
	 * Last page appended successfully; a load-more asks for mPage + 1 and only advances this after
	 * the append succeeds.
	 */
	private int mPage = 1;
	
	private Button footerLoaderMoreBt;
	private View footView;
	private ProgressBar footerProgressBar;
	private String footerDefaultText, footerLoadingText, footerNoMoreText;
	/**
	 * isAutoLoadMore lets scrolling start a load; isShowFooterProgressBar decides whether the
	 * footer spinner is toggled at all.
	 */
	private boolean isAutoLoadMore = true, hasMore = true,
			isLoading = false, isShowFooterProgressBar = true;
	private boolean isOnBottomLoading = false;
	private boolean hasShowFooterView = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);
		getSupportActionBar().setHomeButtonEnabled(true);
		showTipView = (GSShowTipView) findViewById(R.id.tipView);
		// A tap on the failure tip retries from page 1.
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {
			@Override
			public void onShowTipViewListener(int showType) {
				if (showType == GSShowTipView.SHOW_FAIL) {
					requestNewsList(true);
				}
			}
		});
		mListView = (ListViewCompat) findViewById(R.id.listView);
		/**
		 * 设置监听器
		 */
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			/**
			 * 滚动中
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Needs the last row visible and the first visible row past 0, so a list that fits
				// on one screen never auto-loads; e.g. rows 5 to 14 of 15 give 5 + 10 == 15.
				if (isAutoLoadMore) {
					// 判断是否需要自动加载更多
					if (hasMore && (firstVisibleItem > 0) && (totalItemCount > 0)
							&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
						if (!isLoading) {
							// 在滑到底部的onBottom方法
							onBottom();
						}
					}
				}
			}
		});
		
		/**
		 * 列表点击事件
		 */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes newsList directly; the footer is added as non-selectable, so
				// its taps are not delivered here.
				GMedia media = (GMedia)newsList.get(position);
	            SlideView slideView = media.slideView;
	            
	            // Opens the article only for a real tap: the row was not dragged, close() reports
	            // true, the row is scrolled back to 0, and any previously opened row is also
	            // closed.
	            if (!slideView.isMoveClick() && slideView.close() && slideView.getScrollX() == 0 && 
	            		(adapter.mLastSlideViewWithStatusOn==null || adapter.mLastSlideViewWithStatusOn.getScrollX()==0)) {
	            	Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
	            	intent.putExtra("articleid", media.articleid);
	            	intent.putExtra("type", "1");
	            	startActivity(intent);
	            }
			}
		});
		footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
		footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
		footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
		initData();
	}
	
	/*
	 * 退出界面必须取消队列里的请求
	 */
    @Override  
    public void onDestroy() {  
        // Cancels by the same URL tag that requestNewsList passes to addToRequestQueue, so the two
        // strings must change together; this stops late callbacks from touching views of a
        // finished screen.
        super.onDestroy();
        // 当界面销毁时将队列中的该url对应的所有请求任务全部取消
        NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_collection.php");
    }

	/**
	 * Does nothing while hasShowFooterView is set; removeFooterView nulls footView, so every
	 * re-attach inflates a fresh footer and rebinds its button.
	 */
	private void addFooterView() {
		if (!hasShowFooterView) {
			/**
			 * 先加载出mFooterView，
			 * 点击按钮时这里才不会为空。
			 */
			footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.load_more_footer, null);
			footerProgressBar = (ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);
			footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						if (!isLoading) {
							// 在滑到底部的onBottom方法就已经把按钮禁用了
							if (!isOnBottomLoading) {
								// On a direct tap the flag is still false, so the footer switches
								// to its loading state here; when reached through onBottom the
								// flag is already set and this is skipped.
								isOnBottomLoading = true;
								onBottomBegin();
							}
							requestNewsList(false);
						}
				}
			});
			
			// Passed as non-selectable so the footer does not act as a list item.
			mListView.addFooterView(footView, null, false);
			hasShowFooterView = true;
		}
	}
	
	private void removeFooterView() {
		// The flag is cleared only when the list reports that it actually removed the view.
		if (hasShowFooterView && (footView != null)) {
			if (mListView.removeFooterView(footView)) {
				hasShowFooterView = false;
				footView = null;
			}
		}
	}
	
	private void initData() {
		/**
		 * 异步请求数据
		 * */
		requestNewsList(true);
	}
	
	/**
	 * With refreshNewsList true it fetches page 1 and replaces the list; with false it fetches the
	 * page after mPage and appends.
	 */
	private void requestNewsList(final boolean refreshNewsList) {
		// Only one request runs at a time; isLoading is cleared only at the end of the success or
		// error callback.
		if (isLoading) return;
		isLoading = true;
		if (newsList == null) {
			showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		}
		// e.g. with mPage 2, a load-more sends "3" and a refresh sends "1".
		int requestPageNumber = refreshNewsList ? 1 : (mPage + 1);
		final String pageString = String.valueOf(requestPageNumber); // 当前加载更多的页码 
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("num", pageString);
		params.put("page_no", "15");
		params.put("username", AppManager.getContext().getUserName());
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_collection.php", params ,new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				try{
					JSONArray articlelist = null;
					// A reply without "sum" keeps the previous total.
					if (response.has("sum")) {
						mNewsCount = response.getInt("sum");
					}
					if (response.has("articlelist")) {
						articlelist = response.getJSONArray("articlelist");
					}
					
					// Refreshed items are tagged type "article" and get a new adapter; appended
					// items below keep whatever type GMedia gives them.
					if (refreshNewsList) { // change articlelist
						newsList = new ArrayList<Object>();
						for (int i = 0; i < articlelist.length(); i++) {
							JSONObject object= articlelist.getJSONObject(i);
							GMedia media = new GMedia(object);
							media.type = "article";
							newsList.add(media);
						}
						
						// 加载完数据后记得更新hasMore的状态。
						hasMore = newsList.size() < mNewsCount ? true : false;
						if (hasMore) {
							addFooterView();
						}
						
						adapter = new FavListAdapter(FavActivity.this, newsList, mListView);
						mListView.setAdapter(adapter);
						
						mPage = 1; // 加载第一页完成后
					} else { // addData to list
						// Appends only when a first page exists; without one, mPage is not
						// advanced.
						if (newsList != null) {
							for (int i = 0; i < articlelist.length(); i++) {
								JSONObject object= articlelist.getJSONObject(i);
								GMedia media = new GMedia(object);
								newsList.add(media);
							}
							adapter.notifyDataSetChanged();
							
							mPage++; // 加载第(mPage + 1)页完成后
						}
						// Resets the footer before hasMore is recomputed, so onBottomComplete sees
						// the value from the previous page.
						if (hasShowFooterView && (footView != null)) {
							// 加载完一页数据后更新footerview的状态
							onBottomComplete(false);
						}

						// 加载下一页完成后也要判断是否有更多数据，没有数据了都要删除footerview
						hasMore = newsList.size() < mNewsCount ? true : false;						
						// Once everything is loaded the footer is detached so the list ends
						// cleanly.
						if (!hasMore) {
							/* remove footerView after !hasMore */
							removeFooterView();
						}
					}
				}catch(Exception e){
					// A reply that cannot be read resets the footer as a failed load-more does.
					if (!refreshNewsList && hasShowFooterView && (footView != null)) {
						onBottomComplete(true);
					}
				}
				
				// Runs after success and after a swallowed parse error alike: an empty or missing
				// list shows the no-data tip, otherwise the tip is hidden.
				if ((newsList == null) || (newsList.size() == 0)) {
					showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
				} else {
					if ((showTipView != null) && showTipView.isShown()) {
						showTipView.setVisibility(View.GONE);
					}
				}
				// Cleared last so no new request can start while this reply is still being
				// applied.
				isLoading = false;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
		    	// Errors always raise a toast; a refresh error goes to the tip view, whose fail
		    	// state retries from page 1, while a load-more error restores the footer with
		    	// retry text.
		    	ToastUtils.showVolleyError(getApplicationContext(), error);
				if (refreshNewsList) {
					showTipView.updateShowTip(error);
				} else {
					if (hasShowFooterView && (footView != null)) {
						// 加载失败完成后也要用onBottomComplete(true)更新footerview的状态
						onBottomComplete(true);
					}
				}
				isLoading = false;
			}
		});
    	NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/get_collection.php");
	}
	
	/**
	 * Disables the button as well as showing progress, so repeated taps cannot queue further
	 * loads.
	 */
	private void onBottomBegin() {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.VISIBLE);
		}
		footerLoaderMoreBt.setText(footerLoadingText);
		footerLoaderMoreBt.setEnabled(false);
	}
	
	/**
	 * 滑到底部时自动调用
	 */
	public void onBottom() {
		// Guards against onScroll calling in again while a bottom load is already underway.
		if (isOnBottomLoading) return;
		else isOnBottomLoading = true;
		
		onBottomBegin();
		
		// performClick calls the listener even though the button was just disabled; the listener
		// then skips onBottomBegin because the flag is set and requests the next page.
		footerLoaderMoreBt.performClick();
	}
	
	/**
	 * 加载完成后调用
	 * 
	 * @param requestFail 加载是否失败
	 */
	public void onBottomComplete(boolean requestFail) {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.GONE);
		}
		// With nothing left, the footer shows the no-more text and is detached from the list.
		if (!hasMore) {
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);
			mListView.removeFooterView(footView);
		} else {
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}
		// Failure only changes the text; if more remain the button stays enabled, so a tap retries
		// the same page.
		if (requestFail) {
			footerLoaderMoreBt.setText("加载失败，点击重试");	
		}
		// Clearing this lets the next scroll to the bottom start another load.
		isOnBottomLoading = false;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon closes the screen.
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
}
