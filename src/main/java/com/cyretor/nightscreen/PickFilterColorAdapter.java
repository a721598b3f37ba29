/*
 * Supplies the two rows of a filter color list: row 0 shows the black label and its description,
 * and any other position shows the red pair. getCount is fixed at 2 rather than read from the
 * adapter's list, and getView fills each row from string resources.
 */
package com.cyretor.nightscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class PickFilterColorAdapter extends ArrayAdapter<String> {

	public PickFilterColorAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.row_filter_color, null);
		if (position == 0) {
			((TextView) view.findViewById(R.id.label)).setText(R.string.black);
			((TextView) view.findViewById(R.id.text))
					.setText(R.string.black_text);
		} else {
			((TextView) view.findViewById(R.id.label)).setText(R.string.red);
			((TextView) view.findViewById(R.id.text)).setText(R.string.red_text);
		}

		return view;
	}

}
