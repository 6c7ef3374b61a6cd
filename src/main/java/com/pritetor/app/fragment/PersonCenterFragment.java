/*
 * Shows the signed-in user's profile header, a message button and a six-cell grid of shortcuts,
 * and routes each tap to another screen. Taps that need an account first check AppManager's login
 * state; when signed out, they open LoginActivity with request code 0 instead. onActivityResult
 * receives the result from the login or profile screen and, like onStart, calls updateAvatarRegion
 * so the name and avatar match the current login state. The cell order comes from the images array
 * and the string array resource, and it must match the positions handled in ItemClickListener.
 */
package com.pritetor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.ScreenUtils;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.ui.FavActivity;
import com.pritetor.app.ui.LoginActivity;
import com.pritetor.app.ui.MessageCenterActivity;
import com.pritetor.app.ui.MyCommentActivity;
import com.pritetor.app.ui.MySorceActivity;
import com.pritetor.app.ui.OfflineActivity;
import com.pritetor.app.ui.PersonInfoActivity;
import com.pritetor.app.ui.RecordActivity;
import com.pritetor.app.ui.SettingActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonCenterFragment extends Fragment{
	
	private GridView gridView;
	private View loginBt;
	private TextView userName;
	private ImageView avatar;
	private ImageButton messageBt;
	/**
	 * Inflates the layout and wires both header buttons. It then builds one map per grid cell, and
	 * the SimpleAdapter binds the map's ItemImage and ItemText keys to the cell's image and text
	 * views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.person_center_fragment, container, false);
		loginBt = view.findViewById(R.id.login_bt);
		userName = (TextView) view.findViewById(R.id.username);
		avatar = (ImageView) view.findViewById(R.id.avatar);
		messageBt = (ImageButton) view.findViewById(R.id.messageBt);
		loginBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signed-in users go to PersonInfoActivity with request code 1; onActivityResult
				// treats a result code of 1 from that screen as a logout. Signed-out users go to
				// login with request code 0.
				if(AppManager.getContext().isLogin()){
					Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
			        startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
			        startActivityForResult(intent, 0);
				}
			}
		});
		messageBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message centre opens with plain startActivity because no result is read
				// back; only the login fallback uses a request code.
				if(AppManager.getContext().isLogin()){
					Intent intent = new Intent(getActivity(), MessageCenterActivity.class);
			        startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
			        startActivityForResult(intent, 0);
				}
			}
		});

		gridView = (GridView) view.findViewById(R.id.gridview);
		ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
		//init items
		String[] items = getResources().getStringArray(R.array.person_center_items);
		Integer[] images = { R.drawable.pc_record, R.drawable.pc_fav, R.drawable.pc_offline, R.drawable.pc_mycoment, R.drawable.pc_score, R.drawable.pc_setting };
		// The fixed bound 6 means the string array needs at least six entries, or items[i] throws;
		// any extra entries are ignored. Index i pairs images[i] with items[i], so position 0 is
		// the record cell and position 5 is settings.
		for(int i = 0; i < 6; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", images[i]);
			map.put("ItemText", items[i]);
			aList.add(map);
		}
		//new adapter
		SimpleAdapter saImageItems = new SimpleAdapter(getActivity(),
				aList,
				R.layout.person_center_item,
                new String[] {"ItemImage","ItemText"},
                new int[] {R.id.ItemImage,R.id.ItemText});
		//add adapter to gridView
		gridView.setAdapter(saImageItems);
		gridView.setOnItemClickListener(new ItemClickListener());
		return view;
	}
	
	/**
	 * Refreshes the header from AppManager's current user. It relies on views assigned in
	 * onCreateView, so it must run after the view exists, as it does from onStart and
	 * onActivityResult.
	 */
	public void updateAvatarRegion(){
		if(AppManager.getContext().isLogin()){
			User user = AppManager.getContext().user;
			userName.setText(user.nickname);
			if (!StringUtils.isEmpty(user.userimage)) {
                // The corner radius handed to RoundedBitmapDisplayer is ScreenUtils.dpToPx of 50,
                // truncated to an int.
                int round = (int) ScreenUtils.dpToPx(getActivity(), 50);
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .displayer(new RoundedBitmapDisplayer(round))
                            .showImageOnLoading(R.drawable.user_default_avatar)
                            .cacheInMemory(true).cacheOnDisk(true)
                            .considerExifParams(true).build();
                    // Shows the default avatar while loading, applies the image's EXIF
                    // orientation, and allows both memory and disk caching, so a later refresh of
                    // the same URL may be served from cache.
                    ImageLoader.getInstance().displayImage(user.userimage, avatar, options);
            } else {
                // With no image URL, the avatar is reset to the default so one left from an
                // earlier login does not remain.
                avatar.setImageResource(R.drawable.user_default_avatar);
            }
		}else{
			// When signed out, the name view becomes a login prompt and the avatar is reset.
			userName.setText("立即登录");
			avatar.setImageResource(R.drawable.user_default_avatar);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from any screen that changed the login state also
		// refreshes the header.
		updateAvatarRegion();
	}

	//接收activity返回的Result,需要在activity中setResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only the two request codes this fragment uses are handled. For code 0, result codes 0
		// and 3 both refresh the header. Result code 0 has the same value as
		// Activity.RESULT_CANCELED, so leaving the login screen without setting a result also
		// refreshes; the refresh simply reads the current login state.
		if(requestCode == 0 && (resultCode == 0 || resultCode == 3)){
			Logger.i("login success");
			updateAvatarRegion();
		} else if(requestCode == 1 && resultCode == 1){
			Logger.i("logout success");
			updateAvatarRegion();
		}
	}
	
	/**
	 * Maps a grid position to a destination. Positions 1, 3 and 4 need login and fall back to
	 * LoginActivity with request code 0; positions 0, 2 and 5 open directly. Any position outside
	 * 0 to 5 does nothing.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
				View view,//The view within the AdapterView that was clicked
				int position,//The position of the view in the adapter
				long id //The row id of the item that was clicked
		) {
			Intent intent;
			switch(position){
			case 0:
				intent = new Intent();
				intent.setClass(getActivity(), RecordActivity.class);
				startActivity(intent);
				break;
			case 1:
				if(AppManager.getContext().isLogin()){
					intent = new Intent();
					intent.setClass(getActivity(), FavActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(getActivity(), LoginActivity.class);
			        startActivityForResult(intent, 0);
				}
				break;
			case 2:
				intent = new Intent();
				intent.setClass(getActivity(), OfflineActivity.class);
				startActivity(intent);
				break;
			case 3:
				if(AppManager.getContext().isLogin()){
					intent = new Intent();
					intent.setClass(getActivity(), MyCommentActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(getActivity(), LoginActivity.class);
			        startActivityForResult(intent, 0);
				}
				break;
			case 4:
				if(AppManager.getContext().isLogin()){
					intent = new Intent();
					intent.setClass(getActivity(), MySorceActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(getActivity(), LoginActivity.class);
			        startActivityForResult(intent, 0);
				}
				break;
			case 5:
				intent = new Intent();
				intent.setClass(getActivity(), SettingActivity.class);
				startActivity(intent);
				break;
			}
		}
	}
}
