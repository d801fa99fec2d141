/*
 * Result callback specialised to String bodies, as RetrofitStringCallback delivers them.
 */
package com.valnotro.cloudlib.http.callback;

public interface StringCallback extends ResponseCallback<String> {
}
