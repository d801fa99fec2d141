/*
 * Listener with a single argument-free onDestroy notification.
 */
package com.valnotro.cloudlib.inter;

public interface LibStatusInter {
    void onDestroy();
}
