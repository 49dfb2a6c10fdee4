/*
 * Lists the headset states; RemoteControlReceiver sets PLUGGED or UNPLUGGED on plug events.
 */
package se.torreto.headsetcontrol.enums;

public enum HeadsetState {
  UNCHECKED,
  UNKNOWN,
  PLUGGED,
  UNPLUGGED;
}
