/*
 * Four editor modes, each storing an int position from 0 to 3 matching its declaration order.
 */
package com.melleria.android.timekeeper;

public enum TimestampEditorMode {

    None(0),
    AtStart(1),
    AtEnd(2),
    Both(3);

    private int position;

    TimestampEditorMode(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position; 
    }

}
