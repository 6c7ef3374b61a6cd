/*
 * Shows a paged list of media items fetched as JSON from one server endpoint, opening a player
 * screen with the whole list when a row is tapped. requestNewsList either rebuilds the list from
 * page 1 or appends the next page, and its response and error listeners are the only places that
 * clear isLoading. Reaching the list's last row or pressing the footer button goes through
 * onBottom, onBottomBegin and requestNewsList(false); the outcome is reported back to the footer
 * by onBottomComplete. The footer exists only while hasMore is true, and a tip view covers the
 * list during the first load, on error or when no items arrive.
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
import com.pritetor.app.adapter.MusicListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.MerchantDetailActivity;
import com.pritetor.app.ui.PlayMusicActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicListFragment extends GSNetworkFragment {
    private ListView mListView;
    private ArrayList<Object> musicList;
    private MusicListAdapter itemAdapter;
    /**
     * Total item count taken from the response's "sum" field; loaded size is compared against it
     * to decide hasMore.
     */
    private int mNewsCount = 0; //专题列表的总条数
    /**
     * Last page loaded successfully: a refresh sets it to 1 and a successful append adds one, so a
     * failed append leaves it unchanged and the retry asks for the same page.
     */
    private int mPage = 1; //当前加载的新闻列表页号

    private boolean isAutoLoadMore = true;
    private boolean hasMore = true;
    /**
     * Set at the start of requestNewsList and cleared by either listener, so only one request is
     * in flight and any further call returns immediately.
     */
    private boolean isLoading = false;
    private boolean isShowFooterProgressBar = true;
    private View footView;                                //LoadMore加载更多视图
    private Button footerLoaderMoreBt;                    //新闻列表加载更多按钮Button
    private ProgressBar footerProgressBar;                //最底部加载更多进度条ProgressBar
    /**
     * True from the moment a bottom load starts until onBottomComplete, so repeated scroll
     * callbacks do not start a second load.
     */
    private boolean isOnBottomLoading = false;
    //底部栏和加载更多上显示的文字
    private String footerNoMoreText;
    private String footerDefaultText;
    private String footerLoadingText;

    /**
     * Tracks whether footView is attached to the list; the footer is inflated only once while this
     * is false.
     */
    private boolean hasShowFooterView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);
        mListView = (ListView)view.findViewById(R.id.listview);
        showTipView = (GSShowTipView)view.findViewById(R.id.tipView);
        showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {
            @Override
            public void onShowTipViewListener(int showType) {
                // A retry after a failure restarts the list from page 1.
                if(showType == GSShowTipView.SHOW_FAIL) {
                    requestNewsList(true);
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only after scrolling (firstVisibleItem > 0) once the last row is on
                // screen, e.g. first 10 + visible 6 == total 16; the footer counts in
                // totalItemCount, so this triggers when the footer appears.
                if (isAutoLoadMore && hasMore && firstVisibleItem > 0 && totalItemCount > 0
                        && (firstVisibleItem + visibleItemCount == totalItemCount)
                        && !isLoading) { //最后一项显示了，需要加载更多，并且当前未处于加载更多状态

                    onBottom();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MerchantDetailActivity.class);
                startActivity(intent);

            }
        });

        // Passes the full loaded list and the tapped position so the player screen can step
        // through neighbouring items.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PlayMusicActivity.class);
                intent.putExtra("list", musicList);
                intent.putExtra("index", position);
                startActivity(intent);
            }
        });

        // Footer texts are read here because onBottomBegin and onBottomComplete switch the button
        // between them.
        footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
        footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
        footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
        requestNewsList(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws rows from the existing list when the fragment becomes visible again, without a
        // new request.
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag passed to addToRequestQueue, so any request still pending is dropped
        // with the fragment.
        NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_articlelist.php");

    }

    private void requestNewsList(final boolean refreshNewsList) {
        if (isLoading) { //当前正在加载中，不做处理
            return;
        }

        isLoading = true;
        // The full-screen loading tip appears only before any list exists; later loads show
        // progress in the footer instead.
        if (musicList == null) {
            showTipView.updateShowTip(GSShowTipView.SHOW_LOADING); //显示加载条
        }

        int requestPageNumber = 0;

        // A refresh always asks for page 1; otherwise the next page after mPage, e.g. mPage 2
        // requests page 3.
        if (refreshNewsList) {
            requestPageNumber = 1;
        } else {
            requestPageNumber = mPage + 1;
        }

        String pageString = String.valueOf(requestPageNumber);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("columnid", "25");
        // The page number travels in the "num" parameter; the other values are sent unchanged on
        // every call.
        map.put("num", pageString);
        map.put("type", "2");
        map.put("page_no", "15");
        GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_articlelist.php", map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    JSONArray articleList = null;
                    if (response.has("sum")) {
                        mNewsCount = response.getInt("sum");
                    }
                    if (response.has("articlelist")) {
                        articleList = response.getJSONArray("articlelist");
                    }

                    //如果是刷新，则表示清除原来的列表，从第一页重新开始获取
                    if (refreshNewsList) {
                        // A refresh discards the old items and builds a new list, adapter and page
                        // counter from this response alone.
                        musicList = new ArrayList<Object>();
                        for (int i = 0; i < articleList.length(); i++) {
                            JSONObject object = articleList.getJSONObject(i);
                            GMedia media = new GMedia(object);
                            musicList.add(media);
                        }

                        // Example: sum 40 with 15 items loaded gives hasMore true and a footer;
                        // once 40 or more are loaded it becomes false.
                        hasMore = musicList.size() >= mNewsCount ? false : true;
                        if (hasMore) {
                            addFooterView();
                        }
                        itemAdapter = new MusicListAdapter(getActivity(), musicList);
                        mListView.setAdapter(itemAdapter);
                        mPage = 1;
                    } else {
                        for (int i = 0; i < articleList.length(); i++) {
                            JSONObject object = articleList.getJSONObject(i);
                            GMedia media = new GMedia(object);
                            // Only items from appended pages get this type value; items from a
                            // refresh keep what GMedia set.
                            media.type = "special";
                            musicList.add(media);
                        }
                        itemAdapter.notifyDataSetChanged();
                        mPage++;
                        if (hasShowFooterView && footView != null) {
                            // Resets the footer button before hasMore is recomputed below, so it
                            // reflects the previous hasMore value.
                            onBottomComplete(false); //处理底部栏显示加载状态信息
                        }

                        hasMore = musicList.size() >= mNewsCount ? false : true;
                        if (!hasMore) {
                            // When the loaded count reaches the total, the footer is detached and
                            // no more bottom loads start, since onScroll also checks hasMore.
                            removeFooterView();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // A parse failure on an append puts the footer into its retry state; on a
                    // refresh the tip logic below decides what shows.
                    if (!refreshNewsList && hasShowFooterView && footView != null) {
                        onBottomComplete(true); //处理底部栏显示加载状态信息
                    }
                }

                // An empty or never-built list shows the no-data tip instead of the list.
                if (musicList == null || musicList.size() == 0) {
                    showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
                } else if (showTipView != null && showTipView.isShown()) {
                    showTipView.setVisibility(View.GONE);
                }
                // Cleared after the tip handling so the next scroll or button press can start a
                // request.
                isLoading = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showVolleyError(getActivity(), error);
                // A failed refresh shows the error on the tip view, whose fail state triggers
                // another refresh; a failed append shows retry text in the footer instead.
                if (refreshNewsList) {
                    showTipView.updateShowTip(error);
                } else {
                    if (hasShowFooterView && footView != null) {
                        onBottomComplete(true); //处理底部栏显示加载状态信息
                    }
                }
                isLoading = false;
            }
        });

        NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/get_articlelist.php");
    }

    private void addFooterView() {
        if (!hasShowFooterView) {
            // Inflated once while no footer is attached; the button and progress bar references
            // are kept for onBottomBegin and onBottomComplete.
            footView = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);

            footerProgressBar = (ProgressBar)footView.findViewById(R.id.drop_down_list_footer_progress_bar);
            footerLoaderMoreBt = (Button)footView.findViewById(R.id.load_more_bt);
            footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLoading) {
                        // When the button is pressed by hand this begins the loading state; when
                        // reached through onBottom the flag is already set, so only the request is
                        // made.
                        if (!isOnBottomLoading) {
                            isOnBottomLoading = true;
                            onBottomBegin();
                        }
                        requestNewsList(false);
                    }
                }
            });

            // Added as not selectable, so tapping the footer row is not delivered as an item
            // click.
            mListView.addFooterView(footView, null, false);
            hasShowFooterView = true;
        }
    }
    private void removeFooterView() {
        if (hasShowFooterView && footView != null) {
            // Flags are cleared only if the list actually removed the view, keeping
            // hasShowFooterView consistent with what is attached.
            if (mListView.removeFooterView(footView)) {
                hasShowFooterView = false;
                footView = null;
            }
        }
    }

    private void onBottomBegin() {
        // Shows loading progress and disables the button so it cannot be pressed again while the
        // page loads.
        if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.VISIBLE);
        }
        footerLoaderMoreBt.setText(footerLoadingText);
        footerLoaderMoreBt.setEnabled(false);
    }
    /**
     * 获取底部列表时调用
     */
    public void onBottom() {
        if (!isOnBottomLoading) {
            isOnBottomLoading = true;
            onBottomBegin();
            // Routes through the button's click handler, which sees isOnBottomLoading already set
            // and goes straight to requestNewsList(false).
            footerLoaderMoreBt.performClick(); //调用loadMore_button
        }
    }

    public void onBottomComplete(boolean requestFail) { //是否请求列表失败
        if (isShowFooterProgressBar) {
            footerProgressBar.setVisibility(View.GONE);
        }
        if (!hasMore) {	//没有更多，不需要显示加载更多按钮
            footerLoaderMoreBt.setText(footerNoMoreText);
            footerLoaderMoreBt.setEnabled(false);
            mListView.removeFooterView(footView); //如果当前页面已经加载完，应该删除底部加载栏
        } else {	//还有更多，显示加载更多按钮
            footerLoaderMoreBt.setText(footerDefaultText);
            footerLoaderMoreBt.setEnabled(true);
        }
        // Applied after the hasMore branch so a failure message replaces either the default or the
        // no-more text.
        if (requestFail) { //请求失败，需要将Foot显示成可重试加载
            footerLoaderMoreBt.setText("加载失败，点击重试");
        }
        // Clearing this lets the next scroll to the bottom start another load.
        isOnBottomLoading = false;
    }
}
