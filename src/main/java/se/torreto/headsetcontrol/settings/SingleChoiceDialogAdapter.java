/*
 * Adapter for single-choice dialog lists. Each row shows its item text in the header font beside a
 * circular checkbox, which is checked only at the position given to the constructor. Rows are
 * recycled through a ViewHolder kept in the view tag, so findViewById runs only when a row is
 * first inflated.
 */
package se.torreto.headsetcontrol.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import se.torreto.headsetcontrol.R;

@SuppressWarnings("deprecation")
public class SingleChoiceDialogAdapter extends ArrayAdapter<CharSequence>
{
	private static final int RESOURCE = R.layout.listitem_checkbox;
	private LayoutInflater inflater;
	/**
	 * Index of the checked row; a value outside 0 to count-1, such as -1, leaves every box
	 * unchecked.
	 */
	private int selected;
	public Typeface fontDefault;
	public Typeface fontHeader;
	
	public SingleChoiceDialogAdapter(Context context, int selected, CharSequence[] objects)
	{
		super(context, RESOURCE, objects);
		inflater = LayoutInflater.from(context);
		this.selected = selected;
		fontDefault = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_default).toString());
		fontHeader = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_header).toString());
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder listItemHolder;
        if (convertView == null) 
        {
        	convertView = inflater.inflate(RESOURCE, null);
        	listItemHolder = new ViewHolder();
        	listItemHolder.listText = (TextView) convertView.findViewById(R.id.listtext);
        	listItemHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        	convertView.setTag(listItemHolder);
        }
        else
        	listItemHolder = (ViewHolder) convertView.getTag();
    	listItemHolder.listText.setText(getItem(position));
        listItemHolder.listText.setTypeface(fontHeader);
        // Set on every call, because a recycled row may still show the previous position's checked
        // state.
        listItemHolder.checkBox.setChecked(position == selected);
        listItemHolder.checkBox.setButtonDrawable(R.drawable.checkbox_circle);
        return convertView;
	}
	
	static class ViewHolder
	{
		TextView listText;
		CheckBox checkBox;
	}
}
