package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;
import android.util.Pair;

import com.evlerio.reader.domain.store.DkStoreFiction;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the shelf keeps of a serial (fiction, comic or audio) from the store: prices, flags, fee
 * text, owner and authorised devices, the audio fields, and the reader's auto-pay choice (account
 * uuid and choice). Stored as the JSON of toString() in the books table.
 */
public class SerialDetail {
    public float mEntirePrice = 0f;
    public boolean mHasAds = false;
    public int mAdTime = 0;
    public boolean mIsVipFree = false;
    public boolean mIsVipDiscount = false;
    public boolean mIsUserVip = false;
    public boolean mAllowFreeRead = false;
    public boolean mIsFinished = false;
    public long mUpdateTime = 0;
    public String mFeeDesc = "";
    public int mFeeMode = 0;
    public int mOwner = -1;
    public List<Integer> mAuthDevice = null;
    public String mOuterId = "";
    public String mPublisherId = "";
    public String mSpeaker = "";
    public boolean mEncrypted = false;
    public Pair<String, Boolean> mAllowAutoPay = null;

    public SerialDetail() {
    }

    public SerialDetail(DkStoreFictionDetail detail) {
        DkStoreFiction fiction = detail.getFiction();
        mEntirePrice = fiction.getSpecialPrice();
        mHasAds = fiction.getHasAds();
        mIsVipFree = fiction.isVipFree();
        mIsVipDiscount = fiction.isVipDiscount();
        mIsFinished = fiction.isFinish();
        mUpdateTime = fiction.getUpdateDate() == null ? 0 : fiction.getUpdateDate().getTime().getTime();
        mAllowFreeRead = detail.allowFreeRead();
        mOwner = detail.getOwner();
        mAuthDevice = detail.getAuthDeviceList() == null ? null : new ArrayList<Integer>(detail.getAuthDeviceList());
        mIsUserVip = com.evlerio.reader.domain.cloud.DkUserPrivilegeManager.get().isCurrentUserVip();
        // Fields only the raw item carries (audio and fee data) are read from its JSON when kept.
        String raw = detail.getDetailInfo() == null ? null : detail.getDetailInfo().json;
        if (!TextUtils.isEmpty(raw)) {
            try {
                JSONObject json = new JSONObject(raw);
                mAdTime = json.optInt("ad_time", mAdTime);
                mFeeDesc = json.optString("fee_desc", mFeeDesc);
                mFeeMode = json.optInt("fee_mode", mFeeMode);
                mOuterId = json.optString("outer_id", mOuterId);
                mPublisherId = json.optString("publisher_id", mPublisherId);
                mSpeaker = json.optString("speaker", mSpeaker);
                mEncrypted = json.optBoolean("encrypted", mEncrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public SerialDetail(String serialized) {
        if (TextUtils.isEmpty(serialized)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(serialized);
            mEntirePrice = (float) json.optDouble("entire_price", 0);
            mHasAds = json.optBoolean("has_ads", false);
            mAdTime = json.optInt("ad_time", 0);
            mIsVipFree = json.optBoolean("vip_free", false);
            mIsVipDiscount = json.optBoolean("vip_discount", false);
            mIsUserVip = json.optBoolean("user_vip", false);
            mAllowFreeRead = json.optBoolean("allow_free_read", false);
            mIsFinished = json.optBoolean("finished", false);
            mUpdateTime = json.optLong("update_time", 0);
            mFeeDesc = json.optString("fee_desc", "");
            mFeeMode = json.optInt("fee_mode", 0);
            mOwner = json.optInt("owner", -1);
            JSONArray devices = json.optJSONArray("auth_device");
            if (devices != null) {
                mAuthDevice = new ArrayList<Integer>();
                for (int i = 0; i < devices.length(); i++) {
                    mAuthDevice.add(devices.optInt(i));
                }
            }
            mOuterId = json.optString("outer_id", "");
            mPublisherId = json.optString("publisher_id", "");
            mSpeaker = json.optString("speaker", "");
            mEncrypted = json.optBoolean("encrypted", false);
            if (json.has("auto_pay_account")) {
                mAllowAutoPay = Pair.create(json.optString("auto_pay_account"), json.optBoolean("auto_pay", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("entire_price", (double) mEntirePrice);
            json.put("has_ads", mHasAds);
            json.put("ad_time", mAdTime);
            json.put("vip_free", mIsVipFree);
            json.put("vip_discount", mIsVipDiscount);
            json.put("user_vip", mIsUserVip);
            json.put("allow_free_read", mAllowFreeRead);
            json.put("finished", mIsFinished);
            json.put("update_time", mUpdateTime);
            json.put("fee_desc", mFeeDesc);
            json.put("fee_mode", mFeeMode);
            json.put("owner", mOwner);
            if (mAuthDevice != null) {
                JSONArray devices = new JSONArray();
                for (Integer device : mAuthDevice) {
                    devices.put(device.intValue());
                }
                json.put("auth_device", devices);
            }
            json.put("outer_id", mOuterId);
            json.put("publisher_id", mPublisherId);
            json.put("speaker", mSpeaker);
            json.put("encrypted", mEncrypted);
            if (mAllowAutoPay != null) {
                json.put("auto_pay_account", mAllowAutoPay.first);
                json.put("auto_pay", mAllowAutoPay.second.booleanValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
