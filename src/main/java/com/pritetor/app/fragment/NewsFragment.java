/*
 * Hosts a tab strip over a ViewPager with one news list page per column, always led by a home
 * column with id "-1". Columns come from AppManager's ordered key list and column map, first when
 * the adapter is built and again in updateColumnOrder whenever either of two app broadcasts
 * arrives. Both receivers are registered in onCreateView and unregistered in onDestroyView, and
 * the button opens a column selection fragment over the list inside this fragment's child
 * container.
 */
package com.pritetor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.Column;
import com.pritetor.app.common.Logger;
import com.pritetor.app.widget.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * 新闻列表Fragment
 */
public class NewsFragment extends Fragment {

    private PagerSlidingTabStrip tabs;
    private ImageButton columnSelectBt;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    private ColumnChangedBroadcastReceiver columnchangedReceiver; //栏目改变的广播接收对象
    private ColumnLoadEndBroadcastReceiver loadendReceiver; //类目加载结束的广播接收对象 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.news_list, container, false);
        tabs = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
        columnSelectBt = (ImageButton)view.findViewById(R.id.column_select_bt);
        columnSelectBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Added with addToBackStack so the back key removes the selector and returns to
                // the tabs.
                ColumnSelectFragment columnSelectFragment = new ColumnSelectFragment();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.add(R.id.news_list_fragment, columnSelectFragment);
                transaction.commit();
      
			}
		});
        
        pager = (ViewPager)view.findViewById(R.id.pager);
        // Uses the child fragment manager so the page fragments belong to this fragment rather
        // than the activity.
        adapter = new MyPagerAdapter(getChildFragmentManager());

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the current screen, e.g. 8 px at a density of 2.
        final int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);
        
        //注册新闻栏目变化监听广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pritetor.app.columnchanged");
        columnchangedReceiver = new ColumnChangedBroadcastReceiver(this);
        // Registered on the AppManager context, so the receivers outlive the view and have to be
        // unregistered in onDestroyView.
        AppManager.getContext().registerReceiver(columnchangedReceiver, intentFilter);
        
        //注册栏目加载完成广播监听，更新新闻栏目
        IntentFilter loadEndFilter = new IntentFilter();
        loadEndFilter.addAction("com.pritetor.app.columnloadend");
        loadendReceiver = new ColumnLoadEndBroadcastReceiver(this);
        // The load-end receiver runs the same column rebuild as the change receiver.
        AppManager.getContext().registerReceiver(loadendReceiver, loadEndFilter);
        
    	return view;
    }

    /**
     * 更新页面上栏目排序，需要通知适配器栏目内容改变，适配器再通知局部viewTab和ViewPage更新内容
     */
    public void updateColumnOrder(){
        AppManager appManager = AppManager.getContext();
     
        // Replaces the adapter's list instead of editing it, rebuilding it from the home column
        // plus each listed column in order.
        adapter.columns = new ArrayList<Column>();

        Column homeColumn = new Column("-1", "首页");
        adapter.columns.add(homeColumn);
        for (int i = 0; i < appManager.showColumnOrderList.size(); i++) {
            String keyString = appManager.showColumnOrderList.get(i);
            Column column = appManager.columnMap.get(keyString);

            // Only columns flagged isShow become tabs here; hidden ones are skipped.
            if (column.isShow) {
                adapter.columns.add(column);
            }
        }
        
        // The tab strip and the pager are each notified so both redraw from the new column list.
        tabs.notifyDataSetChanged(); //通知tab视图改变
        adapter.notifyDataSetChanged(); //通知新闻翻页视图改变
    }
    
    /**
     * Fragment视图销毁时调用，需要注销栏目相关的广播接收
     */
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Both receivers were registered on the AppManager context in onCreateView, so they are
    	// removed here to stop callbacks after the view is gone.
    	AppManager.getContext().unregisterReceiver(columnchangedReceiver);
    	AppManager.getContext().unregisterReceiver(loadendReceiver);
    }
    
    /**
     * 栏目改变的广播接收，需要更新Adapter里的新闻列表
     *
     */
    public class ColumnChangedBroadcastReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Reference to the fragment whose columns are rebuilt on each received broadcast.
    	 */
    	private NewsFragment newsFragment;
    	
    	public ColumnChangedBroadcastReceiver(NewsFragment newsFragment) {
    		this.newsFragment = newsFragment;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i(intent.toString());
	         //获取到了广播，更新栏目列表，并重置adapter，重新加载列表
			newsFragment.updateColumnOrder();
		}
    }

    /**
     * 栏目加载完毕广播接收，更新栏目列表
     */
    public class ColumnLoadEndBroadcastReceiver extends BroadcastReceiver {
        private NewsFragment newsFragment;

        public ColumnLoadEndBroadcastReceiver(NewsFragment newsFragment) {
            this.newsFragment = newsFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            newsFragment.updateColumnOrder();
        }
    }
    
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
    	private ArrayList<Column> columns;
    	
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            
            AppManager appManager = AppManager.getContext();
            // Builds the initial pages: the home column first, then every column named in
            // showColumnOrderList, in that order.
            columns = new ArrayList<Column>();
    		Column homeColumn = new Column("-1", "首页");
    		columns.add(homeColumn);
            for (int i = 0; i < appManager.showColumnOrderList.size(); i++) {
            	String keyString = appManager.showColumnOrderList.get(i);
            	Column column = appManager.columnMap.get(keyString);
                
            	columns.add(column);
            }
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            Column column = columns.get(position);
            return column.cname;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager treat every page as gone after
            // notifyDataSetChanged, so all pages are recreated through getItem for the new column
            // order.
            return POSITION_NONE;
        }
        
        @Override
        public int getCount() {
            return columns.size();
        }

        @Override
        public Fragment getItem(int position) {
            Column column = columns.get(position);
            // Each page is a new news list fragment for that column's id; the home page gets "-1".
            return NewsListFragment.newInstance(column.cid);
        }
        
    }
}
