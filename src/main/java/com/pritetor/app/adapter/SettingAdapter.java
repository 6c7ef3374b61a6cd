/*
 * Backs the settings list with five fixed rows built once in the constructor, each a map whose
 * "type" entry picks the row layout: 0 for a plain text row, 1 for a switch row. The first row's
 * title carries the current image-cache size, and the switch row's "open" value is read from the
 * "pritetor_setting" preferences. getView inflates or recycles a view per type and binds the title
 * and switch state. Toggling a switch goes through GBSwitchClickListener, which writes the
 * preference, updates the row map and, for the image row, updates the application's
 * loadImageOnlyInWifi flag.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.common.FileUtils;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.SettingActivity;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The g4Image row must stay at index 2, because GBSwitchClickListener chooses the preference key
 * by row position and maps 2 to pritetor_setting_3g_image.
 */
@SuppressLint({ "UseValueOf", "CutPasteId" })
public class SettingAdapter extends BaseAdapter {
	// Only decides whether getViewTypeCount reports three view types or two; while it is false,
	// every row's type must stay 0 or 1.
	private boolean islogin=false;
	// Row models in display order, using the keys "title" and "type", plus "open" holding "0" or
	// "1" on switch rows.
	public  ArrayList<Map<String, String>> data;
	private LayoutInflater mInflater;
	private SettingActivity context;
	public SettingAdapter(SettingActivity context) {
		this.context=context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data=new ArrayList<Map<String, String>>();
		Map<String, String> gtitle=new HashMap<String, String>();
		File cacheDir=StorageUtils.getCacheDirectory(context);
		long cacheSize=FileUtils.getDirSize(cacheDir);
		String sizeString="";
		// The size suffix is added only when the cache directory holds data, so a size of 0 leaves
		// the title without parentheses.
		if(cacheSize>0){
			sizeString=FileUtils.getFileSize(cacheSize);
			sizeString="("+sizeString+")";
		}
		gtitle.put("title", "清除缓存"+sizeString);
		gtitle.put("type", "0");
		data.add(gtitle);
		
		Map<String, String> checkVersion=new HashMap<String, String>();
		checkVersion.put("title", "查看更新");
		checkVersion.put("type", "0");
		data.add(checkVersion);
		
		
		// GBSwitchClickListener writes to this same file and key, so the switch shows the last
		// saved state; with nothing saved, the default "0" shows it off.
		SharedPreferences checkSharedPreferences = AppManager.getContext().getSharedPreferences(
				"pritetor_setting", Context.MODE_PRIVATE);
		
		Map<String, String> g4Image=new HashMap<String, String>();
		g4Image.put("title", "2G/3G网络下载图片");
		g4Image.put("type", "1");
		g4Image.put("open", checkSharedPreferences.getString("pritetor_setting_3g_image", "0"));
		data.add(g4Image);
		
		Map<String, String> about=new HashMap<String, String>();
		about.put("title", "关于");
		about.put("type", "0");
		data.add(about);
		
		Map<String, String> feedBack=new HashMap<String, String>();
		feedBack.put("title", "意见反馈");
		feedBack.put("type", "0");
		data.add(feedBack);
		
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view draws no rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable if rows are reordered.
		return position;
	}
	// Parses the row's "type" string; the result must be below getViewTypeCount, or the list view
	// cannot file the recycled view.
	public int getItemViewType(int postion){
		int type=StringUtils.toInt(data.get(postion).get("type"));
		return type;
	}
	public int getViewTypeCount(){
		return islogin ? 3 : 2;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder0 newsHolder0;
		ViewHolder1 newsHolder1;
		ViewHolder2 newsHolder2;
		Map<String, String> map=data.get(position);
		// The list view only passes back a convertView of the same view type, so casting its tag
		// to the matching holder holds.
		int type=this.getItemViewType(position);
		switch(type){
		case 0:
			if (convertView == null) {
				newsHolder0 = new ViewHolder0();
				convertView = mInflater.inflate(R.layout.common_text_item, null);
				newsHolder0.mTitle = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(newsHolder0);
			} else {
				newsHolder0 = (ViewHolder0) convertView.getTag();
			}
			newsHolder0.mTitle.setText(map.get("title"));
			break;
		case 1:
			if (convertView == null) {
				newsHolder1 = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.common_switch_item, null);
				newsHolder1.mTitle = (TextView) convertView.findViewById(R.id.title);
				newsHolder1.mSwitch=(Switch)convertView.findViewById(R.id.gswitch);
				// The listener is attached only when the view is inflated and keeps the position
				// it was created with.
				newsHolder1.mSwitch.setOnCheckedChangeListener(new GBSwitchClickListener(position));
				convertView.setTag(newsHolder1);
			} else {
				newsHolder1 = (ViewHolder1) convertView.getTag();
			}
			newsHolder1.mTitle.setText(map.get("title"));
			// Any "open" value other than "0" counts as on, so "1" checks the switch.
			boolean open=map.get("open").equals("0") ? false : true;
			newsHolder1.mSwitch.setChecked(open);
			break;
		case 2:
			if (convertView == null) {
				newsHolder2 = new ViewHolder2();
				convertView = mInflater.inflate(R.layout.common_button_item, null);
				newsHolder2.mButton = (Button)convertView.findViewById(R.id.title);
				// Button rows get their listener once at inflation, carrying that creation
				// position.
				newsHolder2.mButton.setOnClickListener(new GBButtonClickListener(position));
				convertView.setTag(newsHolder2);
			} else {
				newsHolder2 = (ViewHolder2) convertView.getTag();
			}
			newsHolder2.mButton.setText(map.get("title"));
			break;
		}
		return convertView;
	}

    // Holders cache the child views found at inflation so rebinding a recycled row skips
    // findViewById.
    private class ViewHolder0 {
    	public TextView mTitle;
	}
    private class ViewHolder1 {
    	public TextView mTitle;
    	public Switch mSwitch;
	}
    private class ViewHolder2 {
    	public Button mButton;
	}
    public class GBSwitchClickListener implements CompoundButton.OnCheckedChangeListener{
    	private int position;
    	public GBSwitchClickListener(int position) {
			this.position=position;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Stored as the strings "1" or "0", matching how the constructor and getView read
			// "open".
			String onCheckString=isChecked ? "1" : "0";
			String key=null;
			// Any position without a case keeps key null and falls to the toast branch, so no
			// preference is written for it.
			switch (position) {
			case 2:
				key="pritetor_setting_3g_image";
				break;
			case 3:
				key="pritetor_setting_night_read";
				break;
			}
			
			if(key!=null){
				SharedPreferences checkSharedPreferences = AppManager.getContext().getSharedPreferences(
					    "pritetor_setting", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = checkSharedPreferences.edit();
				editor.putString(key, onCheckString);
				// commit writes synchronously and returns once the preferences file is updated.
				editor.commit();
				
				// Updating the row map keeps getView in step with the saved value when the row is
				// redrawn.
				data.get(this.position).put("open", onCheckString);
				if(position==2){
					// The flag is the inverse of the switch: checked true sets loadImageOnlyInWifi
					// to false.
					AppManager.getContext().loadImageOnlyInWifi=!isChecked;
				}
			}else{
				ToastUtils.show(context, "check key is null");
			}
		}
    }
    public class GBButtonClickListener implements View.OnClickListener{
    	private int position;
    	public GBButtonClickListener(int positon) {
			this.position=positon;
		}
		@Override
		public void onClick(View v) {
			// Logout button row
			if(position==6 && v.getId()==R.id.title){
				// Both the position and the view id must match; the id check ties the click to the
				// row's title button.
				AppManager.getContext().logout();
				context.finish();
			}
		}
    }
}
