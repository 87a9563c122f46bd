package com.dradalix.pbx.interfaces;

/**
 * Receives the character of the dialpad key that was pressed.
 */
public interface DialpadCallback {
    void clickedCharacter(String character);
}
