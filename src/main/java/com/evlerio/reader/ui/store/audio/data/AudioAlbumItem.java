/*
 * Feed item for an audio album ad: on top of the AdItem fields it copies the description, the
 * audio play count and the total from the ad's data info, and compares those three when deciding
 * whether two items show the same content.
 */
package com.evlerio.reader.ui.store.audio.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class AudioAlbumItem extends AdItem {
    public int playCount;
    public int albumCount;
    public String desc;

    public AudioAlbumItem(@NonNull Advertisement data, String refName) {
        super(data, refName);
        desc = data.desc;
        playCount = data.getAudioBookPlayCount();
        // The total falls back to 0 when the ad carries no data info.
        albumCount = null == data.dataInfo ? 0 : data.dataInfo.total;
    }

    @Override
    public boolean areContentsTheSame(FeedItem other) {
        if (!super.areContentsTheSame(other)) {
            return false;
        }

        if (!(other instanceof AudioAlbumItem)) {
            return false;
        }

        AudioAlbumItem audioAlbumItem = (AudioAlbumItem) other;
        return playCount == audioAlbumItem.playCount &&
                albumCount == audioAlbumItem.albumCount &&
                TextUtils.equals(desc, audioAlbumItem.desc);
    }
}
