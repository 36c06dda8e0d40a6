/*
 * Shows a grid of emoji and inserts the tapped one into a text box. The box is the one set with
 * setEditTextHolder, or else the one found by id in the host activity when the tap happens. The
 * tapped emoji replaces the current selection, or is inserted at the cursor when nothing is
 * selected.
 */
package com.android.obar.emoji;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.android.obar.R;
import com.android.obar.tool.EmojiTool;

/**
 * [聊天界面表情选择] A grid of the emoji in EmojiTool.EmojiList. A tapped emoji is put into the
 * chat's text box at the cursor: the box given with setEditTextHolder, or else the chat screen's
 * activitychat_buttom_editor.
 */
public class EmojiFragment extends Fragment {
	private EditText _editText;

	public void setEditTextHolder(EditText editText) {
		_editText = editText;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emoji, container, false);
		GridView grid = (GridView) view.findViewById(R.id.emoji_grid);
		final EmojiAdapter adapter = new EmojiAdapter(EmojiTool.EmojiList, getActivity());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				EditText editText = _editText;
				if (editText == null) {
					// The lookup happens on every tap when no holder is set, so the fragment
					// depends on its activity having that view.
					editText = (EditText) getActivity().findViewById(R.id.activitychat_buttom_editor);
				}
				// A negative selection index is clamped to 0, so an unfocused box gets the emoji
				// at the start.
				int start = Math.max(editText.getSelectionStart(), 0);
				int end = Math.max(editText.getSelectionEnd(), 0);
				// min and max order the range, so a backward selection works too. With the cursor
				// at 3 and nothing selected, replace(3, 3, emoji) simply inserts the emoji.
				editText.getText().replace(Math.min(start, end), Math.max(start, end), adapter.getItem(position));
			}
		});
		return view;
	}
}
