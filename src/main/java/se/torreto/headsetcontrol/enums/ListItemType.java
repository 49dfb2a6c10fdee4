/*
 * Lists list item kinds. findPosition returns the constant at that ordinal and throws for an index
 * outside the range.
 */
package se.torreto.headsetcontrol.enums;

public enum ListItemType {
    SEPARATOR, CHECKBOX, DIALOG, CATEGORY, RATE, BUY, DEBUG, TEXT, COPYRIGHT, UIMODE_OFF, UIMODE_EASY, VOLUMERESET, BUTTONACTION;

    public static ListItemType findPosition(int position) {
        return ListItemType.values()[position];
    }
}
