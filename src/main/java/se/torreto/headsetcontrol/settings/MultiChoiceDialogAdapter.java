/*
 * Lists the labels of a multi-choice dialog, each row showing its label in the header typeface
 * with a circle checkbox whose state is read from a boolean array at the same index. Callers
 * change and read that array through setSelected and getSelected while the adapter builds rows
 * from it.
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

/**
 * Custom ListView adapter for the checkbox dialog in Headset Control Settings, shows a checkbox as the CompoundButton
 */
public class MultiChoiceDialogAdapter extends ArrayAdapter<CharSequence>
{
    private static final int RESOURCE = R.layout.listitem_checkbox;
    private LayoutInflater inflater;
    private boolean[] selected;
    
    public Typeface fontDefault = null;
    public Typeface fontHeader = null;

    public MultiChoiceDialogAdapter(Context context,  boolean[] enabled, CharSequence[] objects)
    {
        super(context, RESOURCE, objects);
        inflater = LayoutInflater.from(context);
        // The caller's array is kept by reference, so setSelected writes into it and getSelected()
        // returns that same array; it must be at least as long as objects, or getView throws for
        // later positions.
        selected = enabled;
        
        // Both typefaces load from asset paths named by string resources; getView uses only
        // fontHeader.
        fontDefault = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_default).toString());
        fontHeader = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_header).toString());
    }
    public void setSelected(int index, boolean select)
    {
    	selected[index] = select;
    }
    public boolean getSelected(int index)
    {
    	return selected[index];
    }
    public boolean[] getSelected()
    {
    	return selected;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored, so every call inflates a new row and the checkbox state always
        // comes from selected.
        View c = inflater.inflate(RESOURCE, null);
        
        TextView text = (TextView)c.findViewById(R.id.listtext);
        text.setText(getItem(position));
        text.setTypeface(fontHeader);
        
        CheckBox cb = (CheckBox)c.findViewById(R.id.checkbox);
        cb.setChecked(selected[position]);
        cb.setButtonDrawable(R.drawable.checkbox_circle);
        return c;
    }
}
