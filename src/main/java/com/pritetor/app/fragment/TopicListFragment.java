/*
 * Shows a paged list of topics in a ListView, fetched from a remote column-list endpoint, and
 * opens a topic's news list when a row is tapped. requestNewsList is the single loader: with true
 * it rebuilds topicList and the adapter from page 1, and with false it appends page mPage+1,
 * bumping mPage only on success. Loading more starts either from the scroll listener through
 * onBottom or from the footer button, and both paths meet in the button's click handler. The
 * shared flags isLoading, isOnBottomLoading, hasMore and hasShowFooterView keep one request in
 * flight and the footer in step with the data.
 */
package com.pritetor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pritetor.app.R;
import com.pritetor.app.adapter.NewsListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.MerchantDetailActivity;
import com.pritetor.app.ui.TopicNewsListActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

////////专题列表
public class TopicListFragment extends GSNetworkFragment{
    private ListView mListView;
    private View footView;
    private NewsListAdapter itemAdapter;
    /**
     * Rows shown by the adapter. It stays null until the first successful reply, and the loader
     * uses that to decide whether to show the full-screen loading tip.
     */
    private ArrayList<Object> topicList;
    /**
     * Total topic count reported by the server in "sum". It is compared with topicList.size() to
     * derive hasMore.
     */
    private int mNewsCount = 0;
    /**
     * Last page loaded. A refresh resets it to 1 and each successful append adds one, so a failed
     * append retries the same page.
     */
    private int mPage = 1;

    private ProgressBar footerProgressBar;
    private Button footerLoaderMoreBt;
    private String footerDefaultText;
    private String footerLoadingText;
    private String footerNoMoreText;

