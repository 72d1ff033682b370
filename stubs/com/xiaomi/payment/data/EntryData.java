// Stand-in for the Mibi payment SDK's home-page entry: its id, title and link.
package com.xiaomi.payment.data;

public class EntryData {
    public String mId = "";
    public String mTitle = "";
    public String mUrl = "";
}
