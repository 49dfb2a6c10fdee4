/*
 * Builds the rows of a settings list from five parallel lists that share one position index: item
 * text, row type, id and a string array of extras, plus a separate list of disabled ids. Callers
 * fill the list with addItem and can drop rows with removeItem or empty. getView inflates a new
 * layout for the row's type on every call and reads its extras for checkbox state, icons, colours,
 * side text or HTML links. Most rows then share one final step that sets the main and side text,
 * fonts and paint flags. The easy-mode row is filled entirely inside its own branch and returns
 * early. The volume row writes its slider value straight to the stored preferences.
 */
package se.torreto.headsetcontrol.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import se.torreto.headsetcontrol.MainService;
import se.torreto.headsetcontrol.PrefManager;
import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;

public class SettingsAdapter extends BaseAdapter {

    /**
     * These four lists are parallel: the entry at index i of each describes the same row, so every
     * add or remove must touch all four.
     */
    private ArrayList<String> listItems = new ArrayList<>();
    private ArrayList<ListItemType> listTypes = new ArrayList<>();
    private ArrayList<Long> listIds = new ArrayList<>();
    private ArrayList<String[]> listExtras = new ArrayList<>();
    /**
     * Holds ids, not positions, so a row stays disabled even if other rows are removed and its
     * position shifts.
     */
    private ArrayList<Long> listDisabled = new ArrayList<>();

    LayoutInflater inflater;
    private Typeface fontDefault, fontHeader;
    /**
     * The volume slider moves in steps of this many percent, so slider progress times this value
     * is the stored percentage.
     */
    private final int STEP_VOL_MIN = 5;

