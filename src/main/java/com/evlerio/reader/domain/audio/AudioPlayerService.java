/*
 * Gives bound clients the shared AudioPlayer itself, which works because it extends Binder.
 */
package com.evlerio.reader.domain.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioPlayerService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return AudioPlayer.get();
    }
}
