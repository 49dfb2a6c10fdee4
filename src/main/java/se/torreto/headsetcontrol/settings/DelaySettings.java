package se.torreto.headsetcontrol.settings;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import se.torreto.headsetcontrol.R;
import se.torreto.headsetcontrol.enums.Pref;

/**
 * Settings screen for the click delays, adjusted with a rotatable knob
 */
public class DelaySettings extends SettingsBase {

    private boolean isRotating = false;  //is the delay-knob rotating due to user input? (touch movement)
    private float imageRotation = 0,  //current rotation
            touchRotation = 0;  //the rotation of the user's finger
    private ImageView rotator = null;  //the rotator
    /**
     * The knob turns through 269° for 700 ms, which is about 2.6 ms per degree.
     */
    private final float[] ROTATION_LIMITS = new float[] {5f, 274f},  //min and max values of rotation
                                                          MS_LIMITS = new float[] {100f, 800f};  //min and max value of ms
    private Object rotateLock = new Object();
    private Thread rotateThread = null;  //the latest knob animation
    private boolean blinkerOn = false,
                    runThread = true,
                    killThread = false;

    private TextView currentMs,
                     explanation;
    private ImageView blinker;
    /**
     * The screen starts in multiclick mode, which matches the explanation text set during
     * onCreate.
     */
    private Pref delayMode = Pref.DOUBLECLICK_DELAY;
    private SeekBar toggleBar;
    private View header = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        header = getLayoutInflater().inflate(R.layout.header_delay, null);

        final TextView listText = (TextView) header.findViewById(R.id.listtext);
        listText.setTypeface(fontHeader);
        listText.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        listView.addHeaderView(header, null, false);
        addFooter();

        setListAdapter(adapter);
        fixTitle();

        rotator = (ImageView) header.findViewById(R.id.rotator);
        rotator.setScaleType(ImageView.ScaleType.MATRIX);

        // The value is read as a float so the ratio in the angle mapping is not an integer
        // division.
        final float ms = prefManager.getPrefInt(delayMode);

        currentMs = (TextView) header.findViewById(R.id.currentms);
        currentMs.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/dsdigi.ttf"));
        currentMs.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        currentMs.setText((int) ms + "MS");

