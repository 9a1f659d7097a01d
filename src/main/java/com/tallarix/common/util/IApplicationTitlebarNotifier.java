/*
 * Single-method callback taking a value of type T to apply.
 */
package com.tallarix.common.util;

public interface IApplicationTitlebarNotifier<T> {
    
    void performUpdate(T value);
}
