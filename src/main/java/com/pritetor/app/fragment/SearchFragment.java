/*
 * Provides a search screen with three parts: a two-option segmented control chooses whether a
 * typed query searches by article or by author, a text field submits the query from the keyboard's
 * search action, and a grid shows hot keywords fetched from the server. Both the field and the
 * grid start SearchResultListActivity with the extras searchText and searchType. The hot-word
 * request is queued when the view is created, tagged with its URL, and cancelled by that same tag
 * in onDestroy.
 */
package com.pritetor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pritetor.app.R;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.SearchResultListActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{
	private SegmentedGroup segmentedGroup;
	private EditText searchbar;
	private GridView gridView;
	/**
	 * Search mode sent with a typed query: "1" for article and "2" for author. onCheckedChanged
	 * keeps it in step with the segmented control.
	 */
	private String searchType = "1";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs on each view creation, so recreating the view queues another hot-word request.
		requestHotWords();
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		segmentedGroup=(SegmentedGroup)view.findViewById(R.id.segmented);
		segmentedGroup.setTintColor(Color.WHITE);
		// The listener is registered before check is called, so the initial selection also passes
		// through onCheckedChanged and sets searchType.
		segmentedGroup.setOnCheckedChangeListener(this); 
		segmentedGroup.check(R.id.search_by_article);

		searchbar = (EditText) view.findViewById(R.id.et_search);
		searchbar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean ret = false;
	            // Only the IME search action is consumed and returns true, including when the
	            // empty-text toast is shown; every other action returns false so the default
	            // handling runs.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	String searchText = searchbar.getText().toString();
	            	if(StringUtils.isEmpty(searchText)){
						ToastUtils.show(getActivity(), "请输入搜索内容");
					} else {
						Intent intent = new Intent(getActivity(), SearchResultListActivity.class);
						intent.putExtra("searchText", searchText);
						intent.putExtra("searchType", searchType);
						startActivity(intent);
					}
	                ret = true;
	            }
	            return ret;
	        }
		});

		gridView = (GridView) view.findViewById(R.id.gridview);
		// A transparent selector hides the grid's default press highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
		gridView.setOnItemClickListener(new ItemClickListener());
		return view; 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is the same string that requestHotWords passes as the queue tag, so it cancels a
		// hot-word request that has not finished when the fragment is destroyed.
		String url = "http://203.0.113.10/gsapp/get_hotwords.php";
		NetworkManager.getInstance().cancelPendingRequests(url);
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.i("onStop");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.i("pause");
		// Hides the soft keyboard from whichever view in the activity has focus, so it does not
		// stay open over the next screen; if no view has focus, nothing is done.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
		  View v = getActivity().getCurrentFocus();
		  if(v != null){
			  imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		  }
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	//请求网络，获取热门搜索关键词
	public void requestHotWords(){
		String url = "http://203.0.113.10/gsapp/get_hotwords.php";
	    GSJsonObjectRequest request = GSJsonObjectRequest.request(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	try {
					JSONArray hotwordslist = null;
					// A response without hotwordslist yields an empty list, and an empty list
					// leaves the grid's adapter as it was. For example,
					// {"hotwordslist":[{"keyword":"a"},{"keyword":"b"}]} produces two maps and a
					// two-cell grid.
					if(response.has("hotwordslist")){
						hotwordslist = response.getJSONArray("hotwordslist");
					}
					ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
					for(int i = 0; hotwordslist != null && i< hotwordslist.length(); i++){
						JSONObject object = hotwordslist.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						// getString throws JSONException when an entry lacks keyword; the catch
						// below then drops the whole response, so no adapter is set.
						map.put("itemText", object.getString("keyword"));
						aList.add(map);
					}
					if(aList != null && aList.size() > 0){
						//new adapter
						SimpleAdapter itemAdapter = new SimpleAdapter(getActivity(), aList, R.layout.hots_item, new String[] {"itemText"}, new int[] {R.id.itemText});
						//add adapter to gridView
						gridView.setAdapter(itemAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	ToastUtils.showVolleyError(getActivity(), error);
            }
        });
	    NetworkManager.getInstance().addToRequestQueue(request, url);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.search_by_article){
			searchType = "1";
		} else if(checkedId == R.id.search_by_author){
			searchType = "2";
		} 
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
				View view,//The view within the AdapterView that was clicked
				int position,//The position of the view in the adapter
				long id //The row id of the item that was clicked
		) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
			String searchText = item.get("itemText");
        	if(StringUtils.isEmpty(searchText)){
				ToastUtils.show(getActivity(), "请输入搜索内容");
			} else {
				Intent intent = new Intent(getActivity(), SearchResultListActivity.class);
				intent.putExtra("searchText", searchText);
				// Hot-word taps always search with type "1", whatever the segmented control shows.
				intent.putExtra("searchType", "1");
				startActivity(intent);
			}
		}
	}

}
