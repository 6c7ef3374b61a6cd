package com.pritetor.app.api;

import android.content.Context;

import com.pritetor.app.AppManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader that, while the app's wifi-only image setting is on, only fetches on 2G and 3G
 * when the disk cache has an entry for the URI.
 */
public class GSImageLoader extends BaseImageDownloader {

	public GSImageLoader(Context context) {
		super(context);
	}

	public GSImageLoader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	public InputStream getStream(String imageUri,
			Object extra) throws IOException {
		InputStream inputStream = null;
		// With the setting off, every URI goes straight to the base downloader.
		if(AppManager.getContext().loadImageOnlyInWifi) {
			int type = NetworkManager.getInstance().getNetworkType();
			if(type != NetworkManager.NETWORK_2G && type != NetworkManager.NETWORK_3G) {
				inputStream = super.getStream(imageUri, extra);
			} else {
				// on 2G and 3G, only load when a disk cache entry is found
				File bitmapFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
				if(bitmapFile.exists()) {
					inputStream = super.getStream(imageUri, extra);
				}
			}
		} else {
			inputStream = super.getStream(imageUri, extra);
		}
		// This is null only in the 2G/3G branch when the cache check fails, so callers must
		// accept a null stream.
		return inputStream;
	}

}
