/*
 * Shows a titled CustomDialog holding a grid of faces from FaceAdapter. It hands the tapped item's
 * string and the open dialog to the caller's OnFaceItemClick, which decides whether to close it.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.obar.R;
import com.android.obar.adapter.FaceAdapter;

public class FaceDialog {
	private Context context;
	private FaceAdapter adapter;
	private CustomDialog dialog;
	public FaceDialog(Context context){
		this.context=context;
		adapter=new FaceAdapter(context);
	}
	public void createDialog(final OnFaceItemClick itemClick){
		CustomDialog.Builder builder=new CustomDialog.Builder(context);
		View convertView=LayoutInflater.from(context).inflate(R.layout.face, null);
		GridView grid=(GridView)convertView.findViewById(R.id.face_grid);
		grid.setAdapter(adapter);
		// A ColorDrawable of 0 is fully transparent, which hides the grid's default selection
		// highlight.
		grid.setSelector(new ColorDrawable(0));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// dialog is read at tap time, so it already refers to the dialog created below
				// when any item can be tapped.
				itemClick.onClick(adapter.getItem(position),dialog);
			}			
		});
		builder.setTitle("请选择");
		builder.setContentView(convertView);
		dialog=builder.create();
		dialog.show();
	}
	public interface OnFaceItemClick{
		void onClick(String data,DialogInterface dialog);
	}	
}
