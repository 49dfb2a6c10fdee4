/*
 * Lists the click patterns as constants, with no data or behaviour of their own.
 */
package se.torreto.headsetcontrol.enums;

public enum ClickType {
    SINGLE, LONG, DOUBLE, TRIPLE, QUADRUPLE, DOUBLELONG, TRIPLELONG;
}
