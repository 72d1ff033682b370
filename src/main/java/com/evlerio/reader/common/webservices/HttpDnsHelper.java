/*
 * Keeps a per-host table of IP address lists, grouped under the keys BGP, CMC, CTC and CUC, and
 * hands out one address for a host when lookups are switched on. startup must run before get
 * returns anything but null. setStatus(true) turns lookups on, and setIpMappingInfo fills the
 * table from JSON. getIpByHost first checks that the host is in the table. It then builds a
 * candidate list, preferring the SIM operator's group on mobile networks and falling back to BGP,
 * and picks one entry at random.
 */
package com.evlerio.reader.common.webservices;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.reader.common.network.NetworkMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDnsHelper implements Singleton {
    private static final Object mLock = new Object();
    private boolean mStatus = false;
    private String mOperator = "";
    /**
     * Host name to (group key to address list); readers copy the reference but the map is shared
     * with setIpMappingInfo writers.
     */
    private ConcurrentHashMap<String, Map<String, List<String>>> mTable;
    private static volatile HttpDnsHelper sInstance = null;

    private HttpDnsHelper(Context context) {
        mTable = new ConcurrentHashMap<>();
        mOperator = getOperator(context);
    }

    /**
     * Only the first call creates the instance, so the operator is read once from the first
     * context and never refreshed.
     */
    public static synchronized void startup(Context context) {
        if (sInstance == null) {
            sInstance = new HttpDnsHelper(context);
        }
    }

    public static synchronized HttpDnsHelper get() {
        return sInstance;
    }

    public boolean getSwitch() {
        return mStatus;
    }

    public void setStatus(boolean status) {
        mStatus = status;
    }

    /**
     * Each array element replaces any earlier entry for its Domain, and hosts absent from the new
     * data keep their old entries. A missing "data" key or a non-string address makes a call
     * throw, which is swallowed here, leaving entries stored before the failure in place.
     */
    public void setIpMappingInfo(String ipMappingInfo) {
        try {
            JSONObject jsonObject = new JSONObject(ipMappingInfo);
            JSONArray array = (JSONArray)jsonObject.get("data");
            if (array == null) {
                return;
            }
            for (int i = 0; i < array.length(); ++i) {
                Map<String, List<String>> ipList = new HashMap<>();
                JSONObject object = array.getJSONObject(i);
                String domain = object.optString("Domain");
                parseIpMapping(ipList, object, "BGP");
                parseIpMapping(ipList, object, "CMC");
                parseIpMapping(ipList, object, "CTC");
                parseIpMapping(ipList, object, "CUC");
                mTable.put(domain, ipList);
            }

        }
        catch (Throwable e) {
        }
    }

    /**
     * A group key is stored only when its array exists, so later lookups of an absent key get
     * null, which parseIpInfo ignores.
     */
    private void parseIpMapping(Map<String, List<String>> ipList, JSONObject jsonObject, String type) {
        List<String> list = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray(type);
        if (jsonArray != null) {
            for (int j = 0; j < jsonArray.length(); ++j) {
                list.add((String)jsonArray.opt(j));
            }
            ipList.put(type, list);
        }
    }

    /**
     * Returns "" for unknown hosts, when lookups are off, or when no group yields an address.
     */
    public String getIpByHost(String hostname) {
        if (!isMiHostname(hostname)) {
            return "";
        }
        return getSingleIp(getAuthorizedIpByHost(hostname));
    }

    /**
     * Returns null when disabled or empty, and otherwise a possibly empty list. For example, on
     * mobile with operator "46001" and CUC = [a, b], it returns [a, b]. With no CUC list, or on
     * Wi-Fi, it returns the BGP list.
     */
    private List<String> getAuthorizedIpByHost(String hostname) {
        if(TextUtils.isEmpty(hostname) || !getSwitch() || mTable.isEmpty()) {
            return null;
        }
        List<String> ipList = new ArrayList<>();
        ConcurrentHashMap<String, Map<String, List<String>>> table = mTable;
        if (table == null || table.isEmpty()) {
            return ipList;
        }
        Map<String, List<String>> ipMap = table.get(hostname);
        if (ipMap == null || ipMap.isEmpty()) {
            return ipList;
        }
        // On mobile networks prefer the carrier's own addresses, chosen by the SIM's MCC+MNC
        if (NetworkMonitor.get().isMobileConnected() && !TextUtils.isEmpty(getOperator())) {
            switch (getOperator()) {
                case "46000":
                case "46002":
                    parseIpInfo(ipMap.get("CMC"), ipList);
                    break;
                case "46001":
                    parseIpInfo(ipMap.get("CUC"), ipList);
                    break;

                case "46003":
                    parseIpInfo(ipMap.get("CTC"), ipList);
                    break;
                default:
                    break;
            }
        }
        if (ipList.size() == 0) {
            parseIpInfo(ipMap.get("BGP"), ipList);
        }
        return ipList;
    }

    private void parseIpInfo(List<String> ips, List<String> ipList) {
        if (ips != null && !ips.isEmpty()) {
            ipList.addAll(ips);
        }
    }

    /**
     * Math.random is in [0,1), so the index stays in range: with size 3 and random 0.7, 2.1
     * truncates to index 2.
     */
    private String getSingleIp(List<String> ipList) {
        if (ipList == null || ipList.size() <= 0) {
            return "";
        }
        int size = ipList.size();
        int index = (int)(Math.random() * size);
        return ipList.get(index);
    }

    private boolean isMiHostname(String hostName) {
        boolean isMiHostname = false;
        ConcurrentHashMap<String, Map<String, List<String>>> table = mTable;
        if (table == null || table.isEmpty()) {
            return false;
        }
        if (table.get(hostName) != null) {
            isMiHostname = true;
        }
        return isMiHostname;
    }

    private String getOperator() {
        return mOperator;
    }

    /**
     * Yields "" unless the SIM is ready, and an empty operator disables the carrier preference in
     * getAuthorizedIpByHost.
     */
    private String getOperator(Context context) {
        String operator = "";
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // 5 is TelephonyManager.SIM_STATE_READY
        if (telephonyManager != null && telephonyManager.getSimState() == 5) {
            operator = telephonyManager.getSimOperator();
        }
        return operator;
    }
}
