/*
 * Holds an int state, starting at 0, and notifies registered observers, with an optional argument,
 * only when a set call actually changes the value.
 */
package com.cn21.flowcon.service;

import java.io.Serializable;
import java.util.Observable;

public final class ObservableState extends Observable implements Serializable {

    private int state = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        setStateAndNotify(state, null);
    }

    public void setStateAndNotify(int state, Object args) {
        if (this.state != state) {
            this.state = state;
            setChanged();
            notifyObservers(args);
        }
    }
}
