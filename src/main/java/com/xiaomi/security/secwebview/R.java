package com.xiaomi.security.secwebview;

final public class R {
    private R() {
    }
}
