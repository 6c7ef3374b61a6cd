/*
 * Shows an article's comments in an ExpandableListView with up to two always-expanded groups, hot
 * comments then latest comments, fetched page by page from a remark-list endpoint.
 * requestNewsList(true) builds both lists, registers each non-empty one under its group title in
 * orderList and dataMap, and creates the adapter; requestNewsList(false) appends only to
 * remarklist. Loading more is started by the scroll listener through onBottom or by the footer
 * button, and both reach requestNewsList(false) through the button's click handler. The flags
 * isLoading, isOnBottomLoading, hasMore and hasShowFooterView keep one request at a time and the
 * footer matching the data.
 */
package com.pritetor.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.R;
import com.pritetor.app.adapter.ArticleCommentAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.Comment;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleCommentActivity  extends GSNetworkActivity {
	
	private ExpandableListView mListView;
	private View footView;
	private ArticleCommentAdapter adapter;
	private String articleid;
	/**
	 * Total taken from the reply's "sum"; hasMore compares it with the combined size of both
	 * lists.
	 */
	private int mNewsCount = 0;
	/**
	 * Last page loaded. Appends ask for mPage+1 and add one to it only when remarklist exists.
	 */
	private int mPage = 1;
	
	private ProgressBar footerProgressBar;
	private Button footerLoaderMoreBt;
	private String footerDefaultText;
	private String footerLoadingText;
	private String footerNoMoreText;
	
	private boolean isAutoLoadMore = true;
	/**
	 * Starts false, so the scroll listener stays idle until the first reply decides whether there
	 * are more pages.
	 */
	private boolean hasMore = false;
	private boolean isLoading = false;
	private boolean isShowFooterProgressBar = true; 
	private boolean isOnBottomLoading = false; 
	private boolean hasShowFooterView = false; 
	
	
	private ArrayList<Comment> toplist = null;  //热点评论
	private ArrayList<Comment> remarklist = null;//其他评论

	//热点评论在前，其他评论在后
	private ArrayList<String> orderList = new ArrayList<String>();
	//key:“热门评论” value:toplist //key:“最新评论” value:remarklist
	private HashMap<String, ArrayList<Comment>> dataMap = new HashMap<String, ArrayList<Comment>>();
	   
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article_comment);
        getSupportActionBar().setHomeButtonEnabled(true);  
        getSupportActionBar().setDisplayShowTitleEnabled(true); 
        getSupportActionBar().setTitle("   ");
        
        // The launching intent must carry extras with "articleid"; if getExtras() returned null,
        // this line would throw. The id is sent with every page request.
        articleid = (String) getIntent().getExtras().getSerializable("articleid");
        
        mListView = (ExpandableListView)this.findViewById(R.id.listView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
				// Triggers when the last visible position reaches totalItemCount. firstVisibleItem
				// > 0 stops a list that fits on screen from loading on its own.
				if (isAutoLoadMore && hasMore && firstVisibleItem > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)
						&& !isLoading) {
					onBottom(); 
				}
			}
		});
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
        });
        
        // Returning true consumes group clicks, so the groups expanded after loading cannot be
        // collapsed by tapping their headers.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent,
					View v, int groupPosition, long id) {
				return true;
			}
        });
        
        
        showTipView = (GSShowTipView) this.findViewById(R.id.tipView);
        // The tip view is made visible before the first request so it can show loading and error
        // states.
        showTipView.setVisibility(View.VISIBLE);
        showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener(){
			@Override
			public void onShowTipViewListener(int showType) {
				 // A retry from the failure tip always reloads from page 1.
				 if(showType == GSShowTipView.SHOW_FAIL){
					 requestNewsList(true);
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
		// Cancels requests queued under the endpoint URL tag so pending replies are not delivered
		// after the screen is destroyed.
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_remarklist.php");
	}
	

	private void addFooterView() {
		if (!hasShowFooterView) {
			// The footer is attached once; its button handler is the shared entry point for load
			// more, whether from taps or from onBottom.
			final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			footView = inflater.inflate(R.layout.load_more_footer, null);
			footerProgressBar = (ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);

			footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLoading) {
						if (!isOnBottomLoading) {
							isOnBottomLoading = true;
							onBottomBegin();
						}
						requestNewsList(false);  //加载更多
					}
				}
			});
			// On the refresh path this runs before setAdapter, as older list versions require for
			// footers.
			mListView.addFooterView(footView);
			hasShowFooterView = true;
		}
	}
	
	private void removeFooterView() {
		if (hasShowFooterView && footView != null) {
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
    	if(!isLoading){
			isLoading = true;
			// The full-screen loading tip appears only on the first load, when neither list exists
			// yet.
			if(toplist == null && remarklist == null){
				showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
			}
			
			//默认第一次加载数据
			int requestPageNumber = 1;
			if(!refreshNewsList) {
				requestPageNumber = mPage+1;
			}
    		
    		String pageString = String.valueOf(requestPageNumber);
			HashMap<String, String> params = new HashMap<String, String>();
			// "num" is the page index, "page_no" is a fixed value, and "articleid" picks the
			// article.
			params.put("num", pageString);

			params.put("page_no","15");
			params.put("articleid", articleid);

			GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_remarklist.php", params,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {

							try {
								JSONArray jtoplist = null;
								JSONArray jremarklist = null;


								if (response.has("sum")) {
									mNewsCount = response.getInt("sum");
								}

								// Missing arrays stay null, and the loops below then throw into
								// the catch block.
								if (response.has("toplist")) {
									jtoplist = response.getJSONArray("toplist");
								}

								if (response.has("remarklist")) {
									jremarklist = response.getJSONArray("remarklist");
								}


								
								
								if(refreshNewsList){
									toplist = new ArrayList<Comment>();
									//画热点评论
									for (int i = 0; i < jtoplist.length(); i++) {
										JSONObject data = jtoplist.getJSONObject(i);
										Comment comment = new Comment(data);
										toplist.add(comment);
									}
									// Only non-empty groups get a title, so orderList holds zero,
									// one or two entries in hot-then-latest order.
									if(toplist.size()>0){
										orderList.add("热门评论");
										dataMap.put("热门评论", toplist);
									}
									
									
									remarklist = new ArrayList<Comment>();
									//画其他评论
									for (int i = 0; i < jremarklist.length(); i++) {
										JSONObject data = jremarklist.getJSONObject(i);
										Comment comment = new Comment(data);
										remarklist.add(comment);
									}
									if(remarklist.size()>0){
										orderList.add("最新评论");
										dataMap.put("最新评论", remarklist);
									}
									
									
									
									
									
									
									int commentcount = toplist.size() + remarklist.size();
									// Paging continues only from latest comments. With sum 50, 5
									// hot and 15 latest give 20 < 50, so the footer is added; an
									// empty latest list ends paging whatever the total.
									hasMore = (commentcount >= mNewsCount || remarklist.size() <= 0) ? false
											: true; //从其他评论进行加载
									if(hasMore){
										addFooterView();
									}
									
									//画出评论界面
									if(orderList.size()>0 && dataMap.size()>0){
										adapter = new ArticleCommentAdapter(getApplicationContext(),dataMap, orderList);
										mListView.setAdapter(adapter);
										//这句主要不让ExpandableListView的group显示出现一个树形结构的箭头
										mListView.setGroupIndicator(null);
										//需要显示展开
										int groupCount = adapter.getGroupCount();
										for (int i = 0; i < groupCount; i++){
											mListView.expandGroup(i);
										}
										if(showTipView != null && showTipView.isShown()){
											showTipView.setVisibility(View.GONE);
										}
									}else{
										// With no group at all, the no-data tip is shown instead
										// of the list.
										showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
									}

									
									
									mPage = 1;
									
								}else{
									
									// New rows are appended to the same remarklist object that was
									// placed in dataMap, then the adapter is notified. Page
									// counting advances only on this path.
									if(remarklist !=null){
										//动态添加评论数据
										for (int i = 0; i < jremarklist.length(); i++) {
											JSONObject data = jremarklist.getJSONObject(i);
											Comment comment = new Comment(data);
											remarklist.add(comment);
										}
										//刷新listview
										adapter.notifyDataSetChanged();
										mPage = mPage + 1;
									}
									
									
									// The footer is reset before hasMore is recomputed, so it uses
									// the previous value; removeFooterView below then detaches it
									// once the total is reached.
									if (hasShowFooterView && footView != null) {
										onBottomComplete(false);
									}
									
									int commentcount = toplist.size() + remarklist.size();
									hasMore = (commentcount >= mNewsCount || remarklist.size() <= 0) ? false
											: true; //从其他评论进行加载
									if(!hasMore){
										removeFooterView();
									}
								}
							} catch (Exception e) {
								  e.printStackTrace();
								  // A reply that cannot be read fails as in the error listener below.
								  if (refreshNewsList) {
									  showTipView.updateShowTip(new ParseError(e));
								  } else if (hasShowFooterView && footView != null) {
									  onBottomComplete(true);
								  }
							}
							// Cleared after success or parse failure alike, as the error listener
							// also does.
							isLoading = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showVolleyError(getApplicationContext(),error);
							// A failed first load goes to the tip view with its retry; a failed
							// append leaves the footer showing the retry text.
							if(refreshNewsList){
								showTipView.updateShowTip(error);
							}else{
								if (hasShowFooterView && footView != null) {
									onBottomComplete(true);
								}
							}
							isLoading = false;

						}
					});
			NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/get_remarklist.php");
    	}
    }

	/**
	 * Gives the footer its loading look; disabling the button ignores further taps until
	 * onBottomComplete.
	 */
	private void onBottomBegin() {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.VISIBLE);
		}
		footerLoaderMoreBt.setText(footerLoadingText);
		footerLoaderMoreBt.setEnabled(false);
	}

	/**
	 * performClick runs the footer listener, which skips onBottomBegin because isOnBottomLoading
	 * is already set.
	 */
	public void onBottom() {
		if (!isOnBottomLoading) {
			isOnBottomLoading = true;
			onBottomBegin();
			footerLoaderMoreBt.performClick();
		}
	}

	/**
	 * Resets the footer. With no more pages it detaches footView directly without clearing
	 * hasShowFooterView, and a failure always ends on the retry label.
	 */
	public void onBottomComplete(boolean requestFail) {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.GONE);
		}

		if (!hasMore) {
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);
			mListView.removeFooterView(footView); // 没有更多，查看底部状态
		} else {
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}
		if (requestFail) {
			footerLoaderMoreBt.setText("加载失败，点击重试");
		}
		isOnBottomLoading = false;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
	        int itemId = item.getItemId(); 
	        switch (itemId) { 
	        // The action bar home item closes the screen; the event still reaches the superclass.
	        case android.R.id.home: 
	                finish(); 
	                break; 
	        default: 
	                break; 
	        } 
	        return super.onOptionsItemSelected(item); 
	} 

	
}
