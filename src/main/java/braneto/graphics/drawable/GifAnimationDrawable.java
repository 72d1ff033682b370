package braneto.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * An animation made of the frames of a GIF resource.
 */
public class GifAnimationDrawable extends AnimationDrawable {
    private static final int FRAME_MILLIS = 40;

    public GifAnimationDrawable() {
    }

    /**
     * Decodes the GIF raw resource into frames; false when it cannot be read.
     */
    public boolean load(Resources resources, int rawResId) {
        InputStream in = null;
        try {
            in = resources.openRawResource(rawResId);
            Movie movie = Movie.decodeStream(in);
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                return false;
            }
            int duration = Math.max(movie.duration(), FRAME_MILLIS);
            for (int t = 0; t < duration; t += FRAME_MILLIS) {
                Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                movie.setTime(t);
                movie.draw(new Canvas(frame), 0, 0);
                addFrame(new BitmapDrawable(resources, frame), FRAME_MILLIS);
            }
            setOneShot(false);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // nothing left to release
                }
            }
        }
    }
}
