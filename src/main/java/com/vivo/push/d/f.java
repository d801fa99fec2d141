/*
 * Wraps one deferred request in a Runnable that keeps an owner, profile id and callback. run()
 * passes "delete profileId" to u.b, then forwards all three to d.access$2100 with the value 2.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

final class f implements Runnable {
    final d owner;
    final String profileId;
    final IPushRequestCallback callback;

    f(d owner, String profileId, IPushRequestCallback callback) {
        this.owner = owner;
        this.profileId = profileId;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        u.b("delete profileId");
        d.access$2100(this.owner, this.profileId, this.callback, 2);
    }
}
