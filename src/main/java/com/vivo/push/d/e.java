/*
 * Wraps one deferred request in a Runnable. The constructor stores the owner, profile id and
 * callback. run() passes "add profileId" to u.b, then hands all three to d.access$2100 with the
 * value 1.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

final class e implements Runnable {
    final d owner;
    final String profileId;
    final IPushRequestCallback callback;

    e(d owner, String profileId, IPushRequestCallback callback) {
        this.owner = owner;
        this.profileId = profileId;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        u.b("add profileId");
        d.access$2100(this.owner, this.profileId, this.callback, 1);
    }
}
