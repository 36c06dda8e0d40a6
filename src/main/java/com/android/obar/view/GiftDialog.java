/*
 * Shows a dialog with a grid of gifts and three category buttons, and loads the gift list for the
 * chosen category in the background. createDialog builds and shows the dialog, then wires each
 * button to switch the category and reload through loading. loading runs a GetGiftTask with the
 * category number as its argument and hands a non-empty result to the adapter that the grid
 * shares. Tapping a grid cell gives the adapter's item at that position, together with the dialog,
 * to the caller's OnGiftItemClick, which decides whether to dismiss.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.android.obar.R;
import com.android.obar.adapter.GiftAdapter;
import com.android.obar.bean.DataResult;
import com.android.obar.bean.GiftItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.task.GetGiftTask;
import com.android.obar.task.TerminationTask;

import java.util.ArrayList;
import java.util.List;

public class GiftDialog {
	private Context context;

	private ServerDao serverDao;

	private CustomDialog2 dialog;

	private GiftAdapter adapter;

	private List<GiftItem> items;
	private static final String TAG="GiftDialog";
	public GiftDialog(Context context) {
		this.context=context;
		serverDao = new ServerDaoImpl(context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE));
		adapter=new GiftAdapter(context);
		items=new ArrayList<GiftItem>();
	}

	private Button gift_type_btn1;
	private Button gift_type_btn2;
	private Button gift_type_btn3;

	/**
	 * Category last requested: 0, 1 or 2 from the buttons, or the value passed to createDialog.
	 */
	private int type;

	/**
	 * The dialog is shown before its views are wired, so the grid stays empty until the first load
	 * finishes; type picks the category loaded first.
	 */
	public void createDialog(final OnGiftItemClick itemClick, int type) {
		this.type=type;
		CustomDialog2.Builder builder=new CustomDialog2.Builder(context);
		View v=LayoutInflater.from(context).inflate(R.layout.gift, null);
		builder.setContentView(v);
		dialog=builder.create();
		dialog.show();
		gift_type_btn1 = (Button) v.findViewById(R.id.gift_type_btn1);
		gift_type_btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button stores its category, empties the current list and reloads; a failed
				// or empty reply keeps the previous gifts in the adapter.
				GiftDialog.this.type=0;
				items.clear();
				loading(GiftDialog.this.type);
			}
		});
		gift_type_btn2 = (Button) v.findViewById(R.id.gift_type_btn2);
		gift_type_btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GiftDialog.this.type=1;
				items.clear();
				loading(GiftDialog.this.type);
			}
		});
		gift_type_btn3 = (Button) v.findViewById(R.id.gift_type_btn3);
		gift_type_btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GiftDialog.this.type=2;
				items.clear();
				loading(GiftDialog.this.type);
			}
		});
		final GridView grid=(GridView) v.findViewById(R.id.gift_grid);
		grid.setAdapter(adapter);
		// A fully transparent color, so tapping a cell draws no selection highlight.
		grid.setSelector(new ColorDrawable(0));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read from the adapter rather than from items, so it matches what the
				// grid shows at that position.
				itemClick.onClick((GiftItem)adapter.getItem(position),dialog);
			}
		});
		items.clear();
		loading(type);
	}
	private void loading(int type){
		// The category reaches the task as a string, so type 2 becomes "2"; only onTermination
		// reacts to the reply, and onTermination1 does nothing.
		new GetGiftTask(context, new TerminationTask() {
			@Override
			public void onTermination1(boolean result) {
				
			}
			@Override
			public void onTermination(boolean result, DataResult dataResult) {
				if (result) {
					dataResult.getMessage();
					// The items field is replaced by the fetched list, when there is one. The adapter
					// is updated only when that list has entries, so a null or empty result leaves
					// the previous gifts on screen.
					if (dataResult.getDataResult()!=null) items=(List<GiftItem>) dataResult.getDataResult();
					if (items!=null) {
						if (items.size()>0) {
							adapter.setItems(items);
						}
					}
				}
			}
		}, false).execute(String.valueOf(type));
	}

	/**
	 * Callback for a tapped gift; it receives the dialog so it can dismiss it.
	 */
	public interface OnGiftItemClick {
		void onClick(GiftItem item, DialogInterface dialog);
	}
}
