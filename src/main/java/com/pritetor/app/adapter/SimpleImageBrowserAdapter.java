/*
 * Pages through a list of images, one page per map, loading each map's "url" entry with the shared
 * ImageLoader into a freshly inflated layout. Each page shows a spinner while loading and hides it
 * on completion or failure; a failure also shows a short toast naming its kind. instantiateItem
 * adds each page to the container and returns the page view itself as its key, which
 * isViewFromObject compares and destroyItem removes. No adapter state is saved or restored.
 */
package com.pritetor.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pritetor.app.R;
import com.pritetor.app.widget.GSImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SimpleImageBrowserAdapter extends PagerAdapter {

	/**
	 * Held by reference from the caller; each map must carry a "url" entry.
	 */
	private ArrayList<HashMap<String, String>> mdata = null;
	private LayoutInflater mInflater;
	private Context context;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public SimpleImageBrowserAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		this.context=context;
		mdata = data;
		mInflater =  (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Memory and disk caching let a page that returns after destroyItem load without
		// refetching. EXACTLY_STRETCHED scales the bitmap to the view's size, and the EXIF flag
		// applies the photo's stored orientation.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.media_list_default_image)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {
		return mdata==null ? 0 : mdata.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// A new layout is inflated for every page, because the pager adds and removes page views
		// itself and nothing is recycled.
		View imageLayout = mInflater.inflate(R.layout.simple_image_browser_item, null);
		assert imageLayout != null;
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
		final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
		
		HashMap<String, String> photoData=mdata.get(position);

		ImageLoader.getInstance().displayImage(photoData.get("url"), imageView,
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
						}
						Toast.makeText(context, message, Toast.LENGTH_SHORT)
								.show();

						// The spinner is hidden after the toast on every failure, so a failed page
						// shows the loading image with no spinner.
						spinner.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
					}
				});

		container.addView(imageLayout, 0);
		// The returned view is the key the pager later hands to isViewFromObject and destroyItem.
		return imageLayout;
	}

	public class ImageViewHolder {
		public GSImageView mImageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the page view itself as the key.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	/**
	 * Fades each image in only the first time its URI finishes loading; the static list remembers
	 * URIs across adapter instances.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * A synchronized list makes each contains and add call atomic; it only grows, with one
		 * entry per distinct URI.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap skips the fade and leaves the URI unrecorded, so a later successful
			// load still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
