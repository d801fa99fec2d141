/*
 * Wraps one deferred request in a Runnable that keeps only an owner and callback. run() passes
 * "delete all profileIds" to u.b, then calls d.access$2100 with an empty id and the value 3.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

final class g implements Runnable {
    final d owner;
    final IPushRequestCallback callback;

    g(d owner, IPushRequestCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        u.b("delete all profileIds");
        d.access$2100(this.owner, "", this.callback, 3);
    }
}
