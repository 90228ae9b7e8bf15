/*
 * Operation that carries an Android Context supplied through its Builder and fixed after
 * construction, since the setter is private.
 */
package com.melleria.android.operations;

import android.content.Context;

import com.melleria.Operation;

abstract public class ContextOperation<E> extends Operation<E> {
    private Context context;

    public Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    protected ContextOperation(Builder<E> builder) {
        super(builder);
        setContext(builder.context);
    }

    public static abstract class Builder<E> extends Operation.Builder<E> {
        private Context context;

        /**
         * Lets subclass builders resolve string resources in their constructors; needs a non-null
         * context.
         */
        protected String getString(int id) {
            return context.getString(id);
        }

        public Builder(Context context) {
            this.context = context;
        }
    }
}
