/*
 * Feeds a paged drag-and-drop grid with a single page that holds every column from the app's
 * column map. The shown columns come first, in their saved order, and the rest follow. The Column
 * objects are the same ones held in AppManager's columnMap, so tapping a cell flips its isShow
 * flag in place. Long presses go to the grid so it can drag, and swaps mark the order as changed.
 * updateColumnOrder closes an edit: after any tap or swap it saves and broadcasts the new shown
 * list, and otherwise it resets every isShow flag from the saved order.
 */
package com.pritetor.app.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.Column;
import com.pritetor.app.bean.Page;
import com.pritetor.app.common.ScreenUtils;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.widget.GSTextView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GSDragDropGridAdapter implements PagedDragDropGridAdapter {

    private Context context;
    private PagedDragDropGrid gridview;
    private LayoutInflater mInflater;
    /**
     * Set by swapItems. On its own it makes updateColumnOrder save the new order without writing
     * column rows to the database.
     */
    private boolean hasOrderChange = false;
    /**
     * Set by any tap on a cell. It makes updateColumnOrder also update each column row in the
     * database.
     */
    private boolean hasShowChange = false;
    /**
     * Number of grid rows needed to hold all columns at four per row; it is fixed at construction.
     */
    private int rowCount ;                         //行数


    /**
     * The constructor adds one page, and updateColumnOrder reads only the first page.
     */
    public List<Page> pages = new ArrayList<Page>();

    public GSDragDropGridAdapter(Context context, PagedDragDropGrid gridview){

        this.context = context;
        this.gridview = gridview;
        mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Page pageA = new Page();
        AppManager app = AppManager.getContext();
        ArrayList<Column> showColumnList = new ArrayList<Column>();

        // Shown columns go first, in the order of the saved id list, so the grid opens with the
        // current arrangement.
        for (int i = 0; i < app.showColumnOrderList.size(); i++) {
            String key = app.showColumnOrderList.get(i);
            Column c =  app.columnMap.get(key);
            showColumnList.add(c);
        }

        // Every column not in the saved list is then appended in the map's iteration order, so
        // hidden columns can be switched on.
        for (String k : app.columnMap.keySet()) {
            if (!app.showColumnOrderList.contains(k)) {
                Column c =  app.columnMap.get(k);
                showColumnList.add(c);
            }
        }

        pageA.setItems(showColumnList);
        pages.add(pageA);

        int columnCount = showColumnList.size();

        // Ceiling division by the four columns per row: 10 columns give 10 / 4 = 2, plus 1 for the
        // remainder, so 3 rows; 8 columns give exactly 2.
        if(columnCount % 4 != 0){
            rowCount = (columnCount / 4) + 1;
        }else{
            rowCount = columnCount / 4;
        }
    }

    public void updateColumnOrder(){

        // Saves only when a tap or a swap happened and a page exists; otherwise the reset branch
        // runs.
        if((hasShowChange == true || hasOrderChange == true) && (this.pages != null && this.pages.size() > 0))
        {
            Page page = this.pages.get(0);
            ArrayList<Column> cList = (ArrayList<Column>)page.getItems();

            StringBuilder saveStringBuilder = new StringBuilder();
            ArrayList<String> showOrderList = new ArrayList<String>();
            SQLiteHelperOrm databaseHelper = OpenHelperManager
                    .getHelper(AppManager.getContext(), SQLiteHelperOrm.class);
            // 写入数据库
            try {
                Dao<Column, String> dao = databaseHelper.getColumnDao();
                // Walks the grid order, so shown ids are collected as the user left them; shown
                // ids 5 then 2 become the string "5-2-", with a trailing dash.
                for (int i = 0 ; i < cList.size();i++) {
                    Column column = cList.get(i);
                    if(column.isShow == true)
                    {
                        String cid = column.cid;
                        saveStringBuilder.append(cid);
                        saveStringBuilder.append("-");
                        showOrderList.add(cid);
                    }
                    // Rows are written only after a visibility change, because the order itself is
                    // kept in preferences and not in the table.
                    if(hasShowChange == true){
                        dao.update(column);
                    }
                }

            } catch (SQLException e) {
                // A database failure is only logged, and the preference write and broadcast below
                // still run.
                e.printStackTrace();
            }
            //更新本地显示分类列表
            SharedPreferences columnPreferences = AppManager.getContext().columnSharedPreferences;
            SharedPreferences.Editor editor = columnPreferences.edit();
            // Stores the dash-joined ids under show_column_order and mirrors the same ids into the
            // in-memory list, so the next adapter built sees this order.
            editor.putString("show_column_order",saveStringBuilder.toString());
            editor.commit();
            AppManager.getContext().showColumnOrderList = showOrderList;
            // Tells receivers of the columnchanged action that the shown column set or its order
            // changed.
            Intent intent = new Intent("com.pritetor.app.columnchanged");
            AppManager.getContext().sendBroadcast(intent);
        }
        else
        {
            //重置列表
            AppManager app = AppManager.getContext();
            Iterator<String> iterator = app.columnMap.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                Column c = app.columnMap.get(key);
                if(app.showColumnOrderList.contains(key)) {
                    c.isShow = true;
                }
                else {
                    c.isShow = false;
                }
            }
        }
    }

    public int pageCount() {
        return pages.size();
    }

    /**
     * Returns an empty list for a page index past the end instead of throwing, so itemCountInPage
     * gives 0 for such a page.
     */
    private List<Column> itemsInPage(int page) {
        List<Column> items = pages.size() > page ?
                pages.get(page).getItems() :
                Collections.<Column>emptyList();
        return items;
    }



    /**
     * Builds a new 65 by 30 dp text cell for the column at the given page and index. The Column is
     * stored as the view tag so the click handler can find it.
     */
    public View view(int page, int index) {
        final Column item = getItem(page, index);

        GSTextView layout = new GSTextView(context);
        layout.setTextSize(12);
        layout.setLines(1);
        layout.setPadding(0, 0, 0, 0);
        layout.setText(item.cname);
        layout.setClickable(true);
        layout.setTag(item);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int)ScreenUtils.dpToPx(context,65.f), (int)ScreenUtils.dpToPx(context,30f));
        layout.setLayoutParams(layoutParams);
        // Long presses go to the grid's own handler so it can start a drag.
        layout.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public  boolean onLongClick(View view){
                return gridview.onLongClick(view);
            }
        });
        // A tap flips the column's isShow flag and recolours the cell at once; the choice is
        // persisted only by updateColumnOrder.
        layout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                hasShowChange = true;
                Column item = (Column)v.getTag();
                item.isShow = !item.isShow;

                Button layout = (Button)v;

                if(item.isShow == true){
                    layout.setTextColor(context.getResources().getColor(R.color.white));
                    layout.setBackgroundColor(context.getResources().getColor(R.color.gsred));
                } else {
                    layout.setTextColor(context.getResources().getColor(R.color.gsred));
                    layout.setBackgroundColor(context.getResources().getColor(R.color.colomn_unselected_color));
                }
            }
        });




        // Initial colours: white on red for a shown column, red on the unselected colour for a
        // hidden one.
        if (item.isShow == true) {
            layout.setTextColor(context.getResources().getColor(R.color.white));
            layout.setBackgroundColor(context.getResources().getColor(R.color.gsred));
        } else {
            layout.setTextColor(context.getResources().getColor(R.color.gsred));
            layout.setBackgroundColor(context.getResources().getColor(R.color.colomn_unselected_color));
        }

        return layout;
    }

    /**
     * Applies the same shown and hidden colours to an existing cell, finding its text child by the
     * textView id.
     */
    public void updateItemBackground(View view, Column item) {
        TextView textView = (TextView) view.findViewById(R.id.textView);
        if (item.isShow == true ) {
            textView.setTextColor(context.getResources().getColor(R.color.white));
            view.setBackgroundColor(context.getResources().getColor(R.color.gsred));
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.gsred));
            view.setBackgroundColor(context.getResources().getColor(R.color.colomn_unselected_color));
        }
    }

    /**
     * Sets the holo list selector background only on Jelly Bean or newer, where setBackground
     * exists.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setViewBackground(LinearLayout layout){
        int sdk=Build.VERSION.SDK_INT;
        if(sdk>=Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(context.getResources().getDrawable(R.drawable.list_selector_holo_light) );
        }
    }

    private Column getItem(int page, int index) {
        List<Column> items = itemsInPage(page);
        Column item = items.get(index);
        return item;
    }

    @Override
    public int rowCount() {
        return this.rowCount;
    }

    @Override
    public int columnCount() {
        // Fixed at four per row, the same divisor the constructor uses for rowCount.
        return 4;
    }

    public int itemCountInPage(int page) {
        return itemsInPage(page).size();
    }

    @Override
    public void printLayout() {
        int i = 0;
        for (Page page : pages) {
            Log.d("Page", Integer.toString(i++));
            for(Column item : page.getItems()) {
                Log.d("Item", item.cid);
            }
        }
    }

    private Page getPage(int pageIndex) {
        Page page = pages.get(pageIndex);
        return page;
    }

    /**
     * Swaps within the page and marks the order as changed so that updateColumnOrder saves it.
     */
    public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
        Page page = getPage(pageIndex);
        page.swapItems(itemIndexA, itemIndexB);
        hasOrderChange = true;
    }

    @Override
    public void moveItemToPreviousPage(int pageIndex, int itemIndex) {
        // Moves only if a previous page exists; from page 0 the call does nothing.
        int pageLandingIndex = pageIndex - 1;
        if (pageLandingIndex >= 0) {
            Page page = getPage(pageIndex);
            Page pageLanding = getPage(pageLandingIndex);
            Column item = page.removeItem(itemIndex);
            pageLanding.addItem(item);
        }
    }

    @Override
    public void moveItemToNextPage(int pageIndex, int itemIndex) {
        // Moves only if a next page exists; with just the one page the constructor adds, neither
        // page-move method changes anything.
        int pageLandingIndex = pageIndex + 1;
        if (pageLandingIndex < pageCount()) {
            Page page = getPage(pageIndex);
            Page pageLanding = getPage(pageLandingIndex);
            Column item = page.removeItem(itemIndex);
            pageLanding.addItem(item);
        }
    }

    /**
     * Removes the item from its page without touching column flags or the saved order.
     */
    public void deleteItem(int pageIndex, int itemIndex) {
        Page page = getPage(pageIndex);
        page.deleteItem(itemIndex);
    }

    @Override
    public int deleteDropZoneLocation() {
        return 2;
    }

    /**
     * Returns false, which tells the grid not to show its remove drop zone.
     */
    public boolean showRemoveDropZone() {
        return false;
    }

    public int getPageWidth(int page) {
        return 0;
    }

    /**
     * Unlike getItem, this reads the page directly, so a page index out of range throws instead of
     * yielding an empty list.
     */
    @Override
    public Object getItemAt(int page, int item) {
        Page p = getPage(page);
        List<Column> items = p.getItems();
        return items.get(item);
    }

    public boolean disableZoomAnimationsOnChangePage() {
        return true;
    }
}
