/*
 * Shows a paged list of merchants fetched as JSON through NetworkManager, with two tabs in a
 * segmented group choosing the type parameter. A tab change, or a retry from the tip view, calls
 * requestNewsList(true) to load page 1 and rebuild the adapter. Reaching the list bottom or
 * tapping the footer button calls requestNewsList(false) to append the next page. The scroll
 * listener, footer button and response callbacks share the flags isLoading, hasMore,
 * isOnBottomLoading and hasShowFooterView, which keep one request running and the footer in step
 * with the data. Tapping a merchant opens its detail screen with request code 4, and that screen's
 * result may update the row.
 */
package com.pritetor.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.pritetor.app.R;
import com.pritetor.app.adapter.MerchantListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.Merchant;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.MerchantDetailActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.pritetor.app.widget.SegmentedGroup;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantListFragment extends GSNetworkFragment implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private static final String REQUEST_URL = "http://203.0.113.10/gsapp/market_merchantlist.php";
	private SegmentedGroup segmentedGroup;
	/**
	 * Value of the type request parameter: "1" for the shop_sole tab, "2" for shop_recommend.
	 */
	private String rType = "1";
	/**
	 * Total count reported by the server in sum; compared with newsList.size() to decide hasMore.
	 */
	private int mNewsCount = 0;
	private int mPage = 1;
	private ListView mListView;
	/**
	 * Holds Merchant items, plus at index 0 an ArrayList of weighted merchants when any exist, so
	 * its entries are not all Merchant.
	 */
	private ArrayList<Object> newsList;
	private MerchantListAdapter adapter;
	private boolean hasMore = true;
	private boolean isAutoLoadMore = true;

	private String footerDefaultText;
	private String footerLoadingText;
	private String footerNoMoreText;
	private View footView;
	private ProgressBar footerProgressBar;
	private Button footerLoaderMoreBt;
	private boolean isLoading = false;
	private boolean isShowFooterProgressBar = true;
	private boolean isOnBottomLoading = false;
	private boolean hasShowFooterView = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_merchant_list,
				container, false);
		showTipView = (GSShowTipView) view.findViewById(R.id.tipView);
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {

			@Override
			public void onShowTipViewListener(int showType) {
				// A retry after a failure reloads from page 1.
				if (showType == GSShowTipView.SHOW_FAIL) {
					requestNewsList(true);
				}
			}
		});
		segmentedGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
		segmentedGroup.setTintColor(Color.WHITE);
		segmentedGroup.setOnCheckedChangeListener(this);
		// The listener is attached before this check so the initial selection can go through
		// onCheckedChanged, which sets rType and starts the first load.
		segmentedGroup.check(R.id.shop_sole_bt);

		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (isAutoLoadMore) {
					if (hasMore) {
						// Fires only once the list is scrolled and its last row is visible; e.g.
						// first 10, visible 5, total 15 gives 15 == 15. The firstVisibleItem > 0
						// test keeps a list that fits on screen from loading on its own;
						// totalItemCount includes the footer row.
						if (firstVisibleItem > 0 && totalItemCount > 0
								&& firstVisibleItem + visibleItemCount == totalItemCount) {
							if (!isLoading) {
								onBottom();
							}

						}
					}
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Merchant merchant = (Merchant) newsList.get(position);
				Intent intent = new Intent(getActivity(),
						MerchantDetailActivity.class);
				intent.putExtra("merchant", merchant);
				intent.putExtra("position", position);
				// Request code 4 is the one onActivityResult checks for.
				startActivityForResult(intent, 4);
				
				HashMap<String,String> map=new HashMap<String,String>();  
				map.put("merchantID",merchant.id);  
				if(merchant.name!=null){
					map.put("merchantName",merchant.name);  
				}
				MobclickAgent.onEvent(getActivity(), "merchant_browse",map);

			}
		});
		
		footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
		footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
		footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels requests queued under the REQUEST_URL tag, the same tag requestNewsList adds
		// them with.
		NetworkManager.getInstance().cancelPendingRequests(REQUEST_URL);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.i("onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.i("onResume");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i("gg" + String.valueOf(requestCode) + String.valueOf(resultCode));
		if (requestCode == 4) {
			if (data != null && adapter != null) {
				boolean reduce = data.getBooleanExtra("reduce", false);
				// Only a true reduce flag is passed on to the adapter; a missing position arrives
				// as -1.
				if (reduce) {
					int position = data.getIntExtra("position", -1);
					adapter.updateMerchantInfo(position, reduce);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		switch (checkedId) {
		case R.id.shop_sole_bt:
			rType = "1";
			break;
		case R.id.shop_recommend_bt:
			rType = "2";
			break;

		}
		// Old entries are cleared and the adapter notified at once, so the previous tab's rows
		// disappear while the new page 1 loads.
		if (newsList != null && newsList.size() > 0) {
			newsList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		requestNewsList(true);

	}

	/**
	 * 请求商户列表
	 * 
	 * @param refreshNewsList
	 *            true:刷新 false:加载
	 */

	private void requestNewsList(boolean refreshNewsList) {
		// A new call cancels any request still in flight under the same tag before starting its
		// own.
		if (isLoading) {
			NetworkManager.getInstance().cancelPendingRequests(REQUEST_URL);
		}
		isLoading = true;
		int requestPageNumber;
		if (refreshNewsList) {
			requestPageNumber = 1;
		} else {
			// Load more asks for the page after the last one appended; mPage only advances when
			// that page is added.
			requestPageNumber = mPage + 1;
		}
		// The full loading tip shows only until a response has created newsList.
		if (newsList == null) {
			showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		}
		
		String pageString = String.valueOf(requestPageNumber);

		HashMap<String, String> params = new HashMap<String, String>();
		// num carries the page number; page_no always sends the fixed value 15.
		params.put("num", pageString);
		params.put("page_no", "15");
		params.put("type", rType);

		GSJsonObjectRequest request = GSJsonObjectRequest.request(REQUEST_URL,
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray array = null;
							if (response.has("sum")) {
								mNewsCount = response.getInt("sum");
							}
							if (response.has("merchantlist")) {
								array = response.getJSONArray("merchantlist");
							}
							if (refreshNewsList) {
								if (newsList == null) {
									newsList = new ArrayList<Object>();
								} else {
									newsList.clear();
								}

								// merchants with a non-zero weight go into the header list
								ArrayList<Object> headerList = new ArrayList<Object>();
								JSONObject json;
								Merchant merchant;
								// If the response has no merchantlist key, array stays null and
								// array.length() throws, which the catch below handles.
								for (int i = 0; i < array.length(); i++) {
									json = array.getJSONObject(i);
									merchant = new Merchant(json);
									
									// weight is compared as text, so only the exact string "0"
									// counts as unweighted.
									if(merchant.weight.equals("0")){
										newsList.add(merchant);
									}else{
										headerList.add(merchant);
									}
								}
								boolean hasImage = false;
								if (headerList.size() > 0) {
									hasImage = true;
								}
								if (hasImage) {
									// The weighted merchants become one element at index 0, so
									// they count as a single item in size() below.
									newsList.add(0, headerList);
								}
								// E.g. sum 40 with 15 merchants, 3 of them weighted: newsList
								// holds 12 plus the header element, and 13 < 40, so hasMore is
								// true and the footer is added.
								hasMore = newsList.size() >= mNewsCount ? false
										: true;
								if (hasMore) {
									addFooterView();
								} else {
									removeFooterView();
								}
								// A fresh adapter is built on every refresh because hasImage is
								// passed to its constructor.
								adapter = new MerchantListAdapter(
										getActivity(), newsList, hasImage);
								mListView.setAdapter(adapter);
								mPage = 1;
							} else {
								JSONObject json;
								Merchant merchant;
								for (int i = 0; i < array.length(); i++) {
									json = array.getJSONObject(i);
									merchant = new Merchant(json);
									newsList.add(merchant);
								}
								adapter.notifyDataSetChanged();
								mPage++;
								// This runs before hasMore is recomputed, so it still sees the
								// previous value and restores the button; the footer is removed
								// below if this page reached the total.
								if (hasShowFooterView && footView != null) {
									onBottomComplete(false);
								}
								hasMore = newsList.size() >= mNewsCount ? false
										: true;
								if (!hasMore) {
									removeFooterView();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure while loading more shows the retry text on the
							// footer; a failed refresh only falls through to the tip checks below.
							if (!refreshNewsList && hasShowFooterView && footView != null) {
								onBottomComplete(true);
							}
						}
						// Reset after both success and parse failure, so the next scroll or tap
						// can start a request.
						isLoading = false;

						if (newsList == null || newsList.size() == 0) {
							showTipView
									.updateShowTip(GSShowTipView.SHOW_NO_DATA);
						} else if (showTipView != null
								&& showTipView.isShown()) {
							showTipView.setVisibility(View.GONE);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						ToastUtils.showVolleyError(getActivity(), error);
						if (refreshNewsList) {
							// Refresh errors go to the tip view, whose listener reruns the refresh
							// on SHOW_FAIL.
							showTipView.updateShowTip(error);
						} else {
							if (hasShowFooterView && footView != null) {
								onBottomComplete(true);
							}
						}
						isLoading = false;
					}
				});
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_URL);
	}
	

/**	加载更多	**/
	
	private void addFooterView(){
		// hasShowFooterView keeps the footer from being inflated and added twice.
		if(!hasShowFooterView){
	    	footView=LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
	    	footerProgressBar=(ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
	    	footerLoaderMoreBt=(Button) footView.findViewById(R.id.load_more_bt);
	    	
	    	footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Ignored while a request is running. Otherwise it puts the footer into its
					// loading state, unless onBottom already did, and asks for the next page.
					if(!isLoading){
						if(!isOnBottomLoading){
							isOnBottomLoading=true;
							onBottomBegin();
						}
						requestNewsList(false);
					}
					
				}
			});
	    	// Added as not selectable, so a tap on the footer row outside its button does not
	    	// reach the item click listener.
	    	mListView.addFooterView(footView, null, false);
	    	hasShowFooterView=true;
		}

	}
	
	private void removeFooterView(){
		if(hasShowFooterView){
			if(footView!=null){
				// The flags are cleared only when the ListView confirms the footer was removed.
				boolean removeSuccess=mListView.removeFooterView(footView);
				if(removeSuccess){
					hasShowFooterView=false;
					footView=null;
				}
			}
		}
	}
	
	private void onBottomBegin() {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.VISIBLE);
		}

		footerLoaderMoreBt.setText(footerLoadingText);
		footerLoaderMoreBt.setEnabled(false);

	}

	public void onBottom() {
		if(!isOnBottomLoading)	{	
			isOnBottomLoading = true;
			onBottomBegin();
			// performClick runs the button's listener even though onBottomBegin has just disabled
			// it. isOnBottomLoading is already true, so the listener skips a second onBottomBegin.
			footerLoaderMoreBt.performClick();
		}
	}

	public void onBottomComplete(boolean requestFail) {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.GONE);
		}
		if(!hasMore){
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);
			mListView.removeFooterView(footView);
		}else{
			footerLoaderMoreBt.setText(footerDefaultText);
			footerLoaderMoreBt.setEnabled(true);
		}
		// The failure text is set after the hasMore branch so it replaces whichever label that
		// branch chose.
		if(requestFail){
			footerLoaderMoreBt.setText("加载失败，点击重试");
		}
		// Cleared on every completion so the next bottom reach can trigger another load.
		isOnBottomLoading=false;
	}

}
