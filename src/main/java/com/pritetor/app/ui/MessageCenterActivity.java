/*
 * Lists the user's messages from a paged server request and loads further pages as the user
 * reaches the end of the list. requestNewsList fetches page 1 on open or retry, replacing the list
 * and adapter. When loading more, it fetches the page after mPage and appends to the same list. A
 * footer button drives load-more: reaching the bottom calls onBottom, which marks the footer busy
 * and clicks it, and the reply or error resets the footer through onBottomComplete. The isLoading
 * flag keeps one request in flight, while hasMore, the total from "sum" and the footer flags
 * decide whether the footer is shown.
 */
package com.pritetor.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.adapter.MessageListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.Message;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterActivity extends GSNetworkActivity{

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);
		
		getSupportActionBar().setHomeButtonEnabled(true);

		showTipView = (GSShowTipView) findViewById(R.id.tipView);
		// A failed tip view offers a retry that reloads from page 1.
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {
			
			@Override
			public void onShowTipViewListener(int showType) {
				if (showType == GSShowTipView.SHOW_FAIL)
				{
					requestNewsList(true);
				}
			}
		});
		
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isAutoLoadMore && hasMore) {
					//滚动到底部 firstVisibleItem + visibleItemCount == totalItemCount
					if (firstVisibleItem > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
						if (!isLoading)
						{
							onBottom();
						}
					}
				}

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
		// Cancels requests tagged with the same URL used when queueing, so their callbacks are not
		// delivered to a finished screen.
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/message_center.php");
	}
	
	private void addFooterView()
	{
		// Adds the footer at most once, until removeFooterView clears the flag.
		if (!hasShowFooterView) {
			footView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.load_more_footer, null);
			footerProgressBar = (ProgressBar)footView.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);
			footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!isLoading)
					{
						// If onBottom already marked the footer busy and clicked this button,
						// begin is skipped here; a direct tap marks it at this point.
						if (!isOnBottomLoading)
						{
							isOnBottomLoading = true;
							onBottomBegin();
						}
						requestNewsList(false);
					}
				}
			});
			mListView.addFooterView(footView);
			hasShowFooterView = true;
		}
	}
	
	private void removeFooterView()
    {
    	if (hasShowFooterView && footView != null) {
			// State is cleared only if the list reports that the footer was attached.
			if (mListView.removeFooterView(footView)) {
				hasShowFooterView = false;					
			    footView = null;
			}
    	}
    }
	
	private void initData() {
		requestNewsList(true);
	}
	
	private void requestNewsList(final boolean refreshNewsList) {
		// Only one request runs at a time; both listeners clear isLoading at their end.
		if (isLoading) {
			return;
		}
		else
		{
			isLoading = true;
		}
		
		if(newsList == null)
		{
			// The loading tip appears only before the first list has arrived.
			showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		}
		
		int requestPageNumber = 1;
		
		if (refreshNewsList == true) {
			requestPageNumber = 1;
		}
		else
		{
			// mPage advances only after a page is appended, so with mPage 2 the request asks for
			// page 3, and a failure leaves mPage at 2 for a retry.
			requestPageNumber = mPage + 1;
		}
		final String pageString = String.valueOf(requestPageNumber);
		
		HashMap<String, String> map = new HashMap<String, String>();
		// The page number goes under num and the fixed 15 under page_no.
		map.put("num", pageString);
		map.put("page_no", "15");
		map.put("username", AppManager.getContext().getUserName());
		
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/message_center.php", map, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.has("sum")) {
						mNewsCount = response.getInt("sum");
					}
					
					JSONArray messageListArray = null;
					
					if (response.has("messagelist")) {
						messageListArray = response.getJSONArray("messagelist");
					}
					
					if (refreshNewsList) {
						newsList = new ArrayList<Object>();
						for (int i = 0; i < messageListArray.length(); i ++)
						{
							JSONObject jsonNewsObject = messageListArray.getJSONObject(i);
							Message message = new Message(jsonNewsObject);
							newsList.add(message);
						}
						
						// More pages remain while fewer items are held than the reported total:
						// with a sum of 40, holding 15 items gives hasMore true and the footer
						// appears.
						hasMore = (newsList.size() >= mNewsCount) ? false : true;
						if (hasMore) {
							addFooterView();
						}
							
						adapter = new MessageListAdapter(MessageCenterActivity.this, newsList);
						mListView.setAdapter(adapter);
						// Resetting the page count lets load-more continue from page 2 after a
						// refresh.
						mPage = 1;
					}
					else{
						if (newsList != null) {
							for (int i = 0; i < messageListArray.length(); i ++)
							{
								JSONObject jsonNewsObject = messageListArray.getJSONObject(i);
								Message message = new Message(jsonNewsObject);
								newsList.add(message);
							}
							adapter.notifyDataSetChanged();
							mPage = mPage + 1;
						}
						
						if (hasShowFooterView && footView != null) {
							// This runs before hasMore is recomputed, so the footer text reflects
							// the previous page's state; the check below then removes the footer
							// once every item is held.
							onBottomComplete(false);
						}
						
						// After the third page, 45 items meet a sum of 40, so hasMore becomes
						// false and the footer goes.
						hasMore = (newsList.size() >= mNewsCount) ? false : true;
						if (!hasMore) {
							removeFooterView();
						}
					}
					
				} catch (Exception e) {
					// A reply that cannot be read resets the footer as a failed load-more does.
					if (!refreshNewsList && hasShowFooterView && footView != null) {
						onBottomComplete(true);
					}
				}
				
				// Runs after a success or a caught parse error: an empty list shows the no-data
				// tip, and otherwise the tip is hidden.
				if (newsList == null || newsList.size() == 0)
				{
					showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
				}
				else
				{
					if (showTipView != null && showTipView.isShown() ) {
						showTipView.setVisibility(View.GONE);
					}
				}
				
				isLoading = false;
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showVolleyError(getApplicationContext(), error);
				// A failed refresh shows the error in the tip view, which offers a retry; a failed
				// load-more resets the footer with the retry text.
				if (refreshNewsList) {
					showTipView.updateShowTip(error);
				}
				else
				{
					if (hasShowFooterView && footView != null) {
						onBottomComplete(true);
					}
				}

				isLoading = false;
			}
		});
		
		NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/message_center.php");
	}
    

    
    /*
	 *列表底部加载更多
	 *开始
	*/
    private void onBottomBegin()
    {
    	// Shows the spinner and disables the button while a page loads.
    	if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.VISIBLE);			
		}
        footerLoaderMoreBt.setText(footerLoadingText);
        footerLoaderMoreBt.setEnabled(false);
    }
    
	public void onBottom()
	{
		if (!isOnBottomLoading)
		{
			isOnBottomLoading = true;
			onBottomBegin();
			// Clicking the footer sends the auto-load through the same handler as a tap, which
			// sees isOnBottomLoading already set and only starts the request.
			footerLoaderMoreBt.performClick();
		}
	}
    
	 /*
	 *加载更多
	 *执行完毕
	 */
    public void onBottomComplete(boolean isRequestFail)
    {
		if (isShowFooterProgressBar)
		{
			footerProgressBar.setVisibility(View.GONE);
		}
		// With no more pages, the button is disabled and the footer is detached directly, without
		// updating hasShowFooterView.
		if (!hasMore)
		{
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);
			mListView.removeFooterView(footView);
		}
		else
		{
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}

		if (isRequestFail)
		{
			// Replaces either text above with a tap-to-retry message; the button stays enabled
			// only if hasMore is true.
			footerLoaderMoreBt.setText("加载失败，点击重试");
		}
		
		// Clears the flag so the next bottom reach or tap can begin again.
		isOnBottomLoading = false;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
	         finish();  
        }
		return super.onOptionsItemSelected(item);
	}
	
	private MessageListAdapter adapter;
	private ListView mListView;
	private ArrayList<Object> newsList = null;
	/**
	 * Total message count from the server's sum field; it stays 0 until the first reply.
	 */
	private int mNewsCount = 0;
	private int mPage = 1;
	
	private String footerDefaultText;
	private String footerLoadingText;
	private String footerNoMoreText;
	
	/**
	 * Never reassigned here, so reaching the bottom always triggers load-more while hasMore holds.
	 */
	private boolean isAutoLoadMore = true;
	private boolean hasMore = true;
	private boolean isLoading = false;
	private boolean isShowFooterProgressBar = true;
	
	/**
	 * Set while the footer shows the loading state, from onBottomBegin until onBottomComplete.
	 */
	private boolean isOnBottomLoading = false;
	private boolean hasShowFooterView = false;
	private Button footerLoaderMoreBt;
	private ProgressBar footerProgressBar;
	private View footView;
}
