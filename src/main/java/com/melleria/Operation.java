/*
 * Base for a unit of work on one item: process runs the subclass's processItem and, when that
 * reports success, onProcessed notifies the optional listener and then clears the item. The nested
 * Builder collects the item and listener that the constructor copies in.
 */
package com.melleria;

import java.util.EventListener;
import java.util.EventObject;

public abstract class Operation<E> {
    private E item;
    private OnPostProcessListener postProcessListener;

    public interface OnPostProcessListener extends EventListener {
        void onPostProcess(EventObject e);
    }

    public void process() {
        if (processItem()) onProcessed();
    }

    abstract protected boolean processItem();

    protected void onProcessed() {
        // The listener runs before the item is cleared, so it can still read getItem().
        if (postProcessListener != null) {
            postProcessListener.onPostProcess(new EventObject(this));
        }
        setItem(null);
    }

    public void setOnPostProcessListener(OnPostProcessListener listener) {
        this.postProcessListener = listener;
    }

    public E getItem() {
        return item;
    }

    public void setItem(E value) {
        item = value;
    }

    protected Operation(Builder<E> builder) {
        setItem(builder.item);
        setOnPostProcessListener(builder.postProcessListener);
    }

    /**
     * build() is left to concrete builders; the fields stay package-private so the Operation
     * constructor can read them.
     */
    public abstract static class Builder<E> implements com.melleria.Builder<Operation<E>> {
        OnPostProcessListener postProcessListener;
        E item;

        public Builder<E> setOnPostProcessListener(OnPostProcessListener postProcessedListener) {
           this.postProcessListener = postProcessedListener;
           return this;
        }

        public Builder<E> setItem(E item) {
           this.item = item;
           return this;
        }
    }
}
