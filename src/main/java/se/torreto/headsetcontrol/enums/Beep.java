/*
 * Names the beep patterns and maps each to one of two raw sounds: the plain set to beep_s and the
 * ALT_ set to altbeep_s. No current constant reaches the default branch that returns 0.
 */
package se.torreto.headsetcontrol.enums;

import se.torreto.headsetcontrol.R;

public enum Beep {
	SINGLE, DOUBLE, TRIPLE, QUADRUPLE, LONG, SINGLE_LONG, DOUBLE_LONG, 
	ALT_SINGLE, ALT_DOUBLE, ALT_TRIPLE, ALT_QUADRUPLE, ALT_LONG, ALT_SINGLE_LONG, ALT_DOUBLE_LONG;
	
	public int getAudio()
	{
		switch(this){
			case SINGLE:
			case DOUBLE:
			case TRIPLE:
			case QUADRUPLE:
			case LONG:
			case SINGLE_LONG:
			case DOUBLE_LONG:
				return R.raw.beep_s;
			case ALT_SINGLE:
			case ALT_DOUBLE:
			case ALT_TRIPLE:
			case ALT_QUADRUPLE:
			case ALT_LONG:
			case ALT_SINGLE_LONG:
			case ALT_DOUBLE_LONG:
				return R.raw.altbeep_s;
			default: return 0;
		}
	}
}
