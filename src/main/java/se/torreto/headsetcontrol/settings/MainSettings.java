package se.torreto.headsetcontrol.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;

import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;

public class MainSettings extends SettingsBase
{
	//Gesture settings
	private boolean isRotating = false;
	private float imageRotation = 0f;
	private float touchRotation = 0f;
	private ImageView rotator = null;
	/**
	 * Wheel angles in degrees for each UI mode, indexed 0 Off, 1 Easy, 2 Advanced, matching
	 * setUi's cases and the text buttons below the wheel.
	 */
	private float[] rotationPoints = new float[] {98f, 0f, -82f};
	private Object rotateLock = new Object();
	private Thread rotateThread = null; // the latest snap animation
	private int currentUiMode = -1;
	private View header = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		header = getLayoutInflater().inflate(R.layout.header, null);
		listView.addHeaderView(header, null, false);

		addFooter();
		setListAdapter(adapter);
		fixTitle();
		
		rotator = (ImageView)header.findViewById(R.id.rotator);
		rotator.setScaleType(ImageView.ScaleType.MATRIX);
                                
		//Rotation listener for the picture itself
		rotator.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent e)
			{
				//Don't need to listen to MotionEvent.ACTION_MOVE here because we get all the event in the touch event of the ListView
				switch(e.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						isRotating = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						isRotating = false;
						break;
				}
				// Returning false leaves the gesture to the ListView listener, which does the
				// dragging while isRotating is set.
				return false;
			}
			    
		});
		
		//Event listener for outside touch events
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent e)
			{
				switch(e.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						if(isRotating)
						{
							// Records the starting angle so the first move applies only a change,
							// not a jump.
							touchRotation = getRotation(e, rotator, header);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if(isRotating)
						{
							float newTouchRotation = getRotation(e, rotator, header);

							imageRotation += newTouchRotation - touchRotation;
							touchRotation = newTouchRotation;

							rotateImage(rotator, imageRotation);
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(isRotating)
						{
							int bestOption = 0;
							// Any folded difference is at most 180, so the first point always
							// replaces this start value.
							float rotateDiff = 360f;

							for(int i = 0; i < rotationPoints.length; i++)
							{
								float diff;

								if(rotationPoints[i] > imageRotation)
								{
									diff = rotationPoints[i] - imageRotation;
								}
								else
								{
									diff = imageRotation - rotationPoints[i];
								}

								if(diff < 0)
									diff *= -1;

								// imageRotation is never wrapped, so fold the gap to 0..180.
								// Example: -250 against 98 gives 348, then -12, then 12, so it
								// snaps to Off.
								diff %= 360;
								if(diff > 180)
									diff = diff - 360;
								if(diff < 0)
									diff *= -1;

								if(diff < rotateDiff)
								{
									rotateDiff = diff;
									bestOption = i;
								}
							}

							// Released before the snap starts, or the snap thread sees the wheel still held and stops.
							isRotating = false;
							rotateToOption(bestOption);
						}
						break;
				}
				// Consuming events only while dragging keeps the list from scrolling under the
				// wheel; once released, touches pass through again.
				return isRotating;
			}
		});
		
		//The listeners for the text under the wheel
		header.findViewById(R.id.wheelbuttonOff).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rotateToOption(0);
			}
		});
		header.findViewById(R.id.wheelbuttonEasy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rotateToOption(1);
			}
		});
		header.findViewById(R.id.wheelbuttonAdvanced).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rotateToOption(2);
			}
		});
		setUi(prefManager.getPrefInt(Pref.UI_MODE));
		
		//Make sure there are no conflicts every time we show the menu.
		if(prefManager.getPrefBoolean(Pref.CHECK_CONFLICTS))
			checkForConflicts(false);
	}
	
	private void rotateToOption(final int option)
	{
		final float targetRotation = rotationPoints[option];
		final Thread previous = rotateThread;
		rotateThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Quick repeated clicks run one after another, each from where the one before stopped.
				try
				{
					if(previous != null)
						previous.join();
				}
				catch(InterruptedException e){}
				//ImageView does this anyways, but fix the degrees so we have a baseline of -180 <-> 180 degrees to do computations on.
				float rotationLeft = (targetRotation - imageRotation) % 360;
				if(rotationLeft > 180)
					rotationLeft -= 360;
				else if(rotationLeft < -180)
					rotationLeft += 360;
				
				// Degrees per step; with the 5 ms sleep, 60 degrees takes 12 steps.
				float rotateAt = 5f;
				while(true)
				{
					// The lock keeps each step whole.
					synchronized(rotateLock)
					{
				        // Grabbing the wheel stops the animation where it is.
				        if(isRotating)
				        	break;
				        
				        float rotateAmount = 0f;
			        	if(rotationLeft > 0f)
			        	{
			        		if(rotationLeft > rotateAt)
			        		{
			        			//We should keep spinning
			        			rotationLeft -= rotateAt;
			        			
			        			rotateAmount = rotateAt;
			        		}
			        		else
			        		{
			        			//This will be the last spin
			        			rotateAmount = rotationLeft;
			        			rotationLeft = 0f;
			        		}
			        	}
			        	else if(rotationLeft < -rotateAt)
						{
			        		//We should keep spinning
			        		rotationLeft += rotateAt;
			        		
			        		rotateAmount = -rotateAt;
						}
			        	else
			        	{
			        		//This will/should be the last spin
			        		rotateAmount = rotationLeft;
			        		rotationLeft = 0f;
			        	}
			        	
			        	imageRotation += rotateAmount;
			        	runOnUiThread(new Runnable()
						{
							public void run()
							{
					        	rotateImage(rotator, imageRotation);
							}
						});
				        
				        //If we've rotated correctly
			            if(rotationLeft == 0f)
			            {
				            try
				            {
				            	Thread.sleep(15);
				            }
				            catch(InterruptedException e){}
				            
			            	//Set the ui after a bit so the final wheel position is seen before switching the UI
			            	runOnUiThread(new Runnable()
							{
								public void run()
								{
					            	setUi(option);
								}
							});
			            	break;
			            }
					}
					
		            //Sleep so we can actually see the rotation of the wheel for a while
		            try
		            {
		            	Thread.sleep(5);
		            }
		            catch(InterruptedException e){}
				}
			}
		});
		rotateThread.start();
	}
	
	private void setUi(final int uiMode)
	{
		// -1 marks the first call, from onCreate. There is nothing to clear yet, and the angle is
		// set once the view is laid out.
		if(currentUiMode == -1)
		{
			//Make sure that the imageview already is drawn when we set the rotation, thus the listener.
			rotator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				
				public void onGlobalLayout()
				{
					imageRotation = rotationPoints[uiMode];
					rotateImage(rotator, imageRotation);
					
					// Removed after one layout so later layouts don't reset the angle the user
					// set.
					rotator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
		else
		{	
			// Selecting the current mode again neither rebuilds the list nor saves the preference.
			if(uiMode == currentUiMode)
				return;
			
			adapter.empty();
		}
		currentUiMode = uiMode;
		prefManager.setPrefInt(Pref.UI_MODE, uiMode);
		// uiMode must be 0..2 because it indexes this array and rotationPoints.
		adapter.addItem(getResources().getStringArray(R.array.ui_mode_title)[uiMode], ListItemType.SEPARATOR, -1l, null);

		switch(uiMode)
		{
			case 0: //Off
				adapter.addItem(getString(R.string.off_text), ListItemType.TEXT, -1l, new String[] {"html"});
				
				// Clears the Advanced click handler left from a previous mode.
				listView.setOnItemClickListener(null);
				footer.findViewById(R.id.listextra).setVisibility(View.GONE);
				break;
			case 1: //Easy
				adapter.addItem(null, ListItemType.UIMODE_EASY, -1l, null);

				listView.setOnItemClickListener(null);
				footer.findViewById(R.id.listextra).setVisibility(View.GONE);
				break;
			case 2: //Advanced
				//Add the category items
				adapter.addItem(getString(R.string.adv_buttonsettings), ListItemType.CATEGORY, 1l, null);
				adapter.addItem(getString(R.string.adv_appsettings), ListItemType.CATEGORY, 2l, null);
				adapter.addItem(getString(R.string.adv_clickdelay), ListItemType.CATEGORY, 3l, null);
				adapter.addItem(getString(R.string.adv_extras), ListItemType.CATEGORY, 4l, null);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						view.setSelected(false); //Deselect the pressed item
						// Matched by id, not position, because the header shifts every position by
						// one.
						switch((int)id)
						{
							case 1:
								startActivity(new Intent(context, OptionsSettings.class));
								break;
							case 2:
								startActivity(new Intent(context, GeneralSettings.class));
								break;
							case 3:
								startActivity(new Intent(context, DelaySettings.class));
								break;
							case 4:
								startActivity(new Intent(context, ExtrasSettings.class));
								break;
						}
					}
				});
				footer.findViewById(R.id.listextra).setVisibility(View.VISIBLE);
				break;
		}
		
		adapter.notifyDataSetChanged();
	}
}
