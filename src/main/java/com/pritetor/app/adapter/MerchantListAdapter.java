/*
 * Backs the points-mall list. When hasImageHeader is true, element 0 of data is itself a list of
 * images shown in an auto-scrolling pager, and every other element is a Merchant row with name,
 * required score, remaining stock and an exchange button. Pressing exchange runs
 * GBButtonClickListener, which sends a logged-out user to LoginActivity, stops on zero stock,
 * opens a points web page when the user's score is too low, and otherwise asks for name, address
 * and phone in a dialog before calling exchangeMerchant. The data list is shared with the caller
 * and changed in place: a successful exchange or updateMerchantInfo lowers a merchant's
 * remainCount string and calls notifyDataSetChanged to redraw.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.Merchant;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.ui.GSWebViewActivity;
import com.pritetor.app.ui.LoginActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 积分商城列表的适配器
 */
@SuppressLint("UseValueOf")
public class MerchantListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	// 数据
	private ArrayList<Object> data;
	// 是否有图片滚动的头部
	private Boolean hasImageHeader;

	public MerchantListAdapter(Context context, ArrayList<Object> data,
			Boolean hasImageHeader) {
		this.context = context;
		this.data = data;
		this.hasImageHeader = hasImageHeader;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Lowers the stock of the merchant at position by one and redraws, e.g. remainCount "5"
	 * becomes "4". Position 0 is skipped, which is the header slot when hasImageHeader is true.
	 */
	public void updateMerchantInfo(int position, boolean reduceRemainCount) {
		if (position > 0) {
			Merchant merchant = (Merchant) this.data.get(position);
			int remainCount = StringUtils.toInt(merchant.remainCount);
			remainCount--;
			merchant.remainCount = (remainCount + "");
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// The header, when present, counts as one item, so a header plus three merchants gives 4.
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

	/**
	 * Only position 0 with a header is type 0. Without a header, position 0 is an ordinary row, so
	 * data.get(0) must then be a Merchant rather than an image list.
	 */
	@Override
	public int getItemViewType(int postion) {
		if (hasImageHeader && postion == 0)
			return 0;
		else
			return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns: two types with a header, one without.
		return hasImageHeader ? 2 : 1;
	}

	/**
	 * Inflates a row only when convertView is null and caches its views in a holder set as the
	 * tag, which a recycled view reuses. Only type 1 rows are rebound from data on every call; the
	 * header's pager keeps the adapter it got when first inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Merchant merchant = null;
		NewsViewHolder newsHolder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case 0:
				ImageViewHolder imageHolder = new ImageViewHolder();
				convertView = mInflater.inflate(R.layout.header_image_scroll,
						null);
				imageHolder.autoScrollViewPager = (AutoScrollViewPager) convertView
						.findViewById(R.id.view_pager);
				imageHolder.mTitle = (TextView) convertView
						.findViewById(R.id.image_title);
				// Element 0 is cast to a list of images, so with hasImageHeader set, a Merchant in
				// that slot would throw ClassCastException here.
				@SuppressWarnings("unchecked")
				ArrayList<Object> imageList = (ArrayList<Object>) data.get(0);
				// One image or none counts as empty, so infinite looping is turned on only with
				// two or more images: a list of 3 loops, a list of 1 does not.
				boolean emptyAlbum = (imageList.size() <= 1);
				imageHolder.autoScrollViewPager
						.setAdapter(new ImagePagerAdapter(context, imageList,
								1).setInfiniteLoop(!emptyAlbum));
				imageHolder.autoScrollViewPager
						.setOnPageChangeListener(new MyOnPageChangeListener());
				convertView.setTag(imageHolder);
				break;
			case 1:
				merchant = (Merchant) data.get(position);
				newsHolder = new NewsViewHolder();
				convertView = mInflater.inflate(R.layout.merchant_list_item,
						null);
				newsHolder.mImage = (GSImageView) convertView
						.findViewById(R.id.merchant_image);
				newsHolder.mName = (TextView) convertView
						.findViewById(R.id.merchant_name);
				newsHolder.mNeedScore = (TextView) convertView
						.findViewById(R.id.merchant_need_score);
				newsHolder.exchangeBt = (Button) convertView
						.findViewById(R.id.exchange_bt);
				// This listener is replaced at the bind step below, so the position captured here
				// matters only until then.
				newsHolder.exchangeBt
						.setOnClickListener(new GBButtonClickListener(0,
								position));
				newsHolder.mRemainCount = (TextView) convertView
						.findViewById(R.id.merchant_remain_count);
				convertView.setTag(newsHolder);
				break;
			}
		} else {
			switch (type) {
			// A recycled header is returned as is, and its pager still shows the image list read
			// when it was inflated.
			case 0:
				break;
			case 1:
				merchant = (Merchant) data.get(position);
				newsHolder = (NewsViewHolder) convertView.getTag();
				break;
			}
		}
		switch (type) {
		case 1:
			// merchant stays null for the header, so only Merchant rows get text and images set.
			if (merchant != null) {
				newsHolder.mRemainCount.setText("剩余：" + merchant.remainCount);
				newsHolder.mName.setText(merchant.name);
				newsHolder.mNeedScore.setText("所需积分："
						+ merchant.exchangeScore);
				AppManager.getContext().displayImage(merchant.imageUrl,
						newsHolder.mImage, true);
				int remainCount = StringUtils.toInt(merchant.remainCount);
				// Stock of zero or below, e.g. "0", gives a gray button; any positive count, e.g.
				// "3", gives red. The click handler checks stock again, so a gray button still
				// answers with a toast.
				if (remainCount <= 0) {
					newsHolder.exchangeBt.setBackgroundColor(context
							.getResources().getColor(R.color.gray));
				} else {
					newsHolder.exchangeBt.setBackgroundColor(context
							.getResources().getColor(R.color.gsred));
				}
				// Rebinding on every call makes a recycled row's button refer to the position it
				// now shows, not the one it was inflated for.
				newsHolder.exchangeBt.setOnClickListener(new GBButtonClickListener(0, position));
			}
			break;
		}

		return convertView;
	}

	private class NewsViewHolder {
		public GSImageView mImage;
		public TextView mName;
		public TextView mNeedScore;
		public Button exchangeBt;
		public TextView mRemainCount;
	}

	private class ImageViewHolder {
		public AutoScrollViewPager autoScrollViewPager;
		public TextView mTitle;
	}

	/**
	 * 广告页的滚动监听事件
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			ToastUtils.show(context, String.valueOf(position));
		}
	}

	/**
	 * Handles clicks on a row's exchange button. clickIndex 0 is the only handled value, so any
	 * other index does nothing. position indexes data and is read at click time.
	 */
	public class GBButtonClickListener implements View.OnClickListener {
		private int clickIndex;
		private int position;

		public GBButtonClickListener(int clickIndex, int position) {
			this.clickIndex = clickIndex;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (clickIndex) {
			case 0:
				if (AppManager.getContext().isLogin()) {
					// The merchant is looked up from data when clicked, so stock changes since the
					// row was drawn are seen here.
					Merchant merchant = (Merchant) data.get(this.position);
					int remainCount = StringUtils
							.toInt(merchant.remainCount);
					if (remainCount <= 0) {
						ToastUtils.show(context, "暂无库存");
						return;
					}
					User user = AppManager.getContext().user;
					int curScore = StringUtils.toInt(user.score);
					int needScore = StringUtils.toInt(merchant.exchangeScore);
					// An equal score is enough: 100 points against a price of 100 opens the
					// dialog. 80 against 100 shows the shortage toast and opens the points page in
					// GSWebViewActivity.
					if (curScore < needScore) {
						ToastUtils.show(context, "您的积分不够");
						Intent intent = new Intent();
						intent.setClass(context, GSWebViewActivity.class);
						intent.putExtra("url", "http://www.points-portal.example/3g/jifen.html");
						context.startActivity(intent);
						return;
					} else {
						View textEntryView = mInflater.inflate(
								R.layout.merchant_user_info, null);
						final EditText realName = (EditText) textEntryView
								.findViewById(R.id.realname);
						final EditText address = (EditText) textEntryView
								.findViewById(R.id.address);
						final EditText phone = (EditText) textEntryView
								.findViewById(R.id.phone);
						final EditText email = (EditText) textEntryView.findViewById(R.id.email);
						// The email field is hidden, and exchangeMerchant receives null in its
						// place.
						email.setVisibility(View.GONE);
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								context).setTitle("个人信息").setView(textEntryView)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// An empty field returns early, which only skips the
												// request. The standard AlertDialog button still
												// closes the dialog, so the user must press exchange
												// again.
												final Merchant merchant = (Merchant) data
														.get(position);
												// 真实姓名
												String realNameString = realName
														.getText().toString();
												if (StringUtils
														.isEmpty(realNameString)) {
													ToastUtils.show(context, "真实姓名不能为空");
													return;
												}
												// 地址
												String addressString = address
														.getText().toString();
												if (StringUtils
														.isEmpty(addressString)) {
													ToastUtils.show(context, "地址不能为空");
													return;
												}

												// 电话
												String phoneString = phone
														.getText().toString();
												if (StringUtils
														.isEmpty(phoneString)) {
													ToastUtils.show(context, "电话号码不能为空");
													return;
												}
												// Sends score, merchant id and contact details; the
												// outcome arrives in one of the two listeners below.
												AppManager
														.getContext()
														.exchangeMerchant(
																merchant.exchangeScore,
																merchant.id,
																realNameString,
																addressString,
																phoneString,
																null,
																new Response.Listener<JSONObject>() {
																	@Override
																	public void onResponse(JSONObject response) {
																		ToastUtils.show(AppManager.getContext(), "兑换成功");
																		// The same Merchant object held in data is
																		// decremented, e.g. "2" to "1", so the redraw shows
																		// the new stock, and a count of "0" turns the button
																		// gray.
																		int remainCount = StringUtils.toInt(merchant.remainCount);
																		remainCount--;
																		merchant.remainCount = (remainCount + "");
																		MerchantListAdapter.this.notifyDataSetChanged();
																	}
																},
																new Response.ErrorListener() {
																	@Override
																	public void onErrorResponse(VolleyError error) {
																		// On failure stock is left unchanged and the Volley
																		// error is shown as a toast.
																		ToastUtils.showVolleyError(
																				AppManager
																				.getContext(), error);
																	}
																});
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});
						builder.create().show();
					}
				} else {
					// A user who is not logged in is sent to log in, and nothing else happens on
					// this click.
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
				break;
			}
		}
	}
}
