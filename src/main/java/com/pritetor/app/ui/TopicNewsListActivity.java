/*
 * Shows a topic's article list under a header built from the topic image and description passed in
 * the launching intent, paging further articles in from a JSON endpoint. requestNewsList is the
 * single entry for loads: with true it fetches page 1 and rebuilds list and adapter, with false it
 * fetches mPage + 1 and appends. The isLoading flag, shared by the scroll listener, footer button
 * and tip-view retry, keeps one request in flight at a time. A load-more footer stays attached
 * while the server's sum exceeds the loaded count, and onBottomBegin and onBottomComplete switch
 * its button between loading, idle, failed and no-more states.
 */
package com.pritetor.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.adapter.TopicNewsListAdapter;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.common.UIUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicNewsListActivity extends GSNetworkActivity  {

	private ListView mListView;
	private TopicNewsListAdapter adapter;
	private View footView;
	private View headerView;
	private ProgressBar footerProgressBar;
	private Button footerLoaderMoreBt;
	private String footerDefaultText;
	private String footerLoadingText;
	private String footerNoMoreText;
	private ArrayList<Object> newsList = null;
	private String topicid;
	private String topicimg;
	private String topicdes;
	/**
	 * Total article count taken from the reply's sum field; the starting value is replaced by the
	 * first reply that carries sum, and hasMore compares the list size against it.
	 */
	private int mNewsCount = 28;
	/**
	 * Last page appended successfully; a refresh resets it to 1 and a load-more requests mPage +
	 * 1.
	 */
	private int mPage = 1;
	private boolean isAutoLoadMore = true;
	private boolean hasMore = true;
	private boolean isLoading = false;
	private boolean isShowFooterProgressBar = true;
	/**
	 * True between onBottomBegin and onBottomComplete, so a footer already in its loading state is
	 * not restarted.
	 */
	private boolean isOnBottomLoading = false;
	/**
	 * Tracks whether footView is attached, so addFooterView never adds a second footer.
	 */
	private boolean hasShowFooterView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_news_list);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("   ");

		showTipView = (GSShowTipView) findViewById(R.id.tipView);
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {

			@Override
			public void onShowTipViewListener(int showType) {
				// A retry after a failure reloads from page 1.
				if (showType == GSShowTipView.SHOW_FAIL) {
					requestNewsList(true);
				}
			}
		});

		// All three extras are required, and getExtras() must not be null here; topicid is sent as
		// columnid in every request.
		topicid = (String) getIntent().getExtras().getSerializable("topicid");
		topicimg = (String) getIntent().getExtras().getSerializable("topicimg");
		topicdes = (String) getIntent().getExtras().getSerializable("topicdes");
		
		mListView = (ListView) findViewById(R.id.listview);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row, footer included, is visible; firstVisibleItem > 0 stops
				// a list that fits on one screen from loading by itself, and !isLoading stops
				// repeated onScroll calls from queuing requests.
				if (isAutoLoadMore && hasMore && firstVisibleItem > 0
						&& totalItemCount > 0
						&& (firstVisibleItem + visibleItemCount == totalItemCount)
						&& !isLoading) {
					onBottom();
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if(position>0) {
					Intent intent = new Intent(TopicNewsListActivity.this, NewsDetailActivity.class);
					intent.putExtra("articleid", ((GMedia)newsList.get(position-1)).articleid);
					intent.putExtra("type", "1");
					startActivity(intent);
				}
				
			}
		});
		

		headerView = LayoutInflater.from(TopicNewsListActivity.this).inflate(R.layout.topic_news_header, null);
		ImageView topicImgView	= (ImageView) headerView.findViewById(R.id.topic_title);
		TextView topicDes = (TextView) headerView.findViewById(R.id.topic_des);
		
		topicDes.setText("导读："+topicdes);
		// The image loads asynchronously; the listener resizes topicImgView to screen width when
		// the bitmap arrives.
		ImageLoader.getInstance().loadImage(topicimg, new AnimateFirstDisplayListener(topicImgView));
		// The header is added before setAdapter runs in the first reply, an order that older
		// ListView versions require.
		mListView.addHeaderView(headerView);
		
		footerDefaultText = getString(R.string.drop_down_list_footer_default_text);
		footerLoadingText = getString(R.string.drop_down_list_footer_loading_text);
		footerNoMoreText = getString(R.string.drop_down_list_footer_no_more_text);
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels list requests queued under the endpoint tag, so no reply is handled after the
		// activity is gone.
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_articlelist.php");
	}

	private void addFooterView() {
		if (!hasShowFooterView) {
			// A fresh footer is inflated each time because removeFooterView drops the old
			// reference.
			footView = LayoutInflater.from(TopicNewsListActivity.this).inflate(R.layout.load_more_footer, null);
			footerProgressBar = (ProgressBar) footView.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerLoaderMoreBt = (Button) footView.findViewById(R.id.load_more_bt);
			footerLoaderMoreBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button both starts and retries a load-more; when onBottom has already
					// put the footer into its loading state, only the request is sent.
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
		if (hasShowFooterView && footView != null) {
			// The flag and reference are cleared only when ListView reports the footer was
			// actually removed.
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
		if (!isLoading) {
			isLoading = true;
			// The full-screen loading tip shows only before the first list exists; later loads use
			// the footer instead.
			if (newsList == null)
				showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
			int requestPageNumber;
			if (refreshNewsList) {
				requestPageNumber = 1;
			} else {
				// Example: with pages 1 and 2 loaded mPage is 2, so page 3 is requested, and mPage
				// becomes 3 only once that reply is appended.
				requestPageNumber = mPage + 1;
			}
			String pageString = String.valueOf(requestPageNumber);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("type", "3");
			// The page number goes under num; type and page_no are fixed values sent unchanged.
			map.put("num", pageString);
			map.put("page_no", "15");
			map.put("columnid", topicid);

			GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_articlelist.php", map, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									if (response.has("sum")) {
										mNewsCount = response.getInt("sum");
									}
									JSONArray articlelist = null;
									// A reply without articlelist leaves this null, so the loop
									// below throws and the reply is handled by the catch block.
									if(response.has("articlelist")){
										articlelist = response.getJSONArray("articlelist");
									}
									if (refreshNewsList) {
										newsList = new ArrayList<Object>();
										GMedia media;
										JSONObject object = null;
										
										for (int i = 0; i < articlelist.length(); i++) {
											object = articlelist.getJSONObject(i);
											media = new GMedia(object);
											newsList.add(media);
										}

										// Example: sum 40 with 15 items received keeps hasMore
										// true and adds the footer; sum 10 with 10 received leaves
										// no footer.
										hasMore = newsList.size() >= mNewsCount ? false : true;
										if (hasMore) {
											addFooterView();
										}
										// A fresh adapter replaces any earlier one, so a refresh
										// discards previously appended pages.
										adapter = new TopicNewsListAdapter(TopicNewsListActivity.this, newsList);
										mListView.setAdapter(adapter);
										mPage = 1;
									} else {
										if (newsList != null) {
											GMedia media;
											JSONObject object = null;
											
											for (int i = 0; i < articlelist.length(); i++) {
												object = articlelist.getJSONObject(i);
												media = new GMedia(object);
												newsList.add(media);
											}
											// Appends keep the existing adapter and only notify
											// it; mPage advances only after a successful append.
											adapter.notifyDataSetChanged();
											mPage++;
										}

										// The footer is reset while hasMore still holds its old
										// value, so it gets the default text and is then removed
										// below if this was the last page.
										if (hasShowFooterView && footView != null) {
											onBottomComplete(false);
										}

										hasMore = newsList.size() >= mNewsCount ? false : true;
										if (!hasMore) {
											removeFooterView();
										}
									}
								} catch (Exception e) {
									// A reply that cannot be read resets the footer as a failed
									// load-more does.
									if (!refreshNewsList && hasShowFooterView && footView != null) {
										onBottomComplete(true);
									}
								}

								// Runs after both success and parse failure, so an empty or
								// missing list ends on the no-data tip.
								if (newsList == null || newsList.size() == 0) {
									showTipView
											.updateShowTip(GSShowTipView.SHOW_NO_DATA);
								} else {
									if (showTipView != null && showTipView.isShown()) {
										showTipView.setVisibility(View.GONE);
									}
								}
								// isLoading is cleared in both the reply and error handlers, which
								// is what lets the next scroll, tap or retry start a request.
								isLoading = false;
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								ToastUtils.showVolleyError(TopicNewsListActivity.this,
										error);
								// A failed refresh hands the error to the tip view, whose
								// SHOW_FAIL retry calls requestNewsList(true); a failed load-more
								// keeps the list and puts the footer into its retry state.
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
			NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/get_articlelist.php");
		}
	}

	private void onBottomBegin() {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.VISIBLE);
		}
		footerLoaderMoreBt.setText(footerLoadingText);
		// The disabled button keeps taps from sending another request while the load runs.
		footerLoaderMoreBt.setEnabled(false);
	}

	/**
	 * Called from the scroll listener; it sets isOnBottomLoading first, so performClick skips
	 * onBottomBegin and goes straight to requestNewsList(false).
	 */
	public void onBottom() {
		if (!isOnBottomLoading) {
			isOnBottomLoading = true;
			onBottomBegin();
			footerLoaderMoreBt.performClick();
		}
	}

	/**
	 * With hasMore false the button is disabled and the footer detached, otherwise the button is
	 * re-enabled; a failure then swaps in the retry label while keeping the enabled state chosen
	 * above.
	 */
	public void onBottomComplete(boolean requestFail) {
		if (isShowFooterProgressBar) {
			footerProgressBar.setVisibility(View.GONE);
		}
		if (!hasMore) {
			footerLoaderMoreBt.setText(footerNoMoreText);
			footerLoaderMoreBt.setEnabled(false);
			mListView.removeFooterView(footView);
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
		// The home button closes the activity; the item is still passed on to super.
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the record outlives each activity instance; a URI is faded in only on its
		 * first display in the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		private ImageView imageView;
		
		public AnimateFirstDisplayListener(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				int iw = loadedImage.getWidth();
				int ih = loadedImage.getHeight();
				int sw = UIUtils.getWidth(AppManager.getContext());
				// Keeps the aspect ratio at full screen width, multiplying before the integer
				// division; e.g. a 600x300 bitmap on a 1080-pixel screen becomes 1080x540.
				ih = (sw * ih) / iw;
				iw = sw;
				// The params type has to match the parent of the image view in the header layout.
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(iw, ih);
				
				imageView.setLayoutParams(p);
				imageView.setImageBitmap(loadedImage);
				
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 0);
					displayedImages.add(imageUri);
					
				}
			}
		}
	}
}