    public SettingsAdapter(LayoutInflater inf, Context context) {
        inflater = inf;
        fontDefault = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_default).toString());
        fontHeader = Typeface.createFromAsset(context.getAssets(), context.getText(R.string.font_header).toString());
    }

    /**
     * Appends one row at the end of all four lists; ids are not checked for uniqueness.
     */
    public void addItem(String text, ListItemType type, long id, String[] extra) {
        listItems.add(text);
        listTypes.add(type);
        listIds.add(id);
        listExtras.add(extra);
    }

    /**
     * Removes only the first row with this id, from all four lists, and does nothing if the id is
     * absent; the disabled list is not changed.
     */
    public void removeItem(long id) {
        int pos = listIds.indexOf(id);
        if (pos != -1) {
            listItems.remove(pos);
            listTypes.remove(pos);
            listIds.remove(pos);
            listExtras.remove(pos);
        }
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return listIds.get(position);
    }

    /**
     * Returns the enum ordinal, which stays below getViewTypeCount because that count is the
     * number of enum constants.
     */
    @Override
    public int getItemViewType(int position) {
        return listTypes.get(position).ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ListItemType.values().length;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which is how disabled ids take
     * effect.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Adding the same id twice stores it twice, and enableItem removes one copy per call.
     */
    public void disableItem(long id) {
        listDisabled.add(id);
    }

    public void enableItem(long id) {
        // The long argument is boxed to Long, so this calls remove(Object) and deletes the first
        // matching id, not the element at that index.
        listDisabled.remove(id);
    }

    @Override
    public boolean isEnabled(int position) {
        return !listDisabled.contains(listIds.get(position));
    }

    public String[] getExtra(int position) {
        return listExtras.get(position);
    }

    public void setExtra(int position, String[] extra) {
        listExtras.set(position, extra);
    }

    /**
     * Swaps in fresh lists instead of clearing them; the disabled ids are not reset here.
     */
    public void empty() {
        listItems = new ArrayList<>();
        listTypes = new ArrayList<>();
        listIds = new ArrayList<>();
        listExtras = new ArrayList<>();
    }

    /**
     * Draws links in white with the header font and no underline while keeping the URL and the
     * click behaviour of the base span.
     */
    private class StyledURLSpan extends URLSpan {
        public StyledURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.WHITE);
            ds.setTypeface(fontHeader);
        }
    }

    /**
     * The recycled view v is ignored, so each call inflates a new layout. extra defaults to an
     * empty string so side text is blanked when a row supplies none.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View vi = null;
        String extra = "";
        TextView listText = null;
        TextView listExtra = null;

        boolean capitalise = false;
        boolean html = false;

        // The row type is recovered from the ordinal returned by getItemViewType.
        ListItemType type = ListItemType.findPosition(getItemViewType(position));
        Context context = inflater.getContext();

        switch (type) {
            case SEPARATOR:
                vi = inflater.inflate(R.layout.listitem_separator, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontHeader);
                capitalise = true;
                break;
            case CHECKBOX: {
                vi = inflater.inflate(R.layout.listitem_checkbox, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontHeader);
                capitalise = true;
                CheckBox chk = (CheckBox) vi.findViewById(R.id.checkbox);
                // The box is ticked only when the first extra is exactly "true"; any other value
                // leaves it unticked.
                chk.setChecked(listExtras.get(position)[0].equals("true"));
                String[] extras = listExtras.get(position);
                listExtra = (TextView) vi.findViewById(R.id.listextra);

                // A non-empty second extra is parsed as a drawable resource id and replaces the
                // checkbox graphic.
                if (extras != null && extras.length > 1 && !extras[1].equals("")) {
                    int resourceid = Integer.parseInt(extras[1]);
                    chk.setButtonDrawable(resourceid);
                }
                if (!isEnabled(position)) {
                    chk.setEnabled(false);
                }
                break;
            }
            case DIALOG: {
                vi = inflater.inflate(R.layout.listitem_dialog, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontHeader);
                capitalise = true;
                String[] extras = listExtras.get(position);
                listExtra = (TextView) vi.findViewById(R.id.listextra);

                // The first extra, when present and non-empty, becomes the side text under the
                // dialog title.
                if (extras != null && extras.length > 0 && !extras[0].equals("")) {
                    extra = extras[0];
                }
                break;
            }
            case CATEGORY: {
                vi = inflater.inflate(R.layout.listitem_category, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontHeader);
                capitalise = true;
                String[] extras = listExtras.get(position);
                listExtra = (TextView) vi.findViewById(R.id.listextra);

                // A non-empty first extra is a drawable resource id for the icon. Without one, the
                // icon is removed from layout and the title is left-aligned to fill the space.
                if (extras != null && extras.length > 0 && !extras[0].equals("")) {
                    ImageView iv = (ImageView) vi.findViewById(R.id.icon);
                    iv.setImageResource(Integer.parseInt(extras[0]));
                } else {
                    ImageView iv = (ImageView) vi.findViewById(R.id.icon);
                    iv.setVisibility(View.GONE);
                    listText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                break;
            }
            case DEBUG: {
                vi = inflater.inflate(R.layout.listitem_debug, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontDefault);
                listExtra = (TextView) vi.findViewById(R.id.listextra);

                String[] extras = listExtras.get(position);
                // The first extra is shown as side text even when it is empty.
                if (extras != null && extras.length > 0) {
                    extra = extras[0];

                    // the second extra selects the text colour
                    if (extras.length > 1) {
                        // "u" and "d" use the same colour. Any code other than the four listed
                        // keeps the layout's default colour.
                        if (extras[1].equals("u")) {
                            listText.setTextColor(Color.parseColor("#878787"));
                        } else if (extras[1].equals("d")) {
                            listText.setTextColor(Color.parseColor("#878787"));
                        } else if (extras[1].equals("a")) {
                            listText.setTextColor(Color.parseColor("#ffffff"));
                        } else if (extras[1].equals("s")) {
                            listText.setTextColor(Color.rgb(200, 5, 5));
                        }
                    }
                }
                break;
            }
            case TEXT:
                vi = inflater.inflate(R.layout.listitem_text, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontDefault);
                String[] extras = listExtras.get(position);
                // Any extras array with at least one element turns on HTML parsing. The contents
                // of the array are not read.
                if (extras != null && extras.length > 0) {
                    html = true;
                }
                break;
            case COPYRIGHT:
                vi = inflater.inflate(R.layout.listitem_copyright, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontDefault);
                listText = null;
                break;
            case UIMODE_EASY:
                vi = inflater.inflate(R.layout.listitem_easy, null);
                // When long presses are not handled, rows 4 and 5 show the not-supported text
                // instead of the volume actions.
                boolean longpress = MainService.getInstance().isHandlingLongPress();

                int[][] rows = new int[][]{
                        //heading layout id, value layout id, heading text id, value text id
                        new int[]{R.id.row1_head, R.id.row1_val, R.string.click, R.string.option_play_pause},
                        new int[]{R.id.row2_head, R.id.row2_val, R.string.doubleclick, R.string.option_next_track},
                        new int[]{R.id.row3_head, R.id.row3_val, R.string.tripleclick, R.string.option_prev_track},
                        new int[]{R.id.row4_head, R.id.row4_val, R.string.longpress, (longpress ? R.string.option_vol_up : R.string.not_supported)},
                        new int[]{R.id.row5_head, R.id.row5_val, R.string.doublelongpress, (longpress ? R.string.option_vol_down : R.string.not_supported)},
                        new int[]{R.id.row6_head, R.id.row6_val, R.string.click, R.string.answer_end_call},
                        new int[]{R.id.row7_head, R.id.row7_val, R.string.doubleclick, R.string.decline_mute_call},
                };
                for (int[] ints : rows) {
                    TextView row_header = (TextView) vi.findViewById(ints[0]);
                    row_header.setTypeface(fontHeader);
                    // These are the same paint flags used for the shared text below.
                    row_header.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                    row_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    row_header.setTextColor(Color.WHITE);
                    row_header.setPadding(0, 0, 7, 0);
                    // The heading is upper-cased before the replacement, so only the upper-case
                    // substring "AND" is turned into "&". For example, "play and pause" becomes
                    // "PLAY & PAUSE".
                    row_header.setText(context.getString(ints[2]).toUpperCase().replace("AND", "&"));

                    TextView row_value = (TextView) vi.findViewById(ints[1]);
                    row_value.setTypeface(fontDefault);
                    row_value.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                    row_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    row_value.setTextColor(Color.WHITE);
                    row_value.setPadding(7, 0, 0, 0);
                    row_value.setText(context.getString(ints[3]).toUpperCase());
                }
                return vi; //skips the shared text handling below

            case VOLUMERESET:
                vi = inflater.inflate(R.layout.listitem_volumereset, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontHeader);
                capitalise = true;

                listExtra = (TextView) vi.findViewById(R.id.listextra);

                // The stored minimum volume is a percentage. The side text always shows its exact
                // value, even when the slider cannot show it.
                int volMin = PrefManager.getInstance(inflater.getContext()).getPrefInt(Pref.VOL_MIN);
                extra = inflater.getContext().getString(R.string.rise_start_extra) + ": ";
                extra = extra + volMin + "%";

                final TextView currentMinvol = listExtra;

                final SeekBar volMinSeekBar = (SeekBar) vi.findViewById(R.id.seekbardialog_slider);
                // Twenty steps of STEP_VOL_MIN give a slider range of 0 to 100 percent.
                volMinSeekBar.setMax(20);
                // Integer division places the slider on the step at or below the stored value. For
                // example, 23 gives progress 4, which is 20%. The progress is set before the
                // listener is attached, so this does not write the preference back.
                volMinSeekBar.setProgress(volMin / STEP_VOL_MIN);
                volMinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        int percBase = progress * STEP_VOL_MIN; //each step is STEP_VOL_MIN percent
                        PrefManager.getInstance(inflater.getContext()).setPrefInt(Pref.VOL_MIN, percBase);
                        String newMinvol = inflater.getContext().getString(R.string.rise_start_extra) + ": ";
                        newMinvol = newMinvol + percBase + "%";
                        currentMinvol.setText(newMinvol);
                    }
                });

                break;
            case BUTTONACTION: { //headset and phone action of a button press
                vi = inflater.inflate(R.layout.listitem_buttonaction, null);
                listText = (TextView) vi.findViewById(R.id.listtext);
                listText.setTypeface(fontHeader);
                capitalise = true;

                String[] stringExtras = listExtras.get(position);
                listExtra = (TextView) vi.findViewById(R.id.listextra);

                if (stringExtras != null && stringExtras.length > 0 && !stringExtras[0].equals("")) {
                    extra = stringExtras[0];

                    // The highlighted headset image is used unless the headset action reads
                    // "none", compared without regard to case.
                    if (!stringExtras[0].toLowerCase().equals("none")) {
                        ImageView iv = (ImageView) vi.findViewById(R.id.headsetimage);
                        iv.setImageResource(R.drawable.headset_h);
                    }
                    // The second extra is the phone action. Its text is always shown, and a
                    // non-empty value also switches to the highlighted phone image.
                    if (stringExtras.length > 1) {
                        ((TextView) vi.findViewById(R.id.listphone)).setText(stringExtras[1]); //phone action text

                        if (!stringExtras[1].toLowerCase().equals("")) {
                            ImageView iv = (ImageView) vi.findViewById(R.id.phoneimage);
                            iv.setImageResource(R.drawable.phone_h);
                        }
                    }
                }
                break;
            }
        }

        // Every row type except easy mode passes through here. Rows with no main text view skip
        // the text styling.
        if (listText != null) {
            if (capitalise)
                listText.setText(listItems.get(position).toUpperCase());
            else
                listText.setText(listItems.get(position));
            listText.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

            if (html) {
                // The row text is replaced by the parsed HTML, so tags in the item text become
                // formatting and links.
                listText.setText(Html.fromHtml((String) listText.getText()));
                // The movement method is set before the cast below. With a movement method,
                // TextView keeps its text as a Spannable, which lets links be tapped.
                listText.setMovementMethod(LinkMovementMethod.getInstance());
                Spannable s = (Spannable) listText.getText();
                URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
                // Each link keeps its range and URL but is re-created as a StyledURLSpan so it
                // uses the custom link style.
                for (URLSpan span : spans) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    s.removeSpan(span);
                    span = new StyledURLSpan(span.getURL());
                    s.setSpan(span, start, end, 0);
                }
                // Setting the edited Spannable again makes the view pick up the swapped spans.
                listText.setText(s);
            }
        }

        if (listExtra != null) {
            // Runs for every row with a side text view, so rows without extras show an empty
            // string here.
            listExtra.setText(extra);
            listExtra.setTypeface(fontDefault);
            listExtra.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        }
        return vi;
    }
}
