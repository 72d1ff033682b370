/*
 * Represents a store special event: it checks whether the event is running against a
 * server-adjusted clock, and turns its JSON strategy of [threshold, reward] pairs into a reward
 * for a given amount. Pair values are multiplied by 100 and rounded to ints, so amounts are
 * compared in hundredths. calculateDiscount adds up the rewards of all valid events for one total.
 */
package com.evlerio.reader.domain.store;

import android.content.Context;
import android.util.Pair;

import com.evlerio.readercore.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DkStoreSpecialEvent {
    private final DkStoreSpecialEventInfo mEventInfo;

    public DkStoreSpecialEvent(DkStoreSpecialEventInfo eventInfo) {
        mEventInfo = eventInfo;
    }

    public String getEventName() {
        return mEventInfo.mEventName;
    }

    public boolean isEventVaild() {
        long diff = mEventInfo.mServerTime - mEventInfo.mClientTime;
        long currentTime = System.currentTimeMillis();
        // Now is moved back by the server-minus-client offset before the inclusive start/end
        // check.
        currentTime -= diff;

        return mEventInfo.mStartTime <= currentTime && currentTime <= mEventInfo.mEndTime;
    }

    public Pair<String, Integer> getEventDescription(Context context, int cardMoney) {
        try {
            JSONArray buffer = mEventInfo.mStrategy;
            int[][] strategy = new int[buffer.length()][2];
            int[] startRule = {0, 0};
            for (int i = 0; i < buffer.length(); i++) {
                JSONArray item = buffer.getJSONArray(i);
                strategy[i][0] = (int) Math.round(item.getDouble(0) * 100);
                strategy[i][1] = (int) Math.round(item.getDouble(1) * 100);
                // Keeps the largest threshold not above cardMoney; the strict less-than means the
                // first of two equal thresholds wins.
                if (cardMoney >= strategy[i][0] && startRule[0] < strategy[i][0]) {
                    startRule = strategy[i];
                }
            }
            // A zero threshold means no rule applied; this, like a JSON error, returns null.
            if (startRule[0] != 0) {
                // Integer division pays per full multiple: thresholds 10000/1000 and 20000/3000
                // with cardMoney 45000 pick 20000, giving 2*3000 = 6000.
                int finalMoney = (cardMoney / startRule[0]) * startRule[1];
                String desc = String.format(context.getString(R.string.store__shopping_cart_payment_view__special_event),
                        startRule[0] / 100.0f, startRule[1] / 100.0f);
                return new Pair<>(desc, finalMoney);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static float calculateDiscount(Context context, List<DkStoreSpecialEvent> events, int totalProductDeposit) {
        float discount = 0.0f;
        if(events != null) {
            for(DkStoreSpecialEvent event: events) {
                if(event.isEventVaild()) {
                    Pair<String, Integer> eventDiscount = event.getEventDescription(context, totalProductDeposit);
                    if(eventDiscount != null) {
                        discount += eventDiscount.second;
                    }
                }
            }
        }

        return discount;
    }
}
