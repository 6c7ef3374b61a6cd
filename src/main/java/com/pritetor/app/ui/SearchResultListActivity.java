/*
 * Shows paged search results for the "searchText" and "searchType" extras and opens
 * NewsDetailActivity for a tapped row. requestNewsList handles both the first page (a refresh) and
 * later pages, and isLoading keeps only one request in flight at a time. A "load more" footer is
 * attached while fewer items are held than the server's "sum". Its button triggers the next page,
 * and so does the scroll listener through onBottom, which goes through the same button click.
 * onBottomBegin and onBottomComplete switch the footer between its loading, idle, finished and
 * failed states, and isOnBottomLoading marks the loading state.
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

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.R;
import com.pritetor.app.adapter.NewsListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultListActivity extends GSNetworkActivity {

    private NewsListAdapter adapter;
    private String searchText = null;
    private String searchType = null;
    private ListView mListView;
    private View footView;
    private ProgressBar footerProgressBar;
    private Button footerLoaderMoreBt;
    private String footerDefaultText;
    private String footerLoadingText;
    private String footerNoMoreText;
    private ArrayList<Object> newsList = null;
    /**
     * Total from the "sum" field of the last reply that carried it; hasMore compares the list size
     * against this.
     */
    private int mNewsCount = 0;
    /**
     * Last page loaded: reset to 1 on refresh and raised by one after each load-more that returns
     * a list.
     */
    private int mPage = 1;
    private boolean isAutoLoadMore = true;
    private boolean hasMore = true;
    private boolean isLoading = false;
    private boolean isShowFooterProgressBar = true;
    private boolean isOnBottomLoading = false;
    /**
     * Tracks whether footView is attached, so addFooterView inflates at most one footer and
     * removeFooterView acts only on an attached one.
     */
    private boolean hasShowFooterView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_list);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("   ");
       
        showTipView = (GSShowTipView) findViewById(R.id.tipView);
        showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {

            @Override
            public void onShowTipViewListener(int showType) {
                // Only the SHOW_FAIL state triggers a retry, and the retry reloads from the first
                // page.
                if (showType == GSShowTipView.SHOW_FAIL) {
                    requestNewsList(true);
                }
            }
        });

        searchText = getIntent().getExtras().getString("searchText");
        searchType = getIntent().getExtras().getString("searchType");
        
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Auto-load fires when the last row, which totalItemCount counts including the
                // footer, becomes visible after the list has left the top. For example, 16 rows
                // with first visible 8 and 8 visible gives 8+8 == 16. firstVisibleItem > 0 stops a
                // short list that fits on screen from loading by itself.
                if (isAutoLoadMore && hasMore && firstVisibleItem > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)
                        && !isLoading) {
                    onBottom();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(SearchResultListActivity.this, NewsDetailActivity.class);
                // position indexes newsList directly, which holds because no header views are
                // added and the footer is not selectable.
                intent.putExtra("articleid", ((GMedia)newsList.get(position)).articleid);
                intent.putExtra("type", "1");
                startActivity(intent);
            }
        });
        
        footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
        footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
        footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
        initData();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Cancels with the same tag that requestNewsList uses when it queues the request.
    	NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/find.php");
    }
    
    private void addFooterView(){
    	if(!hasShowFooterView){
    		footView = LayoutInflater.from(this).inflate(R.layout.load_more_footer, null);
            footerProgressBar = (ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
            footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);
            // The click shares isOnBottomLoading with onBottom: if onBottom has already set it and
            // shown the loading state, the click only sends the request.
            footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLoading) {
                        if (!isOnBottomLoading) {
                            isOnBottomLoading = true;
                            onBottomBegin();
                        }

                        requestNewsList(false);
                    }
                }
            });
            // Added as not selectable and with no data, so item clicks never reach it.
            mListView.addFooterView(footView, null, false);
            hasShowFooterView = true;
    	}
    }
    
    private void removeFooterView(){
    	if(hasShowFooterView && footView!=null ){
    		// The flag and the reference are cleared only when the ListView reports that the
    		// footer was actually removed.
    		if(mListView.removeFooterView(footView)){
    			hasShowFooterView = false;
    			footView = null;
    		}
    	}
    }

    private void initData() {
        requestNewsList(true);
    }
    

    private void requestNewsList(final boolean refreshNewsList) {

        // A call made while a request is in flight is ignored rather than queued; both response
        // callbacks clear isLoading when they end.
        if (!isLoading) {
            isLoading = true;

            // The full-screen loading tip appears only before the first list exists; later loads
            // use the footer instead.
            if (newsList == null) {
                showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
            }
            int requestPageNumber;
            if (refreshNewsList) {
                requestPageNumber = 1;
            } else {
                // For example, with mPage 2 a load-more asks for page 3, while a refresh always
                // asks for page 1.
                requestPageNumber = mPage + 1;
            }
            String pageString = String.valueOf(requestPageNumber);

            HashMap<String,String> map = new HashMap<String,String>();
            map.put("search", searchText);
            map.put("type", searchType);
            // The page number goes under "num" and a fixed 15 goes under "page_no".
            map.put("num", pageString);
            map.put("page_no", "15");
            GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/find.php", map,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            JSONArray jsonArray = null;
                            try {
                                if (response.has("sum")) {
                                    mNewsCount = response.getInt("sum");
                                }
                                // If the reply has no "articlelist", jsonArray stays null, so the
                                // loops below throw and control lands in the catch.
                                if (response.has("articlelist")){
                            		jsonArray = response.getJSONArray("articlelist");
                            	}

                                if (refreshNewsList) {

                                    //如果是新闻更新
                                    newsList = new ArrayList<Object>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        newsList.add(new GMedia(jsonArray.getJSONObject(i)));
                                    }
                                    
                                    // For example, a "sum" of 40 with 15 items gives hasMore true
                                    // and adds the footer, while a "sum" of 10 with 10 items gives
                                    // false and adds no footer.
                                    hasMore = (newsList.size() >= mNewsCount) ? false : true;
                                    
                                    if(hasMore==true){
                                    	addFooterView();
                                    }
                                    // A refresh builds a new list and a new adapter that replace
                                    // whatever was shown before.
                                    adapter = new NewsListAdapter(SearchResultListActivity.this, newsList, false);
                                    mListView.setAdapter(adapter);
                                    mPage = 1;
                                } else {
                                    //如果是新闻更多

                                    if (newsList != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            newsList.add(new GMedia(jsonArray.getJSONObject(i)));
                                        }
                                        adapter.notifyDataSetChanged();
                                        mPage = mPage + 1;
                                    }
                                    if (hasShowFooterView && footView != null) {
                                        // This runs before hasMore is recomputed, so it sees the
                                        // value from the previous reply. Once the total is
                                        // reached, for example 15+15+10 = 40 of 40, the footer is
                                        // removed just below.
                                        onBottomComplete(false);
                                    }
                                    hasMore = (newsList.size() >= mNewsCount) ? false : true;
                                    
                                    if(hasMore==false){
                                    	removeFooterView();
                                    }
                                    
                                }
                            } catch (Exception e) {
                                // A reply that cannot be read resets the footer as a failed load-more does.
                                if (!refreshNewsList && hasShowFooterView && footView != null) {
                                    onBottomComplete(true);
                                }
                            }
                            // Runs after both success and the catch, so an empty or unreadable
                            // first reply shows the no-data tip while a non-empty list hides the
                            // tip.
                            if (newsList == null||newsList.size()==0) {
                                showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
                            } else {
                                if (showTipView != null && showTipView.isShown()) {
                                    showTipView.setVisibility(View.GONE);
                                }
                            }
                            isLoading = false;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtils.showVolleyError(SearchResultListActivity.this, error);
                    // A failed refresh shows the error in the tip view, where the SHOW_FAIL
                    // listener can retry; a failed load-more only resets the footer to its retry
                    // text.
                    if (refreshNewsList) {
                        showTipView.updateShowTip(error);
                    } else {
                        if (hasShowFooterView && footView != null) {
                            onBottomComplete(true);
                        }
                    }
                    isLoading = false;
                }
            });

            // The tag lets onDestroy cancel this request if the screen closes before the reply
            // arrives.
            NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/find.php");
        }
    }

    private void onBottomBegin() {
        // Shows the loading state and disables the button so it can't be pressed again until
        // onBottomComplete runs.
        if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.VISIBLE);
        }
        footerLoaderMoreBt.setText(footerLoadingText);
        footerLoaderMoreBt.setEnabled(false);
    }

    public void onBottom() {
        if (!isOnBottomLoading) {
            isOnBottomLoading = true;
            onBottomBegin();
            // Going through the button means auto-load and manual taps share one request path, and
            // because isOnBottomLoading is already true the click handler skips onBottomBegin.
            footerLoaderMoreBt.performClick();
        }
    }

    public void onBottomComplete(boolean requestFail) {
        if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.GONE);
        }
        // When nothing more remains, the footer is marked finished and detached from the list
        // directly; otherwise the button is re-enabled with its default text.
        if (!hasMore) {
            footerLoaderMoreBt.setText(footerNoMoreText);
            footerLoaderMoreBt.setEnabled(false);
            mListView.removeFooterView(footView);
        } else {
            footerLoaderMoreBt.setText(footerDefaultText);
            footerLoaderMoreBt.setEnabled(true);
        }
        // The failure text replaces whatever text was set above, and the button stays enabled
        // whenever more pages remain.
        if (requestFail) {
            footerLoaderMoreBt.setText("加载失败，点击重试");
        }
        // Cleared last so that the next time the bottom is reached, or the button is tapped, a new
        // load can begin.
        isOnBottomLoading = false;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch(item.getItemId())
    	{
    		// The home button closes the screen, and the item is still passed on to the
    		// superclass.
    		case android.R.id.home:
    			this.finish();
    			break;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
}