    /**
     * Lets the scroll listener start loading more on its own; when false, only the footer button
     * can.
     */
    private boolean isAutoLoadMore = true;
    private boolean hasMore = true;
    /**
     * Set while a request is in flight and cleared at the end of both the success and error
     * listeners, so overlapping calls to requestNewsList are ignored.
     */
    private boolean isLoading = false;
    private boolean isShowFooterProgressBar = true;
    /**
     * True from onBottom or a footer tap until onBottomComplete, so the footer enters its loading
     * state only once per load.
     */
    private boolean isOnBottomLoading = false;
    /**
     * Tracks whether footView is currently attached to the list.
     */
    private boolean hasShowFooterView = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_topic_list, container, false);

        showTipView=(GSShowTipView)view.findViewById(R.id.tipView);
        showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener(){
            public void onShowTipViewListener(int showType) {
                // Only a retry after a failure triggers a reload, and that reload always restarts from page 1.
                if (showType == GSShowTipView.SHOW_FAIL) {
                    requestNewsList(true);
                }
            }

        });
        mListView = (ListView)view.findViewById(R.id.listview);


        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Fires when the last row, which is the footer while it is attached, becomes
                // visible. Example: 15 topics plus the footer give totalItemCount 16; with
                // firstVisibleItem 10 and 6 rows visible, 10 + 6 == 16, so onBottom runs.
                // firstVisibleItem > 0 stops a list that fits on screen without scrolling from
                // loading on its own.
                if (isAutoLoadMore && hasMore && firstVisibleItem > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)
                        && !isLoading) {
                    onBottom();
                }

            }
        });


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), MerchantDetailActivity.class);
                startActivity(intent);

            }
        });

        ///进入专题新闻列表页
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The footer is added as not selectable and there is no header, so position
                // indexes topicList directly.
                GMedia newsinfo = (GMedia) topicList.get(position);

                Intent intent = new Intent(getActivity(), TopicNewsListActivity.class);
                intent.putExtra("topicid",  newsinfo.topicid);
                intent.putExtra("topicimg",  newsinfo.banner);
                intent.putExtra("topicdes",  newsinfo.description);
                startActivity(intent);

                //友盟专题事件统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("topicID", newsinfo.topicid);
                map.put("topicTitle", newsinfo.title);
                MobclickAgent.onEvent(getActivity(), "topic_browse", map);
            }
        });

        // Footer labels are read before the first request so that onBottomBegin and
        // onBottomComplete have text to set.
        footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
        footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
        footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
        // The first load starts at page 1 and shows the loading tip because topicList is still
        // null.
        requestNewsList(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels requests tagged with the endpoint URL, the same tag requestNewsList uses when
        // queuing, so pending replies are not delivered after the fragment is gone.
        NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_columnlist.php");
    }

    /**
     * 请求数据
     * @param refreshNewsList true 时重新加载第一页，false 时加载下一页
     */
    private void requestNewsList(final boolean refreshNewsList) {
        if(!isLoading){
            isLoading = true;
            if(topicList == null) {
                showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
            }
            //默认第一次下拉加载数据
            int requestPageNumber = 1;
            if(!refreshNewsList) {
                // Load-more asks for the page after the last one loaded; for example, mPage 2
                // requests page 3.
                requestPageNumber = mPage+1;
            }

            String pageString = String.valueOf(requestPageNumber);
            HashMap<String, String> params = new HashMap<String, String>();
            // "num" carries the page index, while "type" and "page_no" are sent as fixed values.
            params.put("type", "3");
            params.put("num", pageString);
            params.put("page_no", "15");

            GSJsonObjectRequest request = GSJsonObjectRequest
                    .request("http://203.0.113.10/gsapp/get_columnlist.php",
                            params, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    try {

                                        JSONArray columnlist = null;
                                        // A reply without "sum" leaves the previous total in
                                        // place.
                                        if (response.has("sum")) {
                                            mNewsCount = response.getInt("sum");
                                        }

                                        // If "columnlist" is missing, columnlist stays null and
                                        // the loop below throws, which lands in the catch block.
                                        if (response.has("columnlist")) {
                                            columnlist = response.getJSONArray("columnlist");
                                        }

                                        if(refreshNewsList){
                                            // A refresh replaces the list object and builds a new
                                            // adapter around it, so earlier rows are dropped.
                                            topicList = new ArrayList<Object>(); //专题列表
                                            //画新闻列表
                                            for (int i = 0; i < columnlist.length(); i++) {
                                                JSONObject data = columnlist.getJSONObject(i);
                                                GMedia newsinfo = new GMedia(data);
                                                newsinfo.type = "special"; //专题
                                                topicList.add(newsinfo);
                                            }

                                            // hasMore is true only while fewer rows are held than
                                            // the server total. With sum 40, a first page of 15
                                            // rows gives true and the footer is added.
                                            hasMore = (topicList.size() >= mNewsCount) ? false
                                                    : true;
                                            if(hasMore){
                                                // The footer is attached before setAdapter, since
                                                // older ListView versions accept footers only before
                                                // an adapter is set.
                                                addFooterView();
                                            }
                                            itemAdapter = new NewsListAdapter(getActivity(),
                                                    topicList, false);
                                            itemAdapter.hideTopicTag = true; //专题内不需要显示专题tag
                                            mListView.setAdapter(itemAdapter);
                                            mPage = 1;

                                        }else{

                                            // Appends to the list the adapter already holds, then
                                            // notifies the adapter.
                                            for (int i = 0; i < columnlist.length(); i++) {
                                                JSONObject data = columnlist.getJSONObject(i);
                                                GMedia newsinfo = new GMedia(data);
                                                newsinfo.type = "special"; //专题
                                                topicList.add(newsinfo);
                                            }
                                            itemAdapter.notifyDataSetChanged();

                                            mPage = mPage + 1;

                                            if (hasShowFooterView && footView != null) {
                                                // onBottomComplete runs before hasMore is
                                                // recomputed, so it sees the value from before this
                                                // page. removeFooterView below then detaches the
                                                // footer once the total is reached; for example, a
                                                // third page of 10 brings 15 + 15 + 10 rows up to
                                                // sum 40.
                                                onBottomComplete(false);
                                            }

                                            hasMore = (topicList.size() >= mNewsCount) ? false
                                                    : true;
                                            if(!hasMore){
                                                removeFooterView();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A failed append restores the footer's retry text; a
                                        // failed refresh relies on the tip view below.
                                        if (!refreshNewsList && hasShowFooterView && footView != null) {
                                            onBottomComplete(true);
                                        }
                                    }

                                    // This runs even after a parse failure. An empty or missing
                                    // list shows the no-data tip; otherwise the tip view is hidden.
                                    if(topicList == null || topicList.size()== 0){
                                        showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
                                    }else{
                                        if(showTipView != null && showTipView.isShown()){
                                            showTipView.setVisibility(View.GONE);
                                        }
                                    }
                                    // Cleared only here and in the error listener, so the next
                                    // load can start only after this point.
                                    isLoading = false;

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ToastUtils.showVolleyError(getActivity(), error);

                                    // A failed refresh shows the error in the tip view, whose
                                    // retry calls requestNewsList(true); a failed append only
                                    // resets the footer to its retry state.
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
            NetworkManager.getInstance().addToRequestQueue(request,
                    "http://203.0.113.10/gsapp/get_columnlist.php");
        }
    }

    private void addFooterView() {
        // The footer is inflated and attached once, until removeFooterView detaches it.
        if (!hasShowFooterView) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            footView = inflater.inflate(R.layout.load_more_footer, null);
            footerProgressBar = (ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
            footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);
            // Shared entry for load more. A direct tap enters the loading state itself, while
            // onBottom has already done so and reaches requestNewsList only through here.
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
            // The third argument makes the footer row not selectable, so item clicks are not
            // delivered for it as a topic.
            mListView.addFooterView(footView, null, false);
            hasShowFooterView = true;
        }
    }

    private void removeFooterView() {
        if (hasShowFooterView && footView != null) {
            // State is cleared only when the ListView reports that it removed the view.
            if (mListView.removeFooterView(footView)) {
                hasShowFooterView = false;
                footView = null;
            }
        }
    }



    /**
     * Puts the footer into its loading look; the button is disabled so repeated taps are ignored
     * while a page loads.
     */
    private void onBottomBegin() {
        if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.VISIBLE);
        }
        footerLoaderMoreBt.setText(footerLoadingText);
        footerLoaderMoreBt.setEnabled(false);
    }

    /**
     * Called from the scroll listener. performClick runs the footer button's listener, which sees
     * isOnBottomLoading already set and goes straight to requestNewsList(false).
     */
    public void onBottom() {
        if (!isOnBottomLoading) {
            isOnBottomLoading = true;
            onBottomBegin();
            footerLoaderMoreBt.performClick();
        }
    }

    /**
     * Ends the footer's loading state. With no more pages, the footer is detached directly from
     * the ListView while hasShowFooterView stays as it was. A failed request overwrites the label
     * with the retry text whatever hasMore is.
     */
    public void onBottomComplete(boolean requestFail) {
        if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.GONE);
        }

        if (!hasMore) {
            footerLoaderMoreBt.setText(footerNoMoreText);
            footerLoaderMoreBt.setEnabled(false);
            mListView.removeFooterView(footView); //没有更多，查看底部状态
        } else {
            footerLoaderMoreBt.setText(footerDefaultText);
            footerLoaderMoreBt.setEnabled(true);
        }
        if (requestFail) {
            footerLoaderMoreBt.setText("加载失败，点击重试");
        }
        isOnBottomLoading = false;
    }
}
