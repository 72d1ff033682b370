// Stand-in for the Mibi payment SDK's home-page grid task: the grid's entries.
package com.xiaomi.payment.task.rxjava;

import com.xiaomi.payment.data.EntryData;

import java.util.ArrayList;

public class RxHomePageGridTask {
    public static class Result {
        public ArrayList<EntryData> mEntries = new ArrayList<>();
    }
}
