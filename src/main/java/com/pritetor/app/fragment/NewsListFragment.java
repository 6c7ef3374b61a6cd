/*
 * Shows one news column as a pull-to-refresh list that loads pages from the server and adds more
 * as the user nears the bottom. The column id picks the source: "-1" asks for the home feed, which
 * can carry a separate top list, and any other id asks for that column's articles. Both request
 * methods share the same state: the parsed list, the page counter, the total count reported by the
 * server and the isLoading flag, which lets only one request be in flight at a time. Paging past
 * the first page runs through a footer button that is added while more items remain, and that
 * button is clicked either by the user or by the scroll listener.
 */
package com.pritetor.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.pritetor.app.bean.News;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.TimeUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.NewsDetailActivity;
import com.pritetor.app.ui.TopicNewsListActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseValueOf")
public class NewsListFragment extends GSNetworkFragment implements PullToRefreshBase.OnRefreshListener<ListView> {
	
	/**
	 * Argument key that carries the column id from newInstance into onCreate.
	 */
	private static final String ARG_CID = "cid";

	/**
	 * Column id read from the arguments; "-1" selects the home feed in every place that loads
	 * data.
	 */
	private String cid;
	
	private NewsListAdapter adapter;
	private PullToRefreshListView mRefreshedView;
	private ListView mListView;
	private LinkedList<News> mData;
	
	private View footView;
	private ProgressBar footerProgressBar;
	private Button footerLoaderMoreBt;
	private String footerDefaultText;
	private String footerLoadingText;
	private String footerNoMoreText;
	
	/**
	 * Rows handed to the adapter: after a refresh with a top list, index 0 holds that whole top
	 * list as one ArrayList, and every other entry is a single GMedia.
	 */
	private ArrayList<Object> newsList;
	
	
	/**
	 * Total item count from the server's "sum" field, compared with newsList.size() to decide
	 * whether more pages exist.
	 */
	private int mNewsCount = 0;
	/**
	 * Last page merged into newsList; a refresh resets it to 1 and each successful load-more adds
	 * one.
	 */
	private int mPage = 1;
	private boolean isAutoLoadMore = true;
	private boolean hasMore = true;
	/**
	 * Set at the start of a request and cleared when its response or error arrives, so a second
	 * request in the meantime returns at once.
	 */
	private boolean isLoading = false;  //判断是否有网络访问
	private boolean hasTopList = false;
	
