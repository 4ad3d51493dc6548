/*
 * Tracks up to 21 logical keys, each in one of four states: 1 for pressed since the last update, 2
 * for held, -1 for released since the last update, and 0 for idle. Key events call press and
 * release, which map codes through keyToIndex and queue an edge in pendingState when the opposite
 * edge has not yet been seen. Each call to update applies the queued values and ages 1 to 2 and -1
 * to 0. startDebounce blocks new presses for 300 ms.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class KeyState {
    /**
     * These are the values getState returns; pendingState holds an edge that arrived before the
     * previous one was consumed by update.
     */
    private byte[] currentState = new byte[21];
    private byte[] pendingState = new byte[21];
    private byte tick;
    private long pressTime;
    private boolean debouncing;
    private static KeyState instance = new KeyState();

    public static KeyState getInstance() {
        return instance;
    }

    private KeyState() {
        reset();
        debouncing = false;
    }

    /**
     * If a release still shows as -1, the press waits in pendingState so the release is seen for
     * one update first.
     */
    public void press(int key) {
        if (debouncing) {
            // The first press after 300 ms ends the debounce and is handled; earlier presses are
            // dropped.
            if ((System.currentTimeMillis() - pressTime) > 300) {
                debouncing = false;
                pressTime = 0;
            } else {
                return;
            }
        }
        byte index = keyToIndex(key);
        if (index > -1) {
            tick = 0;
            if (currentState[index] == -1) {
                pendingState[index] = 1;
            } else {
                currentState[index] = 1;
                pendingState[index] = 0;
            }
        }
    }

    /**
     * Example: press and release before any update leave 1 now and -1 pending; the next update
     * shows -1 and the one after shows 0, so a quick tap is not lost.
     */
    public void release(int key) {
        byte index = keyToIndex(key);
        if (index > -1) {
            if (currentState[index] == 1) {
                pendingState[index] = -1;
            } else {
                currentState[index] = -1;
                pendingState[index] = 0;
            }
        }
    }

    public byte getState(byte index) {
        return currentState[index];
    }

    public void update() {
        tick++;
        // Every index takes the pending and held steps.
        for (int i = 0; i < currentState.length; i++) {
            if (pendingState[i] == 0) {
                if (currentState[i] == 1) {
                    currentState[i] = 2;
                } else if (currentState[i] == -1) {
                    currentState[i] = 0;
                }
            } else {
                currentState[i]= pendingState[i];
                pendingState[i] = 0;
            }
        }
        // Slots 8, 9 and 10 are cleared after every update, so a press there can only be read
        // until the next update.
        currentState[8] = 0;
        currentState[9] = 0;
        currentState[10] = 0;
    }

    public void startDebounce() {
        pressTime = System.currentTimeMillis();
        debouncing = true;
    }

    public void reset() {
        tick = 0;
        for (int i = 0; i < 21; i++) {
            currentState[i] = 0;
            pendingState[i] = 0;
        }
    }

    /**
     * Arrow keys share slots 0 to 3 and 7 with number keys 2, 8, 4, 6 and 5; codes -6 and -7 go to
     * slots 8 and 9.
     */
    private byte keyToIndex(int key) {
        int index = -1;
        // Unmatched codes give -1 and are ignored.
        switch (key) {
            case -7:
                index = 9;
                break;
            case -6:
                index = 8;
                break;
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                index = 0;
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                index = 2;
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                index = 3;
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                index = 1;
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                index = 7;
                break;
            case Canvas.KEY_NUM0:
                index = 11;
                break;
            case Canvas.KEY_NUM1:
                index = 5;
                break;
            case Canvas.KEY_NUM3:
                index = 4;
                break;
            case Canvas.KEY_NUM7:
                index = 18;
                break;
            case Canvas.KEY_NUM9:
                index = 6;
                break;
        }
        return (byte) index;
    }
}
