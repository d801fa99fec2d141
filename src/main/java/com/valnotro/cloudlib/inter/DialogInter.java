/*
 * Dialog callbacks: entered text on input, or a cancel notice.
 */
package com.valnotro.cloudlib.inter;

public interface DialogInter {
    void onInput(String text);
    void onCancle();
}