        // adjust the image rotation to last used ms value
        rotator.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // This is the inverse of getMsFromDegrees. A saved 450 ms gives (350 / 700) * 269
                // + 5 = 139.5°.
                imageRotation = ((ms-MS_LIMITS[0]) / (MS_LIMITS[1]-MS_LIMITS[0])) * (ROTATION_LIMITS[1]-ROTATION_LIMITS[0]) + ROTATION_LIMITS[0];
                rotateImage(rotator, imageRotation);
                // The listener is removed after the first layout so the saved value is applied
                // only once. Later layouts then can't undo the user's rotation.
                rotator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }});

        rotator.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch(e.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isRotating = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    isRotating = true;
                    break;
                }
                // Returning false leaves the event unconsumed, so the list view's listener still
                // sees it. On ACTION_DOWN, isRotating has already been set by the time that
                // listener reads it.
                return false;
            }});

        // this object intercepts all touch events on the listview, and can trigger the rotating animation
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                float temp;
                switch(e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // if touching the rotator
                    if(isRotating)
                        touchRotation = getRotation(e, rotator, header);

                    break;

                // any of the following events means the user isn't rotating the rotator
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // This runs for every touch that ends on the list, not only for knob drags. It
                    // stores the value the knob currently shows under the current mode.
                    prefManager.setPrefInt(delayMode, getMsFromDegrees(imageRotation));
                    isRotating = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(isRotating) {

                        // get the angle between the center of the rotator and the user's finger
                        temp = getRotation(e, rotator, header);

                        // Angles below 0 are shifted into 0..360 so they can be compared with
                        // touchRotation.
                        if(temp < 0)
                            temp += 360f;

                        final float newTouchRotation = temp;

                        // the "delta" rotation in degrees
                        temp -= touchRotation;

                        // if the difference between the last touch event and this one is
                        // more than 180f, this can only mean that the touch event span across the "0"
                        // of the compass, which means we need to adjust the delta rotation
                        // in this example, rotation1 is the older touch event and rotation2 is the newer
                        if(temp > 180f) {
                            // rotation1 + rotation2 = old rotation
                            // rotation1 + newrotation = 360f
                            // newrotation = 360f - rotation1
                            // delta rotation = newrotation.plus(rotation2) = 360f - rotation1 + rotation2
                            temp -= 360f;
                        }
                        else {
                            if(temp < -180f)
                                // rotation1 + rotation2 = old rotation
                                // rotation1 + newrotation = 0f
                                // newrotation = -rotation1
                                // delta rotation - newrotation.plus(rotation2) = -rotation1 + rotation2
                                temp += 360f;
                        }

                        // Add the corrected delta, then store the new finger angle so the next
                        // move measures from it. The sum is reduced modulo 360, and Java's % keeps
                        // the sign, so -3 stays -3. It is then clamped to 5..274, which keeps the
                        // delay between 100 and 800 ms.
                        imageRotation += temp;
                        touchRotation = newTouchRotation;

                        // this is used to save within range of 360f
                        imageRotation = imageRotation % 360f;

                        // if the new rotation is out of range, we overwrite with the border value
                        if(imageRotation < ROTATION_LIMITS[0])
                            imageRotation = ROTATION_LIMITS[0];
                        else if(imageRotation > ROTATION_LIMITS[1])
                            imageRotation = ROTATION_LIMITS[1];

                        // rotate the image
                        rotateImage(rotator, imageRotation);

                        // show the current ms at the rotator
                        currentMs.setText(getMsFromDegrees(imageRotation) + "MS");
                    }
                    break;
                }
                // While the knob is being turned, the event is consumed so the list does not
                // scroll.
                return isRotating;
            }
        });

        TextView toggleLeft =  (TextView) header.findViewById(R.id.toggle_left);
        toggleLeft.setTypeface(fontDefault);
        toggleLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(false);
            }});

        TextView toggleRight = (TextView) header.findViewById(R.id.toggle_right);
        toggleRight.setTypeface(fontDefault);
        toggleRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(true);
            }});

        toggleBar = (SeekBar) header.findViewById(R.id.delay_toggle);
        toggleBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Posting defers the read until the SeekBar's own handling of this touch has
                    // run. Returning false below lets that handling happen.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The toggle snaps to one end. Progress of exactly 50 counts as
                            // multiclick.
                            setMode(toggleBar.getProgress() > 50);
                        }});
                    break;
                }
                return false;
            }});

        explanation = (TextView) header.findViewById(R.id.toggle_explanation);
        explanation.setTypeface(fontDefault);
        explanation.setText(R.string.expl_multiclick);

        blinker = (ImageView) header.findViewById(R.id.blinker);

        // we will use this Thread to create the blinking light on the LED display.
        // The on and off durations depend on the delay mode.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // loop until activity finishes
                while(!killThread) {

                    // this allows the activity to pause
                    if(!runThread)
                        try {
                            // sleep for 1 second
                            Thread.sleep(1000);

                            // While paused, the light is not toggled. The one-second sleep keeps
                            // the loop from spinning.
                            continue;
                        }
                        catch(InterruptedException e) {}

                    try {
                        // change color after this many ms
                        switch(delayMode) {
                        // In click-and-hold mode the light stays on for the knob's delay and off
                        // for 300 ms. In multiclick mode it is on for 150 ms and off for the
                        // knob's delay. With the knob at 450 ms, that gives 450/300 and 150/450.
                        case DELAY:
                            if(blinkerOn)
                                // ms rotation
                                Thread.sleep(getMsFromDegrees(imageRotation));
                             else
                                // 300ms blink
                                Thread.sleep(300);
                             break;
                        case DOUBLECLICK_DELAY:
                            if(blinkerOn)
                                // 150ms blink
                                Thread.sleep(150);
                             else
                                // ms rotation
                                Thread.sleep(getMsFromDegrees(imageRotation));
                            break;
                        }
                    }
                    catch(InterruptedException e) {}

                    // change it into the opposite
                    blinkerOn = !blinkerOn;

                    // set the image resource from this thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blinker.setImageResource(blinkerOn ? R.drawable.blink_on : R.drawable.blink_off);
                        }});
                }
            }
        }).start();
    }

    /**
     * Sets the modus
     * @param clickhold The modus
     * true = ClickandHold
     * false = Multiclick
     */
    private void setMode(final boolean clickhold) {
        // The toggle, the mode, the text and the knob are all updated from this one place, whether
        // the change came from a label tap or a drag on the bar.
        toggleBar.setProgress(clickhold ? 100 : 0);

        // the modus code. boolean is already converted for readability
        delayMode = clickhold ? Pref.DELAY : Pref.DOUBLECLICK_DELAY;

        // change the explanation text
        explanation.setText(clickhold ? R.string.expl_clickandhold : R.string.expl_multiclick);

        // set the text from previously used value
        final float ms = prefManager.getPrefInt(delayMode);
        // The knob is animated to the angle saved for the newly chosen mode.
        currentMs.setText((int) ms + "MS");

        // animate the small rotation to previous rotation
        rotateToDegrees((ms-MS_LIMITS[0]) / (MS_LIMITS[1]-MS_LIMITS[0]) * (ROTATION_LIMITS[1]-ROTATION_LIMITS[0]) + ROTATION_LIMITS[0]);
    }

    /**
     * The rotator will rotate unsmoothly if the current rotation and the previous rotation differ a lot.
     * This method will perform a pretty little animation.
     * @param targetRotation The value the rotator will turn to
     */
    private void rotateToDegrees(final float targetRotation) {
        // we create a new thread for this
        final Thread previous = rotateThread;
        rotateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Quick toggles run one animation after another, each from where the one before
                // stopped.
                try {
                    if(previous != null)
                        previous.join();
                }
                catch(InterruptedException e) {}
                // The shortest-path fold below can send the knob across 0°. The two corrections
                // after it turn that back, so the knob always travels directly between angles in
                // 5..274. For example, going from 10 to 250 gives 240, which folds to -120 and is
                // then restored to 240.
                float remainingRotation = (targetRotation - imageRotation)%360f;
                final float maxRotation = 5f;

                // if the rotation is greater than the inverting point, flip direction.
                if(remainingRotation > 180f)
                    remainingRotation -= 360f;
                else
                    if(remainingRotation < -180f)
                        remainingRotation += 360f;

                // this is the exception, when the target rotation is greater than the current,
                // but the remaining rotation is less than 0f
                if(targetRotation > imageRotation && remainingRotation < 0f)
                    remainingRotation += 360f;
                else
                    // this is the exception, when the target rotation is less than the current,
                    // but the remaining rotation is more than 0f
                    if(targetRotation < imageRotation && remainingRotation > 0f)
                        remainingRotation -= 360f;

                float rotation = 0f;
                while(true) {
                    // Each 5° step runs under rotateLock, so it is never split.
                    synchronized(rotateLock) {
                        // if the user is currently touching the screen, don't do anything
                        if(isRotating)
                            return;

                        // if we need to rotate clockwise
                        if(remainingRotation > 0f) {

                            // if the remaining rotation is greater than max rotation, just rotate maxrotation
                            if(remainingRotation > maxRotation) {
                                remainingRotation -= maxRotation;
                                rotation = maxRotation;
                            }
                            else {
                                // the remaining rotation is smaller than maxrotation, so we match targetRotation
                                // and leave no more remaining rotation
                                rotation = remainingRotation;
                                remainingRotation = 0;
                            }
                        }

                        // if we need to rotate counter-clockwise
                        else
                            // if the remaining rotation is greater than maxrotation, just rotate maxrotation
                            if(remainingRotation < -maxRotation) {
                                remainingRotation += maxRotation;
                                rotation = -maxRotation;
                            }
                            else {
                                // the remaining rotation is smaller than maxrotation, so we match targetRotation
                                // and leave no more remaining rotation
                                rotation = remainingRotation;
                                remainingRotation = 0;
                            }

                        // update rotation and rotate the rotator
                        imageRotation += rotation;
                        // The angle is updated on this thread. The UI thread draws whatever value
                        // imageRotation holds when the posted task runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rotateImage(rotator, imageRotation);
                            }});

                        // This exact comparison holds because the final step sets the remainder to
                        // exactly 0. A 240° turn takes 48 steps, with about 5 ms between them.
                        if(remainingRotation == 0f) {
                            // we have finished rotating
                            try {
                                Thread.sleep(15);
                            }
                            catch(InterruptedException e) {}
                            return;
                        }
                    }

                    // wait and go again
                    try {
                        Thread.sleep(5);
                    }
                    catch (InterruptedException e) {}
                }
            }});
        rotateThread.start();
    }

    /**
     * Converts degrees to MS
     * @param degrees The degrees rotated
     * @return The resulting milliseconds
     */
    private int getMsFromDegrees(float degrees) {
        // This maps the knob range linearly onto the ms range and rounds the result, so a saved
        // delay turned into an angle reads back unchanged. 5° gives 100, 274° gives 800 and
        // 139.5° gives 450.
        return Math.round(((imageRotation-ROTATION_LIMITS[0]) / (ROTATION_LIMITS[1]-ROTATION_LIMITS[0])) * (MS_LIMITS[1]-MS_LIMITS[0]) + MS_LIMITS[0]);
    }

    /**
     * Upon resuming, enable the threads
     */
    @Override
    public void onResume() {
        super.onResume();
        // The blink thread is started once in onCreate. Pausing and resuming only toggle this
        // flag.
        runThread = true;
    }

    /**
     * When the app is paused, set the thread to inactive until
     * activated again
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.runThread = false;
    }

    /**
     * When the app is destroyed, kill this too
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This ends the blink loop, so the thread stops after its current sleep.
        killThread = true;
    }
}
