/*
 * Declares one completion callback for subclasses to implement.
 */
package com.welvinia.magicpro.common;

public abstract class GenericListener {
    public abstract void onComplete();
}
