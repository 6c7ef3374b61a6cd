/*
 * Shows a column arrangement screen: onCreateView inflates the layout, finds a PagedDragDropGrid
 * and binds it to a GSDragDropGridAdapter built for that grid. The header button and the done
 * button do the same thing. Each asks the adapter to update the column order, then pops the parent
 * fragment's child back stack to close the screen. Both listeners read the adapter field only when
 * tapped, after onCreateView has assigned it.
 */
package com.pritetor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.pritetor.app.R;
import com.pritetor.app.adapter.GSDragDropGridAdapter;

public class ColumnSelectFragment extends Fragment {

	private RelativeLayout columnSection0Header;
	private PagedDragDropGrid columnSection0GridView;
	private TextView columnSection0Title;
	private ImageButton columnSection0Bt;
	/**
	 * Assigned near the end of onCreateView, before the view is returned, so it is set by the time
	 * either click handler reads it.
	 */
	private GSDragDropGridAdapter adapter;
	
	private boolean willUpdate=false;
	
	public ColumnSelectFragment() {
	}
	
	public static ColumnSelectFragment newInstance(String param1, String param2) {
		ColumnSelectFragment fragment = new ColumnSelectFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_column_select, container,
				false);

		columnSection0Header = (RelativeLayout) view
				.findViewById(R.id.column_section0_header);
		// Title and button are looked up inside the header view rather than the whole layout, so
		// their ids need only be unique within that header.
		columnSection0Title=(TextView) columnSection0Header.findViewById(R.id.column_title);
		columnSection0Bt=(ImageButton)  columnSection0Header.findViewById(R.id.column_bt);
		
		columnSection0Bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adapter.updateColumnOrder();
				// Requires a parent fragment: when this fragment is shown directly by an activity,
				// getParentFragment returns null and this call throws.
				FragmentManager fm=getParentFragment().getChildFragmentManager();
				fm.popBackStack(); 
				
			}
		});
		
		view.findViewById(R.id.set_column_done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same steps as the header button: the order is saved before the pop, so either
				// way out of the screen keeps the arrangement.
				adapter.updateColumnOrder();
             	FragmentManager fm=getParentFragment().getChildFragmentManager();
				fm.popBackStack();

			}
		});
		columnSection0GridView = (PagedDragDropGrid) view.findViewById(R.id.column_gridview0);
		
		adapter=new GSDragDropGridAdapter(getActivity(),columnSection0GridView);
		columnSection0GridView.setAdapter(adapter);

		return view;
	}
	
	
}
