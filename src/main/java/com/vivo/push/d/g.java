package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

final class g implements Runnable {
    final d b;
    final IPushRequestCallback a;

    g(d owner, IPushRequestCallback callback) {
        this.b = owner;
        this.a = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        u.b("delete all profileIds");
        d.access$2100(this.b, "", this.a, 3);
    }
}
