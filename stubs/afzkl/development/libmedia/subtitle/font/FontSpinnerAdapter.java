package afzkl.development.libmedia.subtitle.font;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): a spinner of fonts, each
 * row showing the font's name in the font itself.
 */
public class FontSpinnerAdapter extends ArrayAdapter<Font> {

	public FontSpinnerAdapter(Context context, List<Font> fonts) {
		super(context, android.R.layout.simple_spinner_item, fonts);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return show(position, (TextView) super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return show(position, (TextView) super.getDropDownView(position, convertView, parent));
	}

	private TextView show(int position, TextView row) {
		row.setText(getItem(position).getName());
		row.setTypeface(getItem(position).getTypeface());
		return row;
	}
}
