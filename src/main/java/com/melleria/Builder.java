/*
 * Contract for builders whose build() creates and returns a T.
 */
package com.melleria;

public interface Builder<T> {
    T build();
}
