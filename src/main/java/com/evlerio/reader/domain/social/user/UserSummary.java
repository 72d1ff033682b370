/*
 * Public profile numbers for one user: VIP flag, following, follower, note and favourite counts,
 * signature, ranking, verification text and relation. One constructor sets defaults for a bare id,
 * one starts from an account User, and one parses server JSON. toJSONObject writes the profile
 * fields back under the keys the JSON constructor reads, and copy overwrites every field from
 * another summary.
 */
package com.evlerio.reader.domain.social.user;

import android.text.TextUtils;

import com.evlerio.reader.domain.account.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSummary {
    public boolean mIsVip;
    public int mFollowingCount;
    public int mFollowerCount;
    public int mNoteCount;
    public int mFavouriteCount;
    public int mRelation;
    public String mUserId;
    public String mSignature;
    public float mRanking;
    public String mVerificationInfo;

    public UserSummary(String userId) {
        this.mUserId = userId;
        this.mIsVip = false;
        this.mRelation = 0;
        this.mSignature = "";
        this.mFollowingCount = 0;
        this.mFollowerCount = 0;
        this.mNoteCount = 0;
        this.mFavouriteCount = 0;
        this.mRanking = 0.0F;
        this.mVerificationInfo = "";
    }

    public UserSummary(User user) {
        this.mUserId = user.mUserId;
        // Only the id and VIP flag come from the User; every other field starts at its empty or
        // zero default.
        this.mIsVip = user.mIsVip;
        this.mRelation = 0;
        this.mSignature = "";
        this.mFollowingCount = 0;
        this.mFollowerCount = 0;
        this.mNoteCount = 0;
        this.mFavouriteCount = 0;
        this.mRanking = 0.0F;
        this.mVerificationInfo = "";
    }

    public UserSummary(String userId, JSONObject json) {
        this.mUserId = userId;
        // VIP only when is_vip equals 1; a missing key defaults to 0 and gives false.
        this.mIsVip = json.optInt("is_vip", 0) == 1;
        this.mSignature = json.optString("description");
        // The signature falls back to "intro" when "description" is missing or empty.
        if (TextUtils.isEmpty(this.mSignature)) {
            this.mSignature = json.optString("intro");
        }

        this.mFollowingCount = json.optInt("following_count", 0);
        this.mFollowerCount = json.optInt("follower_count", 0);
        this.mNoteCount = json.optInt("note_count", 0);
        this.mFavouriteCount = json.optInt("favourite_count", 0);
        // The double from JSON is narrowed to float; a missing key gives 0.0.
        this.mRanking = (float) json.optDouble("ranking", 0.0D);
        // mRelation is not set here, so it keeps the int default of 0.
        this.mVerificationInfo = json.optString("auth_info");
    }

    /**
     * mUserId and mRelation are not written. A summary rebuilt from this JSON gets its id from the
     * caller and its relation set back to 0.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("is_vip", this.mIsVip ? 1 : 0);
            json.put("following_count", this.mFollowingCount);
            json.put("follower_count", this.mFollowerCount);
            json.put("note_count", this.mNoteCount);
            json.put("favourite_count", this.mFavouriteCount);
            json.put("ranking", this.mRanking);
            // The signature goes under "description", the key the JSON constructor checks first,
            // so it round-trips even if "intro" was its source.
            json.put("description", this.mSignature);
            json.put("auth_info", this.mVerificationInfo);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Unlike toJSONObject, this copies all ten fields, including mUserId and mRelation.
     */
    public void copy(UserSummary user) {
        this.mUserId = user.mUserId;
        this.mIsVip = user.mIsVip;
        this.mRelation = user.mRelation;
        this.mSignature = user.mSignature;
        this.mFollowingCount = user.mFollowingCount;
        this.mFollowerCount = user.mFollowerCount;
        this.mNoteCount = user.mNoteCount;
        this.mFavouriteCount = user.mFavouriteCount;
        this.mRanking = user.mRanking;
        this.mVerificationInfo = user.mVerificationInfo;
    }
}
