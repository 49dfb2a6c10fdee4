/*
 * Dispatches system broadcasts to the shared MainService singleton. Headset plug changes update
 * the service's headset state. Media-button key events become click and release calls on the
 * service's ActionHandler. Boot starts the service, screen-off re-enables a held keyguard lock,
 * and any other action is treated as a phone-line change that refreshes the service's call flags.
 * Media events get an "ignr" extra before they are handled, so any copy re-sent from here is
 * skipped when it comes back.
 */
package se.torreto.headsetcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.enums.Button;
import se.torreto.headsetcontrol.enums.HeadsetState;
import se.torreto.headsetcontrol.enums.Pref;

public class RemoteControlReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context ctxt, Intent in) {
		final MainService service = MainService.getInstance();
		final ActionHandler handler = service.handler;
		final Context context = ctxt.getApplicationContext();
		boolean enabled = service.isRunning(context);
		
    	if(in.getAction().equals(Intent.ACTION_HEADSET_PLUG)) { //Headset (un)plugged
    		//Cancel and release unused counters
    		handler.cancel();
    		handler.release();
    		
            // A missing "microphone" extra defaults to 0, so the headset counts as having no mic.
            boolean hasMic = in.getIntExtra("microphone", 0) == 1;
            
            // Any non-zero "state" means plugged in, and a missing extra counts as unplugged.
            if(in.getIntExtra("state", 0) != 0) {
            	//Headset plugged in
            	service.setHeadsetState(context, HeadsetState.PLUGGED, hasMic, enabled);
            	
            	HtcRedialFix.runHtcRedialFix(context);
            } else {
            	//Headset unplugged
            	service.setHeadsetState(context, HeadsetState.UNPLUGGED, hasMic, enabled);
            }
        } else if(in.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) { //Media button
        	// The event is handled only when the service is running and allowed, and the event has
        	// not already passed through here.
        	if(enabled && service.isAllowed(context) && !in.getExtras().getBoolean("ignr")) { //Check if application should handle event
        		in.putExtra("ignr", true); //Prevent loop
        		
        		KeyEvent e = in.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        		Button btn = null;
        		
        		switch (e.getKeyCode())	{
	    			// All five key codes collapse into PLAY_PAUSE, so a fast-forward or pause key
	    			// is counted the same way as a hook press.
	    			case KeyEvent.KEYCODE_HEADSETHOOK  :
	    			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	    			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	    			case KeyEvent.KEYCODE_MEDIA_PLAY:
	    			case KeyEvent.KEYCODE_MEDIA_PAUSE:
	    				btn = Button.PLAY_PAUSE;
	    				
	    				long timestamp = e.getEventTime();
	    				
	    				// The down press starts a click at the event time and the up press hands
	    				// its own time to release, so the handler gets both times. Any other key
	    				// action is not passed on.
	    				switch(e.getAction()){
	    					case KeyEvent.ACTION_DOWN:
	    						service.addDebugMessage(context, Button.PLAY_PAUSE, timestamp, false);
	    						handler.click(context, btn, timestamp);
	    						break;
	    					case KeyEvent.ACTION_UP:
	    						service.addDebugMessage(context, Button.PLAY_PAUSE, timestamp, true);
	    						handler.release(timestamp);
	    						break;
	    				}
	    				
	    				//Stop event
	    				if(isOrderedBroadcast())
	    					abortBroadcast();
	    				
	    				// The label switch always reaches PLAY_PAUSE here, giving a toast such as
	    				// the play/pause label, the button word, then "up" for ACTION_UP or "down"
	    				// otherwise.
	    				if(PrefManager.getInstance(context).getPrefBoolean(Pref.DEBUG)) {
	    					if (btn != null) {
	    						String btnText = "";
	    				        switch(btn) {
	    				        	case NEXT:
	    				        		btnText = context.getString(R.string.next);
	    				        		break;
	    				        	case PREV:
	    				        		btnText = context.getString(R.string.previous);
	    				        		break;
	    				        	case PLAY_PAUSE:
	    				        		btnText =  context.getString(R.string.play_pause);
	    				        		break;
	    				        	default:
	    				        		break;
	    				        }
	    				        
	    				        service.showToast(context, btnText + " " + context.getString(R.string._button) + " " + ((e.getAction() == KeyEvent.ACTION_UP) ? "up" : "down"));
	    					}
	    				}
	    				
	    				break;
	    				
	    			// Other keys are left for other receivers unless the service reports that its
	    			// registration needs the fix below.
	    			default:
	    				//Re-dispatch the event if the receiver registration needs fixing
	    				if(service.isNeedingRegisterFix()) {
	    					//Unregister receivers
		            		service.unregisterReceiver();
		            		
		            		//Pass the event on to other receivers
		            		context.sendOrderedBroadcast(in.setComponent(null),null);
		            		// The copy sent above has its component cleared, so any matching
		            		// receiver can get it, and it carries ignr, so this receiver skips it.
		            		// The original ordered broadcast is stopped so the key is not
		            		// delivered twice.
		            		if(isOrderedBroadcast())
		            			abortBroadcast();
		            		
		            		//Register again
		            		final Timer timer = new Timer();
		            		// The receiver is registered again after 250 ms on the timer's thread.
		            		// Cancelling the timer inside the task lets that thread end after this
		            		// single run.
		            		timer.schedule(new TimerTask() {
		            			public void run() {
		            				service.registerReceiver(context);
		            				
		            				timer.cancel();
		            			}
		            		}, 250);
	    				}
	    				break;
        		}
        	}
    	} else if(in.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { //Phone finished booting
    		context.startService(new Intent(context, MainService.class));
    	} else if(in.getAction().equals(Intent.ACTION_SCREEN_OFF)) { //Screen off
    		//Check if screen lock needs to be set off
    		if(service.lock != null) {
    			// The reference is cleared after re-enabling, so a later screen-off does nothing
    			// until the service sets a new lock.
    			service.lock.reenableKeyguard();
    			service.lock = null;
    		}
    	} else { //Some event changed the phone line
    		// Broadcasts without EXTRA_STATE are ignored.
    		String xtra = in.getStringExtra(TelephonyManager.EXTRA_STATE);
    		
    		if (xtra != null) {
    			// For the three standard state strings exactly one flag ends up true; any other
    			// string leaves all three false.
    			service.isRinging = (xtra.equals(TelephonyManager.EXTRA_STATE_RINGING));
    			service.isCalling = (xtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK));
    			service.isIdle = (xtra.equals(TelephonyManager.EXTRA_STATE_IDLE));
    			
    			try {
    				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    				// Reflection reaches the non-public getITelephony on the runtime
    				// TelephonyManager class, and setAccessible is needed to call it. Both errors
    				// and exceptions are swallowed, leaving telephonyService at its earlier value.
    				Class<?> c = Class.forName(tm.getClass().getName());
    				Method m = c.getDeclaredMethod("getITelephony");
    				m.setAccessible(true);
    				service.telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
    				
    			} catch (Error ex) {
    			} catch (Exception e) {
	        	}
    		}
    	}
	}
}
