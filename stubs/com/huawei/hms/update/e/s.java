// Stand-in for the HMS update dialog class whose handler t.java is: the three steps it dispatches
// to only record the bundle they were given (no HMS update service on this host).
package com.huawei.hms.update.e;

import android.os.Bundle;

class s {
    Bundle last;
    int step;

    private void onStep(int step, Bundle data) {
        this.step = step;
        this.last = data;
    }

    static void access$7300(s outer, Bundle data) {
        outer.onStep(101, data);
    }

    static void access$7900(s outer, Bundle data) {
        outer.onStep(102, data);
    }

    static void access$9300(s outer, Bundle data) {
        outer.onStep(103, data);
    }
}
