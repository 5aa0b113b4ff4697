/*
 * Turns a list of Agency objects into list rows that show each agency's name, inflating the
 * row_agency layout. A ViewHolder kept as the row's tag lets a recycled row skip the findViewById
 * lookup, so that lookup runs once per inflated row.
 */
package it.brirorel.ticketdispenser.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.brirorel.ticketdispenser.R;
import it.brirorel.ticketdispenser.util.bean.Agency;

import java.util.List;

/**
 * Adapter per le righe della lista delle agenzie da associare al tablet.
 */
public class AgencyRowAdapter extends ArrayAdapter<Agency> {

	/**
	 * getView below inflates its own layout, so this id reaches only the inherited ArrayAdapter
	 * code.
	 */
	public AgencyRowAdapter(Context context, int textViewResourceId,
			List<Agency> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_agency, null);
			viewHolder = new ViewHolder();
			viewHolder.nameTitle = (TextView) convertView
					.findViewById(R.id.agencyNameText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nameTitle.setText(getItem(position).getName());
		return convertView;
	}

	private class ViewHolder {
		public TextView nameTitle;
	}
}
