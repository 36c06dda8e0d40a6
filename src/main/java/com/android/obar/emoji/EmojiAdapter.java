/*
 * Adapter that shows one text cell per map in the supplied list, using the value of each map's
 * first entry as the cell's text in the expression_item layout.
 */
package com.android.obar.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.obar.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * [聊天界面表情显示：表情下拉菜单（表情显示的adapter）]
 * 
 */
public class EmojiAdapter extends BaseAdapter {

	private final Context _context;
	private final List<Map<String, String>> _eBeans;
	
	public EmojiAdapter(List<Map<String, String>> eBeans, Context context){
		_eBeans=eBeans;
		_context=context;
	}
	
	@Override
	public int getCount() {
		return _eBeans.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the value, not the key, of the first entry in the map's iteration order; an
		// empty map gives null.
		Map<String, String> map = _eBeans.get(position);
		String key = null;  
		Set<Map.Entry<String, String>> set =  map.entrySet();  
		Iterator<Map.Entry<String, String>> it = set.iterator();  
		if(it.hasNext()){  
			Map.Entry<String, String> entry = it.next();  
			key =entry.getValue();  
		}
		return key;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		TextView iconImg;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h = new ViewHolder();
		// A recycled view already carries its ViewHolder as its tag, so only a freshly inflated
		// view looks up the TextView.
		if (convertView == null) {
			// Inflated without a parent, so layout parameters on the layout's root are not
			// applied.
			convertView = LayoutInflater.from(_context).inflate(R.layout.expression_item, null);
			h.iconImg = (TextView)convertView.findViewById(R.id.img_icon);
			convertView.setTag(h);
		}else{
			h = (ViewHolder)convertView.getTag();
		}
		h.iconImg.setText(getItem(position));
		return convertView;
	}
}
