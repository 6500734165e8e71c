/*
 * A Handler that casts each message's obj to a Bundle, then passes it with the stored outer object
 * to one of three static methods of s for codes 101, 102 or 103, and ignores other codes.
 */
package com.huawei.hms.update.e;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class t extends Handler {

    final s a;

    t(s outer) {
        this.a = outer;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = (Bundle) msg.obj;
        switch (msg.what) {
            case 101:
                s.access$7300(a, data);
                break;
            case 102:
                s.access$7900(a, data);
                break;
            case 103:
                s.access$9300(a, data);
                break;
            default:
                // do nothing
                break;
        }
    }
}
