package com.evlerio.reader.domain.statistics.dailystats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reading session of one book: how long the book took to open, when reading started and ended, and how it
 * was left.
 */
public class StatOpenBook extends StatEventBase {
    private static final long serialVersionUID = 1L;

    public long openTime;
    public long closeTime;
    public long bookOpenTime;
    public String bookId;
    public String bookType;
    public String bookStatus;
    public int exit;
    public int autoBuyCount;
    public int autoBuyPrice;
    public String traceId;

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("open_time", openTime);
        json.put("close_time", closeTime);
        json.put("book_open_time", bookOpenTime);
        json.put("book_id", bookId);
        json.put("book_type", bookType);
        json.put("book_status", bookStatus);
        json.put("exit", exit);
        json.put("auto_buy_count", autoBuyCount);
        json.put("auto_buy_price", autoBuyPrice);
        json.put("trace_id", traceId);
        return json;
    }
}
