/*
 * Names the three headset buttons. getLabel returns the localized string for each one, or an empty
 * string if none matches.
 */
package se.torreto.headsetcontrol.enums;

import android.content.Context;

import se.torreto.headsetcontrol.R;

public enum Button {
    NEXT,
    PREV,
    PLAY_PAUSE;

    public String getLabel(Context context) {
        String result = "";

        switch (this) {
            case NEXT:
                result = context.getString(R.string.next);
                break;
            case PREV:
                result = context.getString(R.string.previous);
                break;
            case PLAY_PAUSE:
                result = context.getString(R.string.play_pause);
                break;
        }

        return result;
    }
}
