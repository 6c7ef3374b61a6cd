/*
 * A RelativeLayout that inflates show_tip_view and switches between a loading panel and an end
 * panel holding a message and a button. Its state is three public fields (show type, message and
 * button text), which the updateShowTip overloads set before calling updateUI to apply them to the
 * child views. An empty message falls back to a default for each state, and the button is shown in
 * the fail and timeout states. A button click reports the current show type to the registered
 * listener.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritetor.app.R;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.NetworkError;
import com.pritetor.app.volley.NoConnectionError;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.ServerError;
import com.pritetor.app.volley.TimeoutError;
import com.pritetor.app.volley.VolleyError;

public class GSShowTipView extends RelativeLayout implements View.OnClickListener{
	private View loadingView;
	private View loadEndView;
	private TextView loadEndDes;
	private Button loadEndBt;
	
	private Context mContext;
	/**
	 * Optional; onClick does nothing while it is null.
	 */
	private OnShowTipViewListener mOnShowTipViewListener;
	
	/**
	 * Receives the show type current at click time, so one callback can tell a retry after failure
	 * from one after timeout.
	 */
	public interface OnShowTipViewListener{
		public void onShowTipViewListener(int type);
	}
	
	/** 显示 正在加载*/
	public static final int SHOW_LOADING = 0;
	
	/** 显示 加载成功*/
	public static final int SHOW_SUCCESS = 1;
	
	/** 显示 加载失败*/
	public static final int SHOW_FAIL = 2;
	
	/** 显示 加载超时*/
	public static final int SHOW_TIMEOUT = 3;
	
	/** 显示 无数据*/
	public static final int SHOW_NO_DATA = 4;
	
	/** 显示不同的状态*/
	public int mshowType = SHOW_LOADING;
	
	/**
	 * Null or empty makes updateUI use the current state's default text, as checked by
	 * StringUtils.isEmpty.
	 */
	public String mloadEndDesString = null;
	public String mloadEndBtString = "重试";

	/**
	 * The type is stored before initView so the first updateUI draws that state.
	 */
	public GSShowTipView(Context context,int showType) {
		super(context);
		this.mshowType = showType;
		initView();
	}
	
	/**
	 * Inflation from XML leaves the type at SHOW_LOADING.
	 */
	public GSShowTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView(){
		mContext = this.getContext();
		View.inflate(mContext, R.layout.show_tip_view, this);
		// The casts require the layout to define both panels as LinearLayouts, or a
		// ClassCastException is thrown.
		loadingView = (LinearLayout)findViewById(R.id.loadingView);
		loadEndView = (LinearLayout)findViewById(R.id.loadEndView);
		loadEndDes = (TextView)findViewById(R.id.loadEndDes);
		loadEndBt = (Button)findViewById(R.id.loadEndBt);
		loadEndBt.setOnClickListener(this);

		updateUI();
	}
	
	private void updateUI(){
		// A type outside the five constants matches no case and leaves every view as it was.
		switch(mshowType){
		case SHOW_LOADING:
			loadingView.setVisibility(View.VISIBLE);
			loadEndView.setVisibility(View.GONE);
			break;
		case SHOW_SUCCESS:
			loadingView.setVisibility(View.GONE);
			loadEndView.setVisibility(View.VISIBLE);
			if (StringUtils.isEmpty(mloadEndDesString))
				loadEndDes.setText("加载完成");
			else
				loadEndDes.setText(mloadEndDesString);
			loadEndBt.setVisibility(View.GONE);
			break;
		case SHOW_FAIL:
			loadingView.setVisibility(View.GONE);
			loadEndView.setVisibility(View.VISIBLE);
			if (StringUtils.isEmpty(mloadEndDesString))
				loadEndDes.setText("加载数据失败");
			else
				loadEndDes.setText(mloadEndDesString);
			loadEndBt.setText(mloadEndBtString);
			loadEndBt.setVisibility(View.VISIBLE);
			
			break;
		case SHOW_TIMEOUT:
			loadingView.setVisibility(View.GONE);
			loadEndView.setVisibility(View.VISIBLE);
			if (StringUtils.isEmpty(mloadEndDesString))
				loadEndDes.setText("加载数据超时");
			else
				loadEndDes.setText(mloadEndDesString);
			loadEndBt.setText(mloadEndBtString);
			loadEndBt.setVisibility(View.VISIBLE);
			
			break;
		case SHOW_NO_DATA:
			loadingView.setVisibility(View.GONE);
			loadEndView.setVisibility(View.VISIBLE);
			if (StringUtils.isEmpty(mloadEndDesString))
				loadEndDes.setText("暂无数据");
			else
				loadEndDes.setText(mloadEndDesString);
			loadEndBt.setVisibility(View.GONE);
			
			break;
		}
	}
	/**
	 * 
	 * @Description 更新正在加载 或者 加载成功(无描述文字信息 )
	 * @method updateShowTip
	 * @param @param showType
	 * @return void
	 */
	public void updateShowTip(int showType)
	{
		// A custom message from an earlier call is dropped, so the new state shows its own default
		// text; the button text is kept.
		this.mshowType = showType;
		this.mloadEndDesString = null;
		updateUI();
	}
	
	/**
	 * 
	 * @Description 更新 加载成功(有描述文字 有按钮) 或者 加载失败 
	 * @method updateShowTip
	 * @param @param showType
	 * @param @param loadEndDes
	 * @param @param loadEndBt
	 * @return void
	 */
	public void updateShowTip(int showType ,String loadEndDes,String loadEndBt)
	{
		// Both strings stay stored; a later one-argument call drops the message and reuses the
		// button text.
		this.mshowType = showType;
		this.mloadEndDesString = loadEndDes;
		this.mloadEndBtString = loadEndBt;
		updateUI();
	}
	
	/**
	 * 
	 * @Description 根据请求错误类型显示 加载失败
	 * @method updateShowTip
	 * @param @param error
	 * @return void
	 */
	public void updateShowTip(VolleyError error)
	{
		// NoConnectionError extends NetworkError, so it is tested before the NetworkError branch,
		// or its specific message would never be used.
		if(error instanceof NoConnectionError){
			this.mloadEndDesString = "网络连接失败，请检查网络是否连接";
		}else if(error instanceof TimeoutError){
			this.mloadEndDesString = "网络请求超时";
		}else if(error instanceof ServerError){
			this.mloadEndDesString = "网络请求失败";
		}else if(error instanceof AuthFailureError){
			this.mloadEndDesString = "网络请求失败";
		}else if(error instanceof ParseError){
			this.mloadEndDesString = "解析数据失败";
		}else if(error instanceof NetworkError){
			this.mloadEndDesString = "网络请求失败";
		}
		// Any error switches the view to the fail state; one matching no branch, null included,
		// keeps the previously stored message.
		this.mshowType = SHOW_FAIL;
		// This overrides any button text given to the three-argument overload.
		this.mloadEndBtString = "点击重试";
		updateUI();
	}
	
	public void setOnShowTipViewListener(OnShowTipViewListener listener){
		this.mOnShowTipViewListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		if (mOnShowTipViewListener != null){
			mOnShowTipViewListener.onShowTipViewListener(mshowType);
		}
			
	}
}
