/*
 * History display modes, each tied to an integer position that can be mapped back to its mode.
 */
package com.melleria.android.timekeeper;

public  enum HistoryDisplay {
    Monthly(0), Weekly(1), Daily(2), Custom(3);

    int position;

    HistoryDisplay(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public static HistoryDisplay getDisplayModeByPosition(int position) {
        // Unknown positions fall back to Monthly, e.g. 5 returns Monthly.
        HistoryDisplay historyDisplay = Monthly;
        for(HistoryDisplay mode : HistoryDisplay.values()) {
            if (mode.position == position) {
                historyDisplay = mode;
                break;
            }
        }
        return historyDisplay;
    }
}
