package com.pritetor.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.bean.Praise;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.GSShowTipView;
import com.pritetor.app.widget.GSWebview;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情：有离线副本时不联网直接显示，否则从服务器加载；每次阅读保存一条阅读记录
 */
public class NewsDetailActivity extends GSNetworkActivity {
	
	private String articleid;
	private String smallImageUrl;
	private GMedia gMedia;
	private TextView titleTv;
	private TextView timeTv;
	private TextView sourceTv;
	private GSWebview webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		articleid = getIntent().getStringExtra("articleid");
		smallImageUrl = getIntent().getStringExtra("smallImageUrl");
		
		// 从通知栏打开时上报点击，和对话框的查看按钮一样
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) {
			try {
				UTrack.getInstance(AppManager.getContext()).trackMsgClick(new UMessage(new JSONObject(msg)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		titleTv = (TextView) findViewById(R.id.news_title);
		timeTv = (TextView) findViewById(R.id.news_time);
		sourceTv = (TextView) findViewById(R.id.news_source);
		// GSWebview只有Context构造函数，只能在代码里创建
		webView = new GSWebview(this);
		((ViewGroup) findViewById(R.id.news_content)).addView(webView, 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		showTipView = (GSShowTipView) findViewById(R.id.tipView);
		showTipView.setOnShowTipViewListener(new GSShowTipView.OnShowTipViewListener() {
			@Override
			public void onShowTipViewListener(int showType) {
				if (showType == GSShowTipView.SHOW_FAIL) {
					requestArticle();
				}
			}
		});
		
		RecordData offline = findOfflineRecord();
		if (offline != null) {
			// 离线文章不联网
			gMedia = new GMedia(offline);
			showTipView.setVisibility(View.GONE);
			showArticle();
		} else {
			requestArticle();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NetworkManager.getInstance().cancelPendingRequests("http://203.0.113.10/gsapp/get_article.php");
	}
	
	/**
	 * 查找该文章的离线副本（saveType 1）
	 */
	private RecordData findOfflineRecord() {
		SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(this, SQLiteHelperOrm.class);
		try {
			Dao<RecordData, String> recordDao = databaseHelper.getRecordDao();
			QueryBuilder<RecordData, String> queryBuilder = recordDao.queryBuilder();
			queryBuilder.where().eq("recordID", new SelectArg(articleid)).and().eq("saveType", 1);
			return recordDao.queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private boolean hasPraised() {
		SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(this, SQLiteHelperOrm.class);
		try {
			Dao<Praise, String> praiseDao = databaseHelper.getPraiseDao();
			QueryBuilder<Praise, String> queryBuilder = praiseDao.queryBuilder();
			queryBuilder.where().eq("praiseId", new SelectArg(articleid)).and().eq("saveType", 0);
			return praiseDao.queryForFirst(queryBuilder.prepare()) != null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void requestArticle() {
		showTipView.updateShowTip(GSShowTipView.SHOW_LOADING);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("articleid", articleid);
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_article.php", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.has("error_desc")) {
					try {
						showTipView.updateShowTip(GSShowTipView.SHOW_FAIL, response.getString("error_desc"), "点击重试");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				}
				gMedia = new GMedia(response);
				if (StringUtils.isEmpty(gMedia.smallImageUrl)) {
					gMedia.smallImageUrl = smallImageUrl;
				}
				showTipView.setVisibility(View.GONE);
				showArticle();
				saveReadRecord();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showTipView.updateShowTip(error);
			}
		});
		NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/get_article.php");
	}
	
	private void showArticle() {
		titleTv.setText(gMedia.title);
		timeTv.setText(StringUtils.stampToDateString(gMedia.createTime));
		sourceTv.setText(StringUtils.isEmpty(gMedia.copyfrom) ? "" : "来源：" + gMedia.copyfrom);
		webView.loadDataWithBaseURL(null, gMedia.content, "text/html", "utf-8", null);
	}
	
	/**
	 * 保存阅读记录（saveType 0）。已有离线副本时不保存
	 */
	private void saveReadRecord() {
		if (findOfflineRecord() != null) {
			return;
		}
		SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(this, SQLiteHelperOrm.class);
		try {
			Dao<RecordData, String> recordDao = databaseHelper.getRecordDao();
			recordDao.createOrUpdate(new RecordData(gMedia, new Date(), 0));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 正文里所有<img>的src
	 */
	private ArrayList<HashMap<String, String>> getImageList() {
		ArrayList<HashMap<String, String>> imglist = new ArrayList<HashMap<String, String>>();
		if (gMedia != null && gMedia.content != null) {
			Matcher matcher = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(gMedia.content);
			while (matcher.find()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("url", matcher.group(1));
				imglist.add(map);
			}
		}
		return imglist;
	}
	
	private void startLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 写评论：输入框对话框，空内容只提示
	 */
	private void showCommentDialog() {
		final EditText contentEt = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle("写评论")
		.setView(contentEt)
		.setPositiveButton("发表", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String content = contentEt.getText().toString();
				if (StringUtils.isEmpty(content.trim())) {
					ToastUtils.show(NewsDetailActivity.this, "请输入评论内容");
					return;
				}
				addRemark(content);
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}
	
	private void addRemark(String content) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", AppManager.getContext().getUserName());
		params.put("articleid", articleid);
		params.put("content", content);
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/add_remark.php", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.has("error_desc")) {
					try {
						ToastUtils.show(NewsDetailActivity.this, response.getString("error_desc"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				}
				AppManager.getContext().recordPritetorScore("remark");
				ToastUtils.show(NewsDetailActivity.this, "评论成功");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showVolleyError(NewsDetailActivity.this, error);
			}
		});
		NetworkManager.getInstance().addToRequestQueue(request, "http://203.0.113.10/gsapp/add_remark.php");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.news_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_comments:
			intent = new Intent(this, ArticleCommentActivity.class);
			intent.putExtra("articleid", articleid);
			startActivity(intent);
			break;
		case R.id.menu_write_comment:
			if (AppManager.getContext().isLogin()) {
				showCommentDialog();
			} else {
				startLogin();
			}
			break;
		case R.id.menu_praise:
			// 每篇文章只能赞一次，以本地Praise表为准
			if (hasPraised()) {
				ToastUtils.show(this, "您已经赞过了");
				break;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("articleid", articleid);
			map.put("username", AppManager.getContext().getUserName());
			map.put("type", "1");
			AppManager.getContext().praiseArticle(map);
			ToastUtils.show(this, "已赞");
			break;
		case R.id.menu_fav:
			if (AppManager.getContext().isLogin()) {
				AppManager.getContext().favMedia(articleid, 1, 1);
				ToastUtils.show(this, "收藏成功");
			} else {
				startLogin();
			}
			break;
		case R.id.menu_offline:
			AppManager.getContext().offlineMedia(articleid);
			break;
		case R.id.menu_pictures:
			ArrayList<HashMap<String, String>> imglist = getImageList();
			if (imglist.size() == 0) {
				ToastUtils.show(this, "没有图片");
				break;
			}
			intent = new Intent(this, SImageBrowserActivity.class);
			intent.putExtra("imglist", imglist);
			intent.putExtra("position", 0);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
