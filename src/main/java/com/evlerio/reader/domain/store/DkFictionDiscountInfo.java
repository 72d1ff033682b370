/*
 * Holds per-chapter discount records parsed from a JSON array and answers questions about them:
 * whether a chapter is discounted now, its discounted price, the earliest end or latest start
 * time, the discount figure and how many records remain valid. Records come in through from or
 * either constructor, and toString writes them back as a JSON array of objects that the JSONArray
 * constructor accepts again. Record times are compared with the current time in seconds, while the
 * two time getters return milliseconds.
 */
package com.evlerio.reader.domain.store;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DkFictionDiscountInfo {
    public boolean amomentPurchased;
    public DkFictionChapterDiscountInfo[] ficitonChapterDiscountInfos;

    /**
     * Returns null instead of throwing when the text is not a JSON array or any element fails to
     * parse, so callers must check for null.
     */
    public static DkFictionDiscountInfo from(String discountInfo) {
        try {
            JSONArray jsonArray = new JSONArray(discountInfo);
            return new DkFictionDiscountInfo(jsonArray);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty array leaves the default empty array in place, so the field is not left null by
     * this constructor.
     */
    public DkFictionDiscountInfo(DkFictionChapterDiscountInfo[] infos) {
        this.ficitonChapterDiscountInfos = new DkFictionChapterDiscountInfo[0];
        this.amomentPurchased = false;
        if (infos.length > 0) {
            this.ficitonChapterDiscountInfos = infos;
        }
    }

    public DkFictionDiscountInfo(JSONArray jsonArray) throws JSONException {
        this.ficitonChapterDiscountInfos = new DkFictionChapterDiscountInfo[0];
        this.amomentPurchased = false;
        DkFictionChapterDiscountInfo[] infos = new DkFictionChapterDiscountInfo[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            // Elements may be JSON objects or strings holding object text, which are parsed first;
            // any other element type aborts the whole parse.
            Object obj = jsonArray.get(i);
            if (obj instanceof JSONObject) {
                infos[i] = new DkFictionChapterDiscountInfo((JSONObject) obj);
            } else if (obj instanceof String) {
                infos[i] = new DkFictionChapterDiscountInfo(new JSONObject((String) obj));
            } else {
                throw new JSONException("Value at " + i + "exception");
            }
        }
        if (infos.length > 0) {
            this.ficitonChapterDiscountInfos = infos;
        }
    }

    /**
     * Takes the largest mStartTime, in seconds, and converts it to milliseconds; with no records
     * the result is 0, and start times 100 and 250 give 250000.
     */
    public long getLastCreateTime() {
        long lastCreateTime = 0;
        for (DkFictionChapterDiscountInfo info : this.ficitonChapterDiscountInfos) {
            if (info.mStartTime > lastCreateTime) {
                lastCreateTime = info.mStartTime;
            }
        }
        return lastCreateTime * 1000;
    }

    /**
     * Returns the price of the first record for this chapter whose end time is still ahead;
     * matching but expired records are skipped, and -1 means no active discount.
     */
    public int getChapterDiscountPrice(String chapterId) {
        int price = -1;
        int i = 0;
        while (true) {
            if (i < this.ficitonChapterDiscountInfos.length) {
                DkFictionChapterDiscountInfo info = this.ficitonChapterDiscountInfos[i];
                if (info.mEndTime <= System.currentTimeMillis() / 1000 || !TextUtils.equals(info.mChapterId, chapterId)) {
                    i++;
                } else {
                    price = info.mPrice;
                    break;
                }
            } else {
                break;
            }
        }
        return price;
    }

    /**
     * If a record fails to convert, the records added before it are still returned; the exception
     * is only printed.
     */
    public String toString() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (DkFictionChapterDiscountInfo info : this.ficitonChapterDiscountInfos) {
                String infoString = info.toString();
                jsonArray.put(new JSONObject(infoString));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public long getDiscountEndTime() {
        // An empty list excludes no chapter.
        return getDiscountEndTime(new LinkedList());
    }

    /**
     * Takes the earliest end time among valid records, in milliseconds, or 0 when none remain; end
     * times 300 and 200 yield 200000.
     */
    public long getDiscountEndTime(List<String> freeIds) {
        List<DkFictionChapterDiscountInfo> infos = getValidInfos(freeIds);
        long endTime = 0;
        if (infos.size() > 0) {
            endTime = infos.get(0).mEndTime;
            for (DkFictionChapterDiscountInfo info : infos) {
                if (info.mEndTime < endTime) {
                    endTime = info.mEndTime;
                }
            }
        }
        return endTime * 1000;
    }

    /**
     * Zero values are passed over until a nonzero one is found; after that, positive values can
     * only raise it, so discounts 0, 80 and 90 give 90.
     */
    public int getDiscountNumber() {
        int discount = 0;
        for (DkFictionChapterDiscountInfo info : this.ficitonChapterDiscountInfos) {
            if (discount == 0) {
                discount = info.mDiscount;
            }
            if (discount > 0 && info.mDiscount > 0) {
                discount = Math.max(discount, info.mDiscount);
            }
        }
        return discount;
    }

    public int getValideInfoNum() {
        return getValideInfoNum(new LinkedList());
    }

    public int getValideInfoNum(List<String> freeIds) {
        List<DkFictionChapterDiscountInfo> infos = getValidInfos(freeIds);
        return infos.size();
    }

    /**
     * Uses the same match rule as getChapterDiscountPrice, reporting whether a match exists.
     */
    public boolean checkChapterIsDiscount(String chapterId) {
        boolean isDiscount = false;
        DkFictionChapterDiscountInfo[] discountInfos = this.ficitonChapterDiscountInfos;
        int length = discountInfos.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            DkFictionChapterDiscountInfo info = discountInfos[i];
            if (info.mEndTime <= System.currentTimeMillis() / 1000 || !TextUtils.equals(info.mChapterId, chapterId)) {
                i++;
            } else {
                isDiscount = true;
                break;
            }
        }
        return isDiscount;
    }

    public ArrayList<DkFictionChapterDiscountInfo> getValidInfos(List<String> freeIds) {
        ArrayList<DkFictionChapterDiscountInfo> valids = new ArrayList<>();
        for (DkFictionChapterDiscountInfo info : this.ficitonChapterDiscountInfos) {
            // A record is valid when its chapter is not in freeIds and it ends after now; a record
            // ending exactly at the current second counts as expired.
            if (!freeIds.contains(info.mChapterId) && info.mEndTime > System.currentTimeMillis() / 1000) {
                valids.add(info);
            }
        }
        return valids;
    }
}
