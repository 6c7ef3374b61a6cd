/*
 * Feeds a news ListView from a mixed list. When hasImageHeader is true, element 0 is an ArrayList
 * of GMedia shown as an auto-scrolling image pager with a title and dot indicator, and every other
 * element is a GMedia row with an image, a title, a description, and praise and offline buttons.
 * getView picks the row kind through getItemViewType, inflates or reuses the layout with a holder,
 * and then binds the data. MyOnPageChangeListener and getView share selectedImagePostion and the
 * header holder, so the header title follows the current page. Button taps go through
 * GBButtonClickListener, which changes the GMedia in place and calls notifyDataSetChanged so the
 * rows redraw.
 */
package com.pritetor.app.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.widget.GSImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Object> data;
	/**
	 * Index into the header list of the page last selected, already reduced modulo the list size;
	 * getView reads it to restore the header title on every rebind.
	 */
	private int selectedImagePostion = 0;
	/**
	 * Holder of the header row created most recently, kept so the page listener can reach its
	 * title view.
	 */
	private ImageViewHolder imageViewHolder;
	//是否隐藏专题的标签
	public boolean hideTopicTag = false;

	/**
	 * When true, data.get(0) must be the header list rather than a GMedia; this flag also decides
	 * the view types below.
	 */
	public Boolean hasImageHeader;
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Pager positions can run past the list length when the pager loops, so the position
			// is reduced modulo the item count; for example, position 7 over 3 images selects
			// index 1 and shows that image's title.
			if (hasImageHeader) {
				ArrayList<GMedia> list = (ArrayList<GMedia>) data.get(0);
				int count = list.size();
				selectedImagePostion = position % count;
				GMedia media = list.get(selectedImagePostion);
				imageViewHolder.mTitle.setText(media.title);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

};

	
	/**
	 * Handles both row buttons: clickIndex 0 means praise and 1 means offline, and position is the
	 * data index of the row the listener was made for.
	 */
	public class GBButtonClickListener implements View.OnClickListener{
		public int position;
		private int clickIndex = 0;
		public GBButtonClickListener(int clickIndex,int position){
			this.clickIndex = clickIndex;
			this.position = position;
		}
		@Override
		public void onClick(View view) {
			GMedia media = (GMedia)data.get(position);
			if(media == null){
				return;
			}
			if(clickIndex == 0){
				// The hasPraised flag makes praise a one-time action, so the server call and the
				// local count bump happen only on the first tap.
				if(media.hasPraised == false){
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("articleid", media.articleid);
					params.put("username", AppManager.getContext().getUserName());
					params.put("type", "1");
					
					AppManager.getContext().praiseArticle(params);
					
					// The count is updated locally instead of waiting for a reply, so "12" becomes
					// "13" and the redraw triggered below shows it at once.
					int count = StringUtils.toInt(media.praiseCount) + 1;
					media.praiseCount = String.valueOf(count);
					media.hasPraised = true;
					notifyDataSetChanged();
					
				}
			}
			else if(clickIndex == 1){
				// Marks the item and refreshes first, so the button shows its selected state, then
				// hands the article id to the offline download.
				if(media.hasOfflined == false){
					media.hasOfflined = true;
					notifyDataSetChanged();
					AppManager.getContext().offlineMedia(media.articleid);
				}
				
			}
		}
		
	} 
	
	public NewsListAdapter(Context context, ArrayList<Object> data,Boolean hasImageHeader) {
		this.context = context;
		this.data = data;
		this.hasImageHeader = hasImageHeader;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public int getItemViewType(int postion){
    	// Only position 0 uses type 0, and only when there is a header; without one, every
    	// position is type 1.
    	return hasImageHeader&&postion==0?0:1;
    }
    
    @Override
    public int getViewTypeCount(){
    	// Must cover every value getItemViewType returns, so the recycler keeps header and news
    	// views in separate pools.
    	return hasImageHeader?2:1;
    }

	@SuppressWarnings("unchecked")
	public View getView(int position, View contentView, ViewGroup parent) {
		
		NewsViewHolder newsViewHolder = null;
		ImageViewHolder imageViewHolder = null;
		int type = getItemViewType(position);
		if (contentView == null) {
			switch (type) {
			case 0:
				imageViewHolder = new ImageViewHolder();
				contentView = mInflater.inflate(R.layout.header_image_scroll, null);
				final int widthPixels = AppManager.getContext().widthPixels;
				// The header height is 9/16 of the screen width; a width of 1080 gives 607.5,
				// which is truncated to 607.
				int heightPixels = (int) (widthPixels*9/16.0);
				contentView.setLayoutParams(new AbsListView.LayoutParams(widthPixels, heightPixels));
				imageViewHolder.autoScrollViewPager = (AutoScrollViewPager) contentView.findViewById(R.id.view_pager);
				imageViewHolder.mTitle = (TextView) contentView.findViewById(R.id.image_title);
				imageViewHolder.pageIndicator = (CirclePageIndicator) contentView.findViewById(R.id.indicator);
				
				ArrayList<Object> list = (ArrayList<Object>) data.get(0);
				int count = list.size();
				// With one image or none there is nothing to loop over, so looping and the
				// indicator are both turned off; the page listener is attached only through the
				// indicator, so in that case the title changes only in the bind step below.
				boolean loop = count > 1 ? true : false;
				ImagePagerAdapter adapter = new ImagePagerAdapter(context, list, 0).setInfiniteLoop(loop);
				imageViewHolder.autoScrollViewPager.setAdapter(adapter);
				if (count == 0 || count == 1) {
					imageViewHolder.pageIndicator.setVisibility(View.GONE);
				} else {
					imageViewHolder.pageIndicator.setVisibility(View.VISIBLE);
					imageViewHolder.pageIndicator.mCount = count;
					imageViewHolder.pageIndicator.setViewPager(imageViewHolder.autoScrollViewPager);
					imageViewHolder.pageIndicator.setOnPageChangeListener(new MyOnPageChangeListener());
				}
				// The local holder shadows the field; this line publishes it to the field that
				// MyOnPageChangeListener reads.
				this.imageViewHolder = imageViewHolder;
				contentView.setTag(imageViewHolder);
				break;
				
			case 1:
				newsViewHolder = new NewsViewHolder();
				contentView = mInflater.inflate(R.layout.media_list_item, null);
				
				newsViewHolder.mImage = (GSImageView)contentView.findViewById(R.id.media_image);
				newsViewHolder.mTitle = (TextView)contentView.findViewById(R.id.media_title);
				newsViewHolder.mDescription = (TextView)contentView.findViewById(R.id.media_description);
				
				newsViewHolder.offlineBt = (ImageButton)contentView.findViewById(R.id.offline_bt);
				// These listeners carry the position at inflation time; configureNews replaces
				// them on every bind, so a recycled row answers for its current item.
				newsViewHolder.offlineBt.setOnClickListener(new GBButtonClickListener(1,position));
				expandButtonResponseRange(newsViewHolder.offlineBt, 20, 20, 25, 0);
				
				
				newsViewHolder.praiseBt = (Button)contentView.findViewById(R.id.praise_bt);
				newsViewHolder.praiseBt.setCompoundDrawablePadding(1);
				newsViewHolder.praiseBt.setOnClickListener(new GBButtonClickListener(0,position));
				expandButtonResponseRange(newsViewHolder.praiseBt, 20, 20, 0, 20);
				
				newsViewHolder.mTopicTag = (TextView)contentView.findViewById(R.id.topic_tag);
				contentView.setTag(newsViewHolder);
				break;
			default:break;
			}
		}
		else {
			switch (type) {
			case 0:
				imageViewHolder = (ImageViewHolder) contentView.getTag();
				break;
			case 1:
				newsViewHolder = (NewsViewHolder) contentView.getTag();
				break;
			default: break;
			}
		}
		
		// The header title is reset from selectedImagePostion on every bind, so redrawing after a
		// page change or a button tap keeps the title of the visible page.
		if(type == 0){
			if(hasImageHeader){
				ArrayList<GMedia> list = (ArrayList<GMedia>) data.get(0);
				GMedia media = list.get(selectedImagePostion);
				imageViewHolder.mTitle.setText(media.title);
			}
		}
		else{
			configureNews(newsViewHolder, position);
		}
		
		return contentView;
		
	}
	
	/**
	 * Items whose type is "special" show the topic tag (unless hideTopicTag is set) and hide both
	 * buttons. Other items hide the tag and show the buttons with the item's current praised and
	 * offline state, the praise count as button text, and fresh listeners bound to this position.
	 * A null item leaves the recycled views as they were.
	 */
	private void configureNews(NewsViewHolder holder, int postion){
		GMedia media = (GMedia)data.get(postion);
		if(media != null){
			if(!StringUtils.isEmpty(media.type)&&media.type.equals("special")){
				if(hideTopicTag){
					holder.mTopicTag.setVisibility(View.GONE);
				}else{
					holder.mTopicTag.setVisibility(View.VISIBLE);
				}
				holder.offlineBt.setVisibility(View.GONE);
				holder.praiseBt.setVisibility(View.GONE);
			}
			else{
				
				holder.mTopicTag.setVisibility(View.GONE);
				
				holder.offlineBt.setVisibility(View.VISIBLE);
				holder.offlineBt.setSelected(media.hasOfflined);
				holder.offlineBt.setOnClickListener(new GBButtonClickListener(1,postion));
				
				holder.praiseBt.setVisibility(View.VISIBLE);
				holder.praiseBt.setOnClickListener(new GBButtonClickListener(0,postion));
				holder.praiseBt.setText(media.praiseCount);
				holder.praiseBt.setSelected(media.hasPraised);
			}
			
			
			// An empty small-image URL hides the image view rather than leaving the previous
			// picture from a recycled row.
			if(StringUtils.isEmpty(media.smallImageUrl)){
				holder.mImage.setVisibility(View.GONE);
			}
			else{
				holder.mImage.setVisibility(View.VISIBLE);
				AppManager mAppContext = AppManager.getContext();
				mAppContext.displayImage(media.smallImageUrl, holder.mImage, true);
			}
			holder.mTitle.setText(media.title);
			holder.mDescription.setText(media.description);
			
		}
	}
	
	private class NewsViewHolder{
		public GSImageView mImage;
		public TextView mTitle;
		public TextView mDescription;
		public ImageButton offlineBt;
		public Button praiseBt;
		public TextView mTopicTag;
	}
	private class ImageViewHolder{
		public AutoScrollViewPager autoScrollViewPager;
		public CirclePageIndicator pageIndicator;
		public TextView mTitle;
	}
	/**
	 * Each value moves the matching edge of the view's hit rectangle outward, in parent coordinates.
	 * The result is installed as the parent's TouchDelegate. Nothing happens if the parent is not
	 * a View.
	 */
	public void expandButtonResponseRange(View view, int top, int bottom, int left, int right) {
	    //enlarge the touch area of the view through its parent
	    Rect rect = new Rect();
	    view.getHitRect(rect);
	    // Example: a hit rect of (100, 50, 140, 90) with top 20, bottom 20, left 25 and right 0
	    // becomes (75, 30, 140, 110).
	    rect.right += right;
	    rect.left -= left;
	    rect.top -= top;
	    rect.bottom += bottom;

	    TouchDelegate touchDelegate = new TouchDelegate(rect, view);

	    // A view holds only one TouchDelegate, so calling this for two children of the same parent
	    // keeps only the later one.
	    if (View.class.isInstance(view.getParent())) {
	        ((View) view.getParent()).setTouchDelegate(touchDelegate);
	    }
	}
}
