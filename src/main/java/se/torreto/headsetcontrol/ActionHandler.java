/*
 * Turns headset button presses and releases into media, volume, app-launch and call actions. It
 * tells single, double, triple and quadruple clicks apart, and it also recognises long holds and
 * clicks that end in a hold. click() and release() drive a small state machine made of the active,
 * changed and release flags. A pending what-0 message times out after the DELAY or
 * DOUBLECLICK_DELAY preference, and handleMessage() then settles the gesture. Each gesture is
 * mapped through getPref() and getOption() to a stored option and run by handleOption(). That
 * method sends key broadcasts, changes the music stream volume, plays a beep, ends or mutes calls,
 * or launches an app.
 */
package se.torreto.headsetcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.enums.Beep;
import se.torreto.headsetcontrol.enums.Button;
import se.torreto.headsetcontrol.enums.ClickType;
import se.torreto.headsetcontrol.enums.Option;
import se.torreto.headsetcontrol.enums.Pref;

/**
 * A Handler, so delayed what-0 messages can act as the timer that separates one press pattern from
 * the next. All of its state is shared between click(), release() and handleMessage().
 */
public class ActionHandler extends Handler {

    /**
     * True once the current press sequence has already fired an action or been resolved by a
     * timeout. release() then only clears what is pending instead of deciding the gesture itself.
     */
    private boolean changed = false;
    /**
     * True while a what-0 timeout is pending, or while an unmapped long hold waits for release()
     * to treat it as a click.
     */
    private boolean active = false;
    /**
     * While true, click() ignores further presses until release() clears the flag. Together with
     * changed, it makes release() call stopSpeed().
     */
    private boolean release = false;
    /**
     * Set after the first VOL_RISE step has reset the volume, so later repeats raise it instead.
     * release() clears it.
     */
    private boolean rising = false;
    /**
     * Fast-forward and rewind state. stopSpeed() and stopSpeedToggle() send the matching key-up
     * and clear these flags.
     */
    private boolean fastforwarding = false, fastforward_toggle = false;
    private boolean rewinding = false, rewind_toggle = false;
    /**
     * Wall-clock time of the last app launch. handleOption() uses it to drop the next action if
     * that action comes within 800 ms.
     */
    private long lastAction = 0L;
    /**
     * When true, sendMediaBroadcast() never directs broadcasts at the configured target app.
     */
    private boolean ignoringSystem = false;
    /**
     * True between click() and release(). It lets handleMessage() know whether the button is still
     * held when a timeout fires.
     */
    private boolean buttonDown = false;

    /**
     * Click type that the pending timeout will resolve to, as stored by sendMessage().
     */
    private ClickType type;
    private Button button;
    /**
     * Stored on the first press of a sequence and used for preference, audio and broadcast calls
     * after that.
     */
    private Context context;
    /**
     * Created lazily by setAudioManager(), from the first context passed in.
     */
    AudioManager audioManager;

    /**
     * Passed as the preference to the key-up broadcasts sent by stopSpeed() and stopSpeedToggle().
     */
    private Pref tempPref = null;

    /**
     * Runs when a press timeout expires and acts on the stored button and type. The action depends
     * on whether an option is set for that exact gesture. If none is set, it falls back to
     * repeating simpler gestures: a double click with no double option plays the single action
     * twice, and a triple plays double then single, or single three times.
     */
    @Override
    public void handleMessage(Message msg) {
        // A what-1 message sends a previous-track press with feedback off. Every other message is
        // a what-0 press timeout.
        if (msg.what == 1) {
            sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_PREVIOUS, false, null);
            return;
        }

        // A timeout can fire after release() or cancel() has already settled the gesture. In that
        // case there is nothing left to do.
        if (!active) {
            return;
        }
        // Marks the gesture as decided, so the coming release() only clears state.
        changed = true;
        active = false;
        Pref pref;
        Option option = getOption(button, type);
        pref = getPref(button, type);

        // While the service is not idle, a single or double press of play/pause goes straight to
        // handleOption(). This lets call actions bound to those keys run even when their media
        // option is NONE.
        if (!MainService.getInstance().isIdle)
            switch (pref) {
                case OPTION_PP_1:
                case OPTION_PP_3:
                    handleOption(pref);
                    return;
            }

