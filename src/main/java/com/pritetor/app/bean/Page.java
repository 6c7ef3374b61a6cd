/*
 * One page of the column editing grid: an ordered, mutable list of Column edited in place by
 * index. The index methods pass straight to ArrayList, so an index out of range throws. setItems
 * keeps the given list itself, so later changes by the caller show here.
 */
package com.pritetor.app.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 栏目编辑表格的一页
 */
public class Page {
	private ArrayList<Column> items = new ArrayList<Column>();

	public void setItems(ArrayList<Column> items) {
		this.items = items;
	}

	/** the ArrayList itself, not a copy */
	public List<Column> getItems() {
		return items;
	}

	public void swapItems(int itemA, int itemB) {
		Collections.swap(items, itemA, itemB);
	}

	public Column removeItem(int itemIndex) {
		return items.remove(itemIndex);
	}

	public void addItem(Column item) {
		items.add(item);
	}

	public void deleteItem(int itemIndex) {
		items.remove(itemIndex);
	}
}
