// Stand-in for iFlytek's update kinds.
package com.iflytek.autoupdate;

public enum UpdateType {
    NoNeed, Optional, Force
}