        switch (option) {
            case NONE:
                // With option NONE, hasOption() can still be true during ringing or a call,
                // because the preference is one of the configured call actions.
                if (hasOption(pref)) {
                    switch (type) {
                        case QUADRUPLE:
                        case TRIPLE:
                        case DOUBLE:
                        case SINGLE:
                            // A click whose button is still down gets release set, so the held
                            // press can't start a new sequence before the button goes up.
                            if (buttonDown)
                                release = true;
                            cancel();
                            break;
                        case DOUBLELONG:
                        case TRIPLELONG:
                        case LONG:
                            release = true;
                            break;
                    }
                    handleOption(pref);
                    return;
                }
                switch (type) {
                    // An unmapped long hold re-arms active without a message. release() then
                    // resolves it through its SINGLE/LONG branch as a short click.
                    case LONG:
                        active = true;
                        changed = false;
                        return;
                    case DOUBLE:
                        break;
                    case TRIPLE:
                    case TRIPLELONG:
                        // Triple fallback: the double action followed by the single action, or the
                        // single action three times, 150 ms apart.
                        Pref prefSingle = getPref(button, ClickType.SINGLE);
                        Pref prefDouble = getPref(button, ClickType.DOUBLE);

                        if (hasOption(prefDouble)) {
                            handleOption(prefDouble);
                            if (hasOption(prefSingle)) {
                                sleep();
                                handleOption(prefSingle);
                            }
                        } else if (hasOption(prefSingle)) {
                            handleOption(prefSingle);
                            sleep();
                            handleOption(prefSingle);
                            sleep();
                            handleOption(prefSingle);
                        }
                        cancel();
                        return;

                    // A click that ends in a hold, with no option of its own, plays the single
                    // action and then starts the long-hold action.
                    case DOUBLELONG:
                        Option tempOption = getOption(button, ClickType.LONG);
                        if (tempOption == Option.NONE) {
                            break;
                        }
                        pref = getPref(button, ClickType.SINGLE);
                        if (hasOption(pref)) {
                            handleOption(pref);
                            sleep();
                        }
                        handleOption(button, ClickType.LONG);
                        // Volume long actions keep repeating as a LONG hold. Track, play/pause and
                        // app actions fire only once, and release keeps later presses from
                        // counting until the button is let go.
                        switch (tempOption) {
                            case VOL_DOWN:
                            case VOL_UP:
                            case VOL_RISE:
                                sendMessage(ClickType.LONG, Pref.DELAY);
                                return;
                            case PLAY_PAUSE:
                            case PREV_TRACK:
                            case NEXT_TRACK:
                            case LAUNCH_APP:
                                release = true;
                                break;
                        }
                        cancel();
                        return;

                    default:
                        cancel();
                        return;
                }
                // Reached by DOUBLE, and by DOUBLELONG when there is no long option. Both play the
                // single action twice.
                pref = getPref(button, ClickType.SINGLE);
                if (hasOption(pref)) {
                    handleOption(pref);
                    sleep();
                    handleOption(pref);
                }
                cancel();
                return;

            case VOL_DOWN:
            case VOL_UP:
            case VOL_RISE:
                handleOption(pref);
                switch (type) {
                    case LONG:
                    case DOUBLELONG:
                    case TRIPLELONG:
                        // Volume holds repeat every DELAY ms. The loop ends when release() removes
                        // the pending message and clears active.
                        sendMessage(type, Pref.DELAY);
                }
                return;

            // Long gestures always set release. Click gestures set it only if the button is still
            // held, which stops one action from firing again per press.
            case PLAY_PAUSE:
            case NEXT_TRACK:
            case PREV_TRACK:
            case LAUNCH_APP:
                switch (type) {
                    case LONG:
                    case DOUBLELONG:
                    case TRIPLELONG:
                        release = true;
                        break;
                    default:
                        if (buttonDown)
                            release = true;
                }
                handleOption(pref);
                return;
        }
    }

    /**
     * Records the type the timeout will resolve to, marks the sequence active and queues what-0
     * after the chosen delay preference. Callers remove any earlier what-0 first, or use cancel().
     */
    public void sendMessage(ClickType type, Pref delay) {
        this.type = type;
        active = true;
        sendMessageDelayed(obtainMessage(0), PrefManager.getInstance(context).getPrefInt(delay));
    }

    /**
     * Handles a button press. Example: play/pause has only a double option set. The first press
     * queues LONG. Releasing before DELAY queues SINGLE with DOUBLECLICK_DELAY. A second press
     * inside that window finds type SINGLE with no higher gestures, so it runs DOUBLE at once and
     * sets changed and release.
     */
    public void click(Context context, Button button, long eventTime) {
        buttonDown = true;

        // A press that arrives while a timeout is pending extends the current sequence by one
        // click.
        if (active) {
            // Presses are ignored if they come after an action has locked the sequence, or if they
            // come from a different button.
            if (release || this.button != button)
                return;

            // If no gesture beyond the next count is set, that count's action runs right away.
            // Otherwise a new timeout is queued. It uses the short DELAY when a click-then-hold
            // variant is possible, so a hold can be detected, and DOUBLECLICK_DELAY otherwise.
            switch (type) {
                case SINGLE:
                    if (!hasOption(button, ClickType.TRIPLE)
                            && !hasOption(button, ClickType.QUADRUPLE)
                            && !hasOption(button, ClickType.DOUBLELONG)
                            && !hasOption(button, ClickType.TRIPLELONG)) {
                        cancel();
                        handleOption(button, ClickType.DOUBLE);
                        changed = true;
                        break;
                    }
                    removeMessages(0);
                    if (hasOption(button, ClickType.DOUBLELONG) || hasOption(button, ClickType.TRIPLELONG))
                        sendMessage(ClickType.DOUBLELONG, Pref.DELAY);
                    else
                        sendMessage(ClickType.DOUBLE, Pref.DOUBLECLICK_DELAY);
                    break;
                case DOUBLELONG:
                case DOUBLE:
                    if (!hasOption(button, ClickType.QUADRUPLE)
                            && !hasOption(button, ClickType.TRIPLELONG)) {
                        cancel();
                        handleOption(button, ClickType.TRIPLE);
                        changed = true;
                        break;
                    }
                    removeMessages(0);
                    if (hasOption(button, ClickType.TRIPLELONG))
                        sendMessage(ClickType.TRIPLELONG, Pref.DELAY);
                    else
                        sendMessage(ClickType.TRIPLE, Pref.DOUBLECLICK_DELAY);
                    break;
                // The fourth press is the highest count, so it always runs QUADRUPLE at once.
                case TRIPLE:
                case TRIPLELONG:
                    cancel();
                    handleOption(button, ClickType.QUADRUPLE);
                    changed = true;
                    break;
            }
            // Further presses count only after this press's release() clears the flag. A LONG type
            // that isn't in the switch just sets this flag.
            release = true;
        } else if (release) {
            return;
        } else {
            // First press of a new sequence. The first press of any sequence sets the context and
            // button.
            this.context = context;
            this.button = button;
            // If any long or multi-press gesture is set for this button, the first timeout
            // resolves as LONG: reaching it means the button was held. Otherwise it resolves as
            // SINGLE.
            if (hasOption(button, ClickType.LONG)
                    || hasOption(button, ClickType.DOUBLE)
                    || hasOption(button, ClickType.TRIPLE)
                    || hasOption(button, ClickType.QUADRUPLE)
                    || hasOption(button, ClickType.DOUBLELONG)
                    || hasOption(button, ClickType.TRIPLELONG)
                    ) {
                changed = false;
                sendMessage(ClickType.LONG, Pref.DELAY);
                return;
            }
            changed = false;
            sendMessage(ClickType.SINGLE, Pref.DELAY);
        }
    }

    public void release() {
        release(-1);
    }

    /**
     * Handles a button release. A release before the timeout counts as a finished click. With no
     * higher gesture set, it runs now. Otherwise a new timeout waits DOUBLECLICK_DELAY for the
     * next press. The flags are always cleared at the end, so the next press starts fresh.
     */
    public void release(long eventTime) {
        buttonDown = false;
        if (active) {
            // The action already ran, so only the pending timeout and the active flag are cleared.
            if (changed) {
                removeMessages(0);
                active = false;
            } else
                switch (type) {
                    case TRIPLELONG:
                        if (!hasOption(button, ClickType.QUADRUPLE)) {
                            cancel();
                            if (hasOption(button, ClickType.TRIPLE)) {
                                handleOption(button, ClickType.TRIPLE);
                                break;
                            }
                            Pref prefSingle = getPref(button, ClickType.SINGLE);
                            Pref prefDouble = getPref(button, ClickType.DOUBLE);

                            if (hasOption(prefDouble)) {
                                handleOption(prefDouble);
                                if (hasOption(prefSingle)) {
                                    sleep();
                                    handleOption(prefSingle);
                                }
                            } else if (hasOption(prefSingle)) {
                                handleOption(prefSingle);
                                sleep();
                                handleOption(prefSingle);
                                sleep();
                                handleOption(prefSingle);
                            }
                            break;
                        } else {
                            // A quadruple is still possible, so the release waits as TRIPLE for a
                            // fourth press.
                            removeMessages(0);
                            sendMessage(ClickType.TRIPLE, Pref.DOUBLECLICK_DELAY);
                        }
                        break;
                    // Double and double-then-hold released early both count as a finished double.
                    // They fall back to two single actions when no double option is set.
                    case DOUBLELONG:
                    case DOUBLE:
                        if (!hasOption(button, ClickType.TRIPLE)
                                && !hasOption(button, ClickType.QUADRUPLE)
                                && !hasOption(button, ClickType.TRIPLELONG)) {
                            cancel();
                            if (hasOption(button, ClickType.DOUBLE)) {
                                handleOption(button, ClickType.DOUBLE);
                                break;
                            }

                            Pref pref = getPref(button, ClickType.SINGLE);
                            if (hasOption(pref)) {
                                handleOption(pref);
                                sleep();
                                handleOption(pref);
                            }
                            break;
                        }
                        removeMessages(0);
                        sendMessage(ClickType.DOUBLE, Pref.DOUBLECLICK_DELAY);
                        break;
                    // A LONG type released before DELAY, or a re-armed unmapped hold, counts as
                    // one short click.
                    case SINGLE:
                    case LONG:
                        if (!hasOption(button, ClickType.DOUBLE)
                                && !hasOption(button, ClickType.TRIPLE)
                                && !hasOption(button, ClickType.QUADRUPLE)
                                && !hasOption(button, ClickType.DOUBLELONG)
                                && !hasOption(button, ClickType.TRIPLELONG)) {
                            cancel();
                            handleOption(button, ClickType.SINGLE);
                            break;
                        }
                        removeMessages(0);
                        sendMessage(ClickType.SINGLE, Pref.DOUBLECLICK_DELAY);
                }
        } else if (release && changed)
            stopSpeed();
        // The else-branch above runs after a locked action: release and changed both set and no
        // timeout pending. It ends any fast-forward or rewind hold.
        release = false;
        changed = false;
        rising = false;
    }

    /**
     * Drops the pending timeout and ends the sequence. It also releases any held fast-forward or
     * rewind so the player isn't left seeking.
     */
    public void cancel() {
        removeMessages(0);
        active = false;
        changed = false;
        stopSpeed();
    }

    /**
     * Each active seek gets only a key-up broadcast, since down is false. Each flag is cleared
     * before sending, so repeated calls send nothing more.
     */
    public void stopSpeed() {
        if (fastforwarding) {
            fastforwarding = false;
            sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, false, true, tempPref);
        }
        if (rewinding) {
            rewinding = false;
            sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_REWIND, false, true, tempPref);
        }
    }

    /**
     * Same as stopSpeed() for the toggle-style seek flags. handleOption() calls it before any
     * non-volume action.
     */
    public void stopSpeedToggle() {
        if (fastforward_toggle) {
            fastforward_toggle = false;
            sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, false, true, tempPref);
        }
        if (rewind_toggle) {
            rewind_toggle = false;
            sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_REWIND, false, true, tempPref);
        }
    }

    /**
     * Maps a button and click type to its preference key, with suffix 1 single, 2 long, 3 double,
     * 4 triple, 5 quadruple, 6 double-then-hold and 7 triple-then-hold. Example: NEXT with TRIPLE
     * gives OPTION_NEXT_4. It returns null for a button outside the three handled.
     */
    private Pref getPref(Button button, ClickType type) {
        switch (type) {
            case SINGLE:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_1;
                    case NEXT:
                        return Pref.OPTION_NEXT_1;
                    case PREV:
                        return Pref.OPTION_PREV_1;
                }
                break;
            case LONG:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_2;
                    case NEXT:
                        return Pref.OPTION_NEXT_2;
                    case PREV:
                        return Pref.OPTION_PREV_2;
                }
                break;
            case DOUBLE:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_3;
                    case NEXT:
                        return Pref.OPTION_NEXT_3;
                    case PREV:
                        return Pref.OPTION_PREV_3;
                }
                break;
            case TRIPLE:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_4;
                    case NEXT:
                        return Pref.OPTION_NEXT_4;
                    case PREV:
                        return Pref.OPTION_PREV_4;
                }
                break;
            case QUADRUPLE:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_5;
                    case NEXT:
                        return Pref.OPTION_NEXT_5;
                    case PREV:
                        return Pref.OPTION_PREV_5;
                }
                break;
            case DOUBLELONG:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_6;
                    case NEXT:
                        return Pref.OPTION_NEXT_6;
                    case PREV:
                        return Pref.OPTION_PREV_6;
                }
                break;
            case TRIPLELONG:
                switch (button) {
                    case PLAY_PAUSE:
                        return Pref.OPTION_PP_7;
                    case NEXT:
                        return Pref.OPTION_NEXT_7;
                    case PREV:
                        return Pref.OPTION_PREV_7;
                }
                break;
        }
        return null;
    }

    private boolean hasOption(Button button, ClickType type) {
        return hasOption(getPref(button, type));
    }

    /**
     * True if the preference has a media option other than NONE. It is also true while ringing if
     * its name matches the answer or decline setting, and during a call if it matches the end or
     * mute setting. Call actions are therefore stored as Pref constant names.
     */
    private boolean hasOption(Pref pref) {
        MainService s = MainService.getInstance();
        PrefManager pm = PrefManager.getInstance(context);

        return !getOption(pref).equals(Option.NONE) || (
                s.isRinging
                        && (pref.name().equals(pm.getPrefString(Pref.ACTION_ANSWER_CALL))
                        || pref.name().equals(pm.getPrefString(Pref.ACTION_DECLINE_CALL)))
        ) || (
                s.isCalling
                        && (pref.name().equals(pm.getPrefString(Pref.ACTION_END_CALL))
                        || pref.name().equals(pm.getPrefString(Pref.ACTION_MUTE_CALL)))
        );
    }

    private Option getOption(Button button, ClickType type) {
        return getOption(getPref(button, type));
    }

    /**
     * Reads the stored integer for the preference and turns it into an Option through
     * Option.findId().
     */
    private Option getOption(Pref pref) {
        return Option.findId(PrefManager.getInstance(context).getPrefInt(pref));
    }

    private void handleOption(Button button, ClickType type) {
        handleOption(getPref(button, type));
    }

    /**
     * Runs one gesture's action. Call handling comes first: while ringing, answer and decline;
     * during a call, end and mute. It then maps the media option to a key broadcast, a volume
     * step, or an app launch.
     */
    private void handleOption(Pref pref) {
        MainService s = MainService.getInstance();
        PrefManager pm = PrefManager.getInstance(context);
        long now = System.currentTimeMillis();
        // Swallow the first action arriving shortly after an app launch
        if (lastAction > (now - 800)) {
            // Resetting to 0 means only one action is dropped per launch.
            lastAction = 0;
            return;
        }
        // Every action, including call handling, is skipped when the service reports it is not
        // allowed for this context.
        if (!s.isAllowed(context))
            return;
        s.addDebugMessage(context, pref);
        if (s.isRinging) {
            if (pref.name().equals(pm.getPrefString(Pref.ACTION_ANSWER_CALL))) {
                sendMediaBroadcast(KeyEvent.KEYCODE_HEADSETHOOK, pref);
                return;
            }
            if (pref.name().equals(pm.getPrefString(Pref.ACTION_DECLINE_CALL))) {
                // If ending the call throws, decline falls through to the normal media option.
                // Failures to end or mute during a call fall back to a headset-hook press.
                try {
                    endCall(pref);
                    return;
                } catch (Exception | Error ignored) {
                }
            }
        } else if (s.isCalling) {
            if (pref.name().equals(pm.getPrefString(Pref.ACTION_END_CALL))) {
                try {
                    endCall(pref);
                    return;
                } catch (Exception | Error e) {
                    sendMediaBroadcast(KeyEvent.KEYCODE_HEADSETHOOK, pref);
                    return;
                }
            }
            if (pref.name().equals(pm.getPrefString(Pref.ACTION_MUTE_CALL))) {
                try {
                    s.telephonyService.setMute(!s.telephonyService.getMute());
                    if (pm.getPrefBoolean(Pref.FEEDBACK_PHONE))
                        playSound(context, pref);
                    return;
                } catch (Exception | Error e) {
                    sendMediaBroadcast(KeyEvent.KEYCODE_HEADSETHOOK, pref);
                    return;
                }
            }
        }

        Option option = getOption(pref);

        // Volume actions can run during a toggled seek. Any other action ends the seek first.
        if (fastforward_toggle) {
            switch (option) {
                case VOL_DOWN:
                case VOL_UP:
                case VOL_RISE:
                    break;
                default:
                    stopSpeedToggle();
            }
        } else if (rewind_toggle) {
            switch (option) {
                case VOL_DOWN:
                case VOL_UP:
                case VOL_RISE:
                    break;
                default:
                    stopSpeedToggle();
            }
        }

        switch (option) {
            case PLAY_PAUSE:
                sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, pref);
                return;
            case NEXT_TRACK:
                sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_NEXT, pref);
                return;
            case PREV_TRACK:
                sendMediaBroadcast(KeyEvent.KEYCODE_MEDIA_PREVIOUS, pref);
                return;
            case VOL_UP:
                swapVol(true, pref);
                return;
            case VOL_DOWN:
                swapVol(false, pref);
                return;
            // The first VOL_RISE step drops the volume to the VOL_MIN level instead of raising it.
            // Each repeat while held then adds one step.
            case VOL_RISE:
                if (!rising) {
                    resetVol();
                    rising = true;
                    return;
                }
                swapVol(true, pref);
                return;
            case LAUNCH_APP:
                // This is recorded before the launch, so the 800 ms guard covers the press that
                // follows.
                lastAction = now;
                if (pm.getPrefBoolean(Pref.FEEDBACK_LAUNCH))
                    playSound(context, pref);
                AppManager appManager = new AppManager();
                appManager.launchApp(context, pref);
        }
    }

    /**
     * Full press with feedback, sending both key-down and key-up.
     */
    private void sendMediaBroadcast(final int keyCode, Pref pref) {
        sendMediaBroadcast(keyCode, true, true, true, pref);
    }

    private void sendMediaBroadcast(final int keyCode, boolean feedback, Pref pref) {
        sendMediaBroadcast(keyCode, feedback, true, true, pref);
    }

    private void sendMediaBroadcast(final int keyCode, boolean down, boolean up, Pref pref) {
        sendMediaBroadcast(keyCode, true, down, up, pref);
    }

    /**
     * Sends an ordered ACTION_MEDIA_BUTTON broadcast with a down and/or up KeyEvent and plays
     * feedback beeps per the preferences. The up event is stamped 1 ms after the down.
     */
    private void sendMediaBroadcast(final int keyCode, boolean feedback, boolean down, boolean up, Pref pref) {
        final MainService s = MainService.getInstance();
        PrefManager pm = PrefManager.getInstance(context);
        String priv = null;

        // Only headset-hook and track keys beep. Play/pause, next and previous share the
        // FEEDBACK_TRACKS setting.
        if (feedback)
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Headset-hook broadcasts reach only receivers that hold this permission, and
                    // they are never directed at the target app.
                    priv = "android.permission.CALL_PRIVILEGED";
                    if (pm.getPrefBoolean(Pref.FEEDBACK_PHONE))
                        playSound(context, pref);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (pm.getPrefBoolean(Pref.FEEDBACK_TRACKS))
                        playSound(context, pref);
                    break;
                default:
                    break;
            }

        Intent in = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Marks the broadcast as our own so it is not handled again
        in.putExtra("ignr", true);

        // TARGET_APP is split on ':' into package and receiver class. The broadcast is made
        // explicit only when that app is enabled or in its default state. An unknown package shows
        // a toast and the broadcast stays implicit.
        if (priv == null) {
            String packageName = pm.getPrefString(Pref.TARGET_APP);
            if (packageName != null && !packageName.equals(""))
                if (!ignoringSystem) {
                    String[] component = packageName.split(":");
                    try {
                        int state = context.getPackageManager().getApplicationEnabledSetting(component[0]);
                        switch (state) {
                            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                                in.setComponent(new ComponentName(component[0], component[1]));
                        }
                    } catch (IllegalArgumentException e) {
                        s.showToast(context, R.string.app_not_found_target);
                    }
                }
        }
        long time = SystemClock.uptimeMillis();

        // With the register fix, the service's own receiver is removed before sending so it
        // doesn't get these broadcasts.
        if (s.isNeedingRegisterFix())
            s.unregisterReceiver(true);

        // The same intent is reused. The up event replaces the down event in the extra before the
        // second send.
        if (down) {
            in.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), time, 0));
            context.sendOrderedBroadcast(in, priv);
        }
        if (up) {
            in.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode), time + 1, 0));
            context.sendOrderedBroadcast(in, priv);
        }
        setAudioManager(context);
        // The first task runs every 10 ms from 250 ms, and the second cancels it at 400 ms, so it
        // fires about fifteen times.
        if (s.isNeedingRegisterFix()) {
            // Re-register the media button receiver repeatedly, then restore the regular receiver
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    audioManager.registerMediaButtonEventReceiver(s.receiverComponent);
                }
            }, 250, 10);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    s.registerReceiver(context);
                    Log.i("DEV", "To whomever reads this, I'm so sorry for the register spam. It was the only solution. : (");
                }
            }, 400);
        }
    }

    /**
     * Moves the music stream one step, clamped to 0 and the maximum. A step that can't move counts
     * as a failure for the beep. Example: max 15 and volume 15 stay 15 and play the failure beep.
     * The new level is always written with the system UI shown, then saved.
     */
    private void swapVol(boolean increase, Pref pref) {
        setAudioManager(context);

        int vol = getCurrentVolume(audioManager);
        boolean success = false;
        if (increase) {
            int max = getMaxVolume(audioManager);
            if (max >= vol + 1) {
                vol++;
                success = true;
            } else {
                vol = max;
            }
        } else if (vol != 0) {
            vol--;
            success = true;
        }

        if (PrefManager.getInstance(context).getPrefBoolean(Pref.FEEDBACK_VOL))
            playSound(context, success, pref);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
        MainService.getInstance().saveVolume(context);
    }

    /**
     * Sets the music volume to VOL_MIN percent of the maximum, multiplying before the integer
     * division. Example: 20 and max 15 give 300/100 = 3.
     */
    private void resetVol() {
        setAudioManager(context);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PrefManager.getInstance(context).getPrefInt(Pref.VOL_MIN) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, AudioManager.FLAG_SHOW_UI);
        MainService.getInstance().saveVolume(context);
    }

    public void playSound(Context context, Pref pref) {
        playSound(context, true, pref);
    }

    /**
     * Failure beeps sit in the second half of Beep. With n values, entry k maps to k + n/2. If the
     * player can't be created, no sound plays. Otherwise the completion listener releases it after
     * playback.
     */
    public void playSound(Context context, boolean actionSuccess, Pref pref) {
        Beep beep = Beep.SINGLE;

        if (!actionSuccess)
            beep = Beep.values()[beep.ordinal() + Beep.values().length / 2];

        MediaPlayer mp = MediaPlayer.create(context, beep.getAudio());

        if (mp == null) {
            return;
        }

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    public int getMaxVolume(AudioManager audio) {
        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolume(AudioManager audio) {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Clamps the music stream to its maximum. It returns true only when it had to lower the
     * volume.
     */
    public boolean limitVolume(Context context) {
        boolean limited = true;
        setAudioManager(context);

        int maxVolume = getMaxVolume(audioManager);

        if (maxVolume < getCurrentVolume(audioManager)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
        } else {
            limited = false;
        }

        return limited;
    }

    /**
     * Reuses the first AudioManager obtained, whichever context later calls pass.
     */
    private void setAudioManager(Context context) {
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Errors from the telephony call go to the caller. Every caller catches Exception and Error.
     * The beep plays only after the call ends without throwing.
     */
    private void endCall(Pref pref)
            throws Exception, Error {
        MainService.getInstance().telephonyService.endCall();
        if (PrefManager.getInstance(context).getPrefBoolean(Pref.FEEDBACK_PHONE))
            playSound(context, pref);
    }

    /**
     * Blocks the calling thread for 150 ms between repeated actions. An interrupt just ends the
     * wait early.
     */
    private void sleep() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException ignored) {
        }
    }
}
