// Stand-in for the Xiaomi analytics SDK: factory of actions.
package com.xiaomi.analytics;

public class Actions {
    public static AdAction newAdAction(String event) {
        return new AdAction(event);
    }
}