	private boolean isShowFooterProgressBar = true;
	/**
	 * True while the footer shows its loading state, so that a scroll and a click do not both
	 * start the same load.
	 */
	private boolean isOnBottomLoading = false;
	private boolean hasShowFooterView = false;
	
	
	/**
	 * Puts the column id into the fragment arguments, which Android keeps when it recreates the
	 * fragment, rather than passing it to a constructor.
	 */
	public static NewsListFragment newInstance(String cid) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CID, cid);
		fragment.setArguments(args);
		return fragment;
	}

	public NewsListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			cid = getArguments().getString(ARG_CID);
		}
		isAutoLoadMore = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return createView(inflater, container);
	}

	/**
	 * Wires the list, the tip view, the scroll and click listeners and the refresh labels, then
	 * starts the first load, so that every listener exists before any response comes in.
	 */
	private View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_news_list, container, false);
		//PullToRefreshListView 配置
		mRefreshedView = (PullToRefreshListView) view.findViewById(R.id.listview);
		
		showTipView = (GSShowTipView) view.findViewById(R.id.showTipView);
		
		mRefreshedView.setOnRefreshListener(this);

		//只开启下拉刷新
		mRefreshedView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		//设置监听器，检测最后一行的情况
		mRefreshedView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// Fires only when the list has scrolled (first visible row above 0), the last row
				// is on screen, more pages remain and no request is pending.
				if (isAutoLoadMore == true && hasMore == true && firstVisibleItem > 0
						&& totalItemCount > 0
						&& (firstVisibleItem + visibleItemCount) == totalItemCount
						&& isLoading == false) {
					onBottom();
				}

			}

		});
		
		mListView = mRefreshedView.getRefreshableView();
		//设置顶部和底部的分割线为空
		mListView.setHeaderDividersEnabled(false);  
		mListView.setFooterDividersEnabled(false);
		
		
		footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
		footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
		footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
		
		// 点击事件的处理
		mRefreshedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Logger.i(String.valueOf(position));
				// Subtracts one from the row position, which treats row 0 as the header that the
				// pull-to-refresh list puts before the data, so the result indexes newsList.
				GMedia media = (GMedia) newsList.get(position - 1);
				// Items typed "special" open a topic list with its id, banner and description, and
				// all other items open the article detail screen.
				if (media.type != null && media.type.equals("special"))
				{
					Intent intent = new Intent(getActivity(), TopicNewsListActivity.class);
					intent.putExtra("topicid", media.topicid);
					intent.putExtra("topicimg", media.banner);
					intent.putExtra("topicdes", media.description);
					startActivity(intent);
					
					//统计专题的点击
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("topicID", media.topicid);
					map.put("topicTitle", media.title);
					MobclickAgent.onEvent(getActivity(), "topic_browse", map);
					
				}else{
					Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
					intent.putExtra("articleid", media.articleid);
					//传递smallImageUrl
					if (!StringUtils.isEmpty(media.smallImageUrl)) {
						intent.putExtra("smallImageUrl", media.smallImageUrl);
					}
					startActivity(intent);
					
					//统计文章的浏览
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("articleID", media.articleid);
					if (media.title!= null) {
						map.put("articleTitle", media.title);
					}
					MobclickAgent.onEvent(getActivity(), "article_browse", map);
				}
				
			}
		});

        
		// 设置下拉刷新文本
        mRefreshedView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");
        mRefreshedView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
        mRefreshedView.getLoadingLayoutProxy().setReleaseLabel("释放开始刷新");
        String str = TimeUtils.getTime(System.currentTimeMillis());
        mRefreshedView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + str);
        
        showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {

			@Override
			public void onShowTipViewListener(int showType) {

				// Only a retry after a failure triggers a reload, and it always reloads the
				// first page.
				if (showType == GSShowTipView.SHOW_FAIL)
				{
					// A retry repeats the initial load for the same source that initData chose.
					if (cid.equals("-1")) {
						requestHomeNewsList(true);
					}else {
						requestNewsList(true);
					}
				}
			}
		});
        
        // 初始化加载数据
        initData();
        return view;
	}
	
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);  
	}
	
	@Override
	public void onDestroy() {
		Logger.i("NewslistFragment  onDestroy");
		super.onDestroy();
		// 取消掉所有访问网络的请求
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_articlelist.php");
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/index_push.php");
	}
	
	
	/**
	 * Inflates the footer only once, guarded by hasShowFooterView. The footer is added as
	 * non-selectable, so a click on it does not reach the item click listener.
	 */
	private void addFooterView() {
		if (hasShowFooterView == false) {
			footView = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
			footerProgressBar = (ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);
			footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The click asks for the next page only if no request is pending. It enters
					// the loading state itself only when a scroll has not already done so.
					if (!isLoading) {
						if (!isOnBottomLoading) {
							isOnBottomLoading = true;
							onBottomBegin();
						}
						requestNewsList(false);
					}
				}
			});
			mListView.addFooterView(footView, null, false);
			hasShowFooterView = true;
		}
	}
	
	private void removeFooterView() {
		if (hasShowFooterView == true && footView != null) {
			// The flag and reference are cleared only if the ListView really removed the footer,
			// so a failed removal can be tried again.
			if (mListView.removeFooterView(footView)) {
				hasShowFooterView = false;
				footView = null;
			}
		}
	}

	private void initData() {
	
		if (cid.equals("-1")) {	
			requestHomeNewsList(true);
		}else{	
			requestNewsList(true);
		}
	}
	
	
	/**
	 * Loads the home feed: a refresh asks for page 1 and rebuilds the list and adapter, and a
	 * load-more asks for the page after mPage and appends to the current list.
	 */
	private void requestHomeNewsList(final boolean refreshNewsList){
		if (isLoading)
			return;
		isLoading = true;
		
		// The full-screen loading tip appears only when nothing is shown yet, so a refresh over
		// existing rows keeps them visible.
		if(newsList == null || newsList.size() == 0){
			showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		}
		// For example, with mPage at 2 a load-more asks for page 3, while a refresh always asks
		// for page 1.
		final int requestPageNumber = refreshNewsList ? 1 : mPage + 1;
		final String pageString = String.valueOf(requestPageNumber);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("num", pageString);
		map.put("page_no", "15");
		
		GSJsonObjectRequest newsListRequest = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/index_push.php",
				map,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.has("sum"))
							{
								mNewsCount = response.getInt("sum");
							}
							
							JSONArray articlelist = null;
							JSONArray jtoplist = null;
							if (response.has("articlelist")) {
								articlelist = response.getJSONArray("articlelist");
							}
							if (response.has("toplist")) {
								jtoplist = response.getJSONArray("toplist");
							}
							
							// A refresh builds a new list and a new adapter, so rows from earlier
							// pages and any old top list are dropped.
							if (refreshNewsList) {// 刷新新列表

								newsList = new ArrayList<Object>();
								hasTopList = false;
								ArrayList<Object> topList = new ArrayList<Object>();
								//先解析置顶的列表
								if (jtoplist != null && jtoplist.length() > 0) {
									for (int i = 0; i < jtoplist.length(); i++) {
										
										JSONObject newsObject = jtoplist.getJSONObject(i);
										GMedia media = new GMedia(newsObject);
										topList.add(media);
									}
									// The whole top list takes up a single row entry, and
									// hasTopList tells the adapter to draw row 0 that way.
									newsList.add(topList);
									hasTopList = true;
								}
								for (int i = 0; i < articlelist.length(); i++) {
									JSONObject newsObject = articlelist.getJSONObject(i);
									GMedia media = new GMedia(newsObject);
									newsList.add(media);
								}
								// For example, with sum 40, a top list of 3 and 15 articles the
								// list holds 16 entries, so hasMore is true and the footer is
								// added. The top list counts as one entry, not three.
								hasMore = newsList.size() >= mNewsCount ? false
										: true;
								if (hasMore) {
									addFooterView();
								} else {
									removeFooterView();
								}
								// 创建NewsListAdapter收配器
								adapter = new NewsListAdapter(getActivity(),newsList, hasTopList);
								// 把收配器设置到控件中
								mRefreshedView.setAdapter(adapter);
								mPage = 1;
								
								if (null != mRefreshedView) {
									
									mRefreshedView.onRefreshComplete();
								}
								
							} else {// 列表加载更多数据
								// A load-more appends in place and notifies the same adapter,
								// which keeps the scroll position.
								if (newsList != null) {

									for (int i = 0; i < articlelist.length(); i++) {
										JSONObject newsObject = articlelist
												.getJSONObject(i);
										GMedia media = new GMedia(newsObject);
										newsList.add(media);
									}

									//通知收配器，更新控件
									adapter.notifyDataSetChanged();
									mPage++;
								}
								
								// onBottomComplete runs before hasMore is worked out again, so it
								// sees the value from the previous page. The check that follows
								// then removes the footer once the total is reached.
								if (hasShowFooterView == true && footView != null) {
									onBottomComplete(false);
								}
								hasMore = newsList.size() >= mNewsCount ? false
										: true;
								if (hasMore == false) {
									removeFooterView();
								}
							}

						} catch (Exception e) {
							// A malformed answer ends the refresh or the load-more as a failed one does.
							if (refreshNewsList) {
								mRefreshedView.onRefreshComplete();
							} else if (hasShowFooterView == true && footView != null) {
								onBottomComplete(true);
							}
						}

						// An empty result shows the no-data tip, and otherwise the tip view is
						// hidden if it is still on screen.
						if (newsList == null || newsList.size() == 0)
							showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
						else {
							if (showTipView != null && showTipView.isShown())
								showTipView.setVisibility(View.GONE);
						}

						// Cleared last, after parsing and UI updates, so the next scroll or click
						// cannot start a request before this one is fully applied.
						isLoading = false;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error, a refresh stops the spinner and lets the tip view
						// show the error so the user can retry, and a load-more puts the footer
						// into its retry state.
						ToastUtils.showVolleyError(getActivity(), error);
						if (refreshNewsList) {
							if (null != mRefreshedView) {
								
								mRefreshedView.onRefreshComplete();
							}
							showTipView.updateShowTip(error);
						} else {
							if (hasShowFooterView == true && footView != null) {
								onBottomComplete(true);
							}
						}

						isLoading = false;

					}
				});
		// The endpoint string also serves as the request tag that onDestroy cancels.
		NetworkManager.getInstance().addToRequestQueue(newsListRequest,
				"http://203.0.113.10/gsapp/index_push.php", false);
		
	}
	
	

	/**
	 * 请求新闻链表
	 * @param refreshNewsList 是否重新加载第一页
	 */
	private void requestNewsList(final boolean refreshNewsList) {

		if (isLoading)
			return;
		
		isLoading = true;
		
		// Same flow as requestHomeNewsList, except for the endpoint and the added "columnid"
		// parameter, which scopes the result to this fragment's column.
		if(newsList == null || newsList.size() == 0){
			showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		}
		
		// 请求的页数
		final int requestPageNumber = refreshNewsList ? 1 : mPage + 1; 
		final String pageString = String.valueOf(requestPageNumber);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("num", pageString);
		map.put("page_no", "15");
		// cid goes to the server as given, so the list shows that column's articles.
		map.put("columnid", cid);
		
		GSJsonObjectRequest newsListRequest = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_articlelist.php",
				map,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							
							if (response.has("sum"))
							{
								mNewsCount = response.getInt("sum");
							}
							
							JSONArray articlelist = null;
							JSONArray jtoplist = null;
							if (response.has("articlelist")) {
								articlelist = response.getJSONArray("articlelist");
							}
							if (response.has("toplist")) {
								jtoplist = response.getJSONArray("toplist");
							}
							
							// A refresh replaces the list and adapter and resets mPage, as the
							// home-feed version does.
							if (refreshNewsList) {// 刷新新列表

								newsList = new ArrayList<Object>();
								hasTopList = false;
								ArrayList<Object> topList = new ArrayList<Object>();
								//先解析置顶的列表
								if (jtoplist != null && jtoplist.length() > 0) {
									for (int i = 0; i < jtoplist.length(); i++) {
										
										JSONObject newsObject = jtoplist.getJSONObject(i);
										GMedia media = new GMedia(newsObject);
										topList.add(media);
									}
									newsList.add(topList);
									hasTopList = true;
								}
								for (int i = 0; i < articlelist.length(); i++) {
									JSONObject newsObject = articlelist.getJSONObject(i);
									GMedia media = new GMedia(newsObject);
									newsList.add(media);
								}
								// hasMore uses the same size-against-sum rule, so a top list still
								// counts as only one entry.
								hasMore = newsList.size() >= mNewsCount ? false
										: true;
								if (hasMore) {
									addFooterView();
								} else {
									removeFooterView();
								}
								// 创建NewsListAdapter收配器
								adapter = new NewsListAdapter(getActivity(),newsList, hasTopList);
								// 把收配器设置到控件中
								mRefreshedView.setAdapter(adapter);
								mPage = 1;
								
								if (null != mRefreshedView) {
									
									mRefreshedView.onRefreshComplete();
								}
								
							} else {// 列表加载更多数据
								// A load-more appends the articles of the requested page to the
								// current list and moves mPage forward by one.
								if (newsList != null) {

									for (int i = 0; i < articlelist.length(); i++) {
										JSONObject newsObject = articlelist
												.getJSONObject(i);
										GMedia media = new GMedia(newsObject);
										newsList.add(media);
									}

									//通知收配器，更新控件
									adapter.notifyDataSetChanged();
									mPage++;
								}
								
								if (hasShowFooterView == true && footView != null) {
									onBottomComplete(false);
								}
								hasMore = newsList.size() >= mNewsCount ? false
										: true;
								if (hasMore == false) {
									removeFooterView();
								}
							}

						} catch (Exception e) {
							// A malformed answer ends the refresh or the load-more as a failed one does.
							if (refreshNewsList) {
								mRefreshedView.onRefreshComplete();
							} else if (hasShowFooterView == true && footView != null) {
								onBottomComplete(true);
							}
						}

						// Runs after both success and parse failure, so the tip view always
						// matches what the list now holds.
						if (newsList == null || newsList.size() == 0)
							showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
						else {
							if (showTipView != null && showTipView.isShown())
								showTipView.setVisibility(View.GONE);
						}

						isLoading = false;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Error handling mirrors the home feed: a refresh shows the failure in the
						// tip view, and a load-more offers a retry on the footer.
						ToastUtils.showVolleyError(getActivity(), error);
						if (refreshNewsList) {
							if (null != mRefreshedView) {
								
								mRefreshedView.onRefreshComplete();
							}
							showTipView.updateShowTip(error);
						} else {
							if (hasShowFooterView == true && footView != null) {
								onBottomComplete(true);
							}
						}

						isLoading = false;

					}
				});
		NetworkManager.getInstance().addToRequestQueue(newsListRequest,
				"http://203.0.113.10/gsapp/get_articlelist.php", false);
	}

	/**
	 * Updates the time label first, then reloads page 1 from the source chosen by cid.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
		String str = TimeUtils.getTime(System.currentTimeMillis());
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + str);
        // The request below is dropped while another one is pending, so the spinner stops here.
        if (isLoading) {
        	// The request below is dropped while another is pending, so the spinner stops here.
        	refreshView.onRefreshComplete();
        }
        if (cid.equals("-1")) {	
        	requestHomeNewsList(true);
		}else{	
			
			requestNewsList(true);
		}
		
	}
	
	/**
	 * Shows the progress bar and disables the footer button so it cannot be clicked again while
	 * the page loads.
	 */
	private void onBottomBegin() {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.VISIBLE);
		}
		footerLoaderMoreBt.setText(footerLoadingText);
		footerLoaderMoreBt.setEnabled(false);
	}
	
	/**
	 * Triggered by the scroll listener. performClick runs the footer button's listener directly,
	 * and because isOnBottomLoading is already true that listener only sends the request.
	 */
	public void onBottom() {
		if (isOnBottomLoading == false) {
			isOnBottomLoading = true;
			onBottomBegin();
			footerLoaderMoreBt.performClick();
		}

	}
	
	/**
	 * Ends the footer loading state after a load-more. With no more pages the footer is removed
	 * from the ListView, and otherwise the button is enabled again for the next page.
	 */
	public void onBottomComplete(boolean requestFail) {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.GONE);
		}

		if (hasMore == false) {
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);

			// Removes the footer straight from the ListView without clearing hasShowFooterView or
			// footView.
			mListView.removeFooterView(footView);
		} else {
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}

		// Shown after the default text is set, so on failure the enabled button reads as a retry
		// prompt and a click asks for the same page again.
		if (requestFail) {
			footerLoaderMoreBt.setText("加载失败，点击重试");
		}
		// Cleared on both success and failure, so the next scroll to the bottom can start a new
		// load.
		isOnBottomLoading = false;

	}

}
