/*
 * Keeps one key manager per device that reports key presses and completed touches to registered
 * listeners, then passes each event on to the KeyGeneric behaviour. getInstance creates a manager
 * on first use, stores it in a static map keyed by DeviceIF and installs it as that device's key
 * manager. Key methods notify listeners before forwarding. Touch downs are pushed onto a stack and
 * reported only when a touch up pops them, so listeners see one touch per down-up pair.
 */
package com.mc.phonescout.tutorial.managers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.KeyGeneric;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TutorialKeyManager extends KeyGeneric {

    /**
     * Synchronized so listeners can be added or removed from other threads; notification iterates
     * over an array copy, so a listener may unregister itself during a callback.
     */
    private final Set<TutorialKeyStrokeListener> m_keyStrokeListeners = Collections.synchronizedSet(new HashSet<TutorialKeyStrokeListener>());
    // touch down events waiting for their matching touch up
    private Stack<TouchDownEvent> m_touchDownEventStack = new Stack<TouchDownEvent>();

    /**
     * Shared across all devices; the constructor is private, so getInstance is the only way to
     * obtain a manager.
     */
    private static final Map<DeviceIF, TutorialKeyManager> m_instances = Collections.synchronizedMap(new HashMap<DeviceIF, TutorialKeyManager>());

    private TutorialKeyManager(DeviceIF deviceIF) {
        super(deviceIF, deviceIF.getDevice());
    }

    public void addKeyStrokeListener(TutorialKeyStrokeListener keyStrokeListener) {
        if (keyStrokeListener != null) {
            m_keyStrokeListeners.add(keyStrokeListener);
        }
    }

    public void removeKeyStrokeListener(TutorialKeyStrokeListener keyStrokeListener) {
        if (keyStrokeListener != null) {
            m_keyStrokeListeners.remove(keyStrokeListener);
        }
    }

    @Override
    public void sendFastKey(String vkeyCode) {

        // Fast keys are reported with modifierPressed false, as are keys from
        // sendKeyboardDownAndUp; only sendKeyboardDown reports true.
        fireKeyStroke(vkeyCode, false);

        super.sendFastKey(vkeyCode);

    }

    // records the down event so the matching touch up can report it
    @Override
    public synchronized void sendTouchDown(int x, int y, boolean shiftKeyDown) {
        m_touchDownEventStack.push(new TouchDownEvent(x, y, shiftKeyDown));
        super.sendTouchDown(x, y, shiftKeyDown);
    }

    @Override
    // fires a touch stroke for the last recorded down event
    public void sendTouchUp(int x, int y) {

        // The popped down event supplies the position and modifier, not the up's own coordinates:
        // a down at (10,20) released at (30,40) reaches listeners as (10,20). An up with no
        // pending down notifies no one but is still forwarded.
        if (!m_touchDownEventStack.isEmpty()) {
            TouchDownEvent lastTouchDownEvent = m_touchDownEventStack.pop();
            fireTouch(lastTouchDownEvent.x, lastTouchDownEvent.y, lastTouchDownEvent.shiftKeyDown);
        }
        super.sendTouchUp(x, y);
    }


    @Override
    // fires a touch stroke for the last recorded down event
    public synchronized void sendTouchUp() {

        // Pairs like the two-argument version: the most recent down is reported, so nested downs
        // are matched last-in, first-out.
        if (!m_touchDownEventStack.isEmpty()) {
            TouchDownEvent lastTouchDownEvent = m_touchDownEventStack.pop();
            fireTouch(lastTouchDownEvent.x, lastTouchDownEvent.y, lastTouchDownEvent.shiftKeyDown);
        }
        super.sendTouchUp();
    }

    @Override
    public synchronized void sendKeyboardDownAndUp(String vkeyCode) {
        fireKeyStroke(vkeyCode, false);

        super.sendKeyboardDownAndUp(vkeyCode);
    }

    @Override
    public synchronized void sendKeyboardDown(String vkeyCode) {

        fireKeyStroke(vkeyCode, true);

        super.sendKeyboardDown(vkeyCode);
    }

    public static TutorialKeyManager getInstance(DeviceIF deviceIF) {

        TutorialKeyManager result = m_instances.get(deviceIF);
        if (result == null) {
            result = new TutorialKeyManager(deviceIF);
            m_instances.put(deviceIF, result);
            deviceIF.setKeyManager(result);
        }

        return result;
    }

    private void fireKeyStroke(String vKey, boolean modifierPressed) {
        for (TutorialKeyStrokeListener tutorialKeyStrokeListener : m_keyStrokeListeners.toArray(new TutorialKeyStrokeListener[0])) {
            tutorialKeyStrokeListener.notifyKeyStroke(vKey, modifierPressed);
        }
    }

    private void fireTouch(int x, int y, boolean modifierPressed) {
        for (TutorialKeyStrokeListener tutorialKeyStrokeListener : m_keyStrokeListeners.toArray(new TutorialKeyStrokeListener[0])) {
            tutorialKeyStrokeListener.notifyTouchStroke(x, y, modifierPressed);
        }
    }

    // position and modifier state of a touch down event
    private static class TouchDownEvent {
        int x, y;
        boolean shiftKeyDown;

        TouchDownEvent(int x, int y, boolean shiftKeyDown) {
            this.x = x;
            this.y = y;
            this.shiftKeyDown = shiftKeyDown;
        }

    }

}
