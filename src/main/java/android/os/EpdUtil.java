/*
 * Static helpers for an e-ink display that keep shared state in static fields and send commands to
 * a binder service looked up by the name in SERVICEMANAGER. setEpdDisplayStatus stores a status
 * and mirrors it into a system property. The pen pressure path uses two parallel tables:
 * setHandWriteStroke overwrites mCurrentStrokeWidth, and getStrokeWidth reads it by PRESSURES
 * thresholds. Each binder method looks up the service, writes the interface token and its
 * arguments, transacts with a fixed code, treats a non-zero first reply int as failure, and
 * recycles both parcels. Key events built here are only logged.
 */
package android.os;

import android.util.Log;
import android.util.Slog;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * {@hide}
 */

public class EpdUtil {

    public static final String TAG = "EpdUtil";
    public static final String SERVICEMANAGER = "SwtconControl";
    public static final String SERVICEMANAGER_TOKEN = "com.eink.swtcon.ISwtconControl";
    public static int mEpdStackID;
	public static int mEpdDisplayId;
    public static boolean mEpdLauncherStarted = false;
	public static int mDoubleScreenStatus = 0;
    public static String mEpdLauncherPackageName = "com.android.epdlauncher";
    /**
     * Private so that setEpdDisplayStatus is the only writer, which keeps this value and the
     * system property in step.
     */
    private static int mEpdCurrentDisplayStatus = 0;

    public static void setEpdDisplayStatus(int status) {
        mEpdCurrentDisplayStatus = status;
        // SystemProperties stores strings, so the int is concatenated into decimal text; for
        // example, status 2 becomes "2".
        SystemProperties.set("sys.eink.displayStatus", "" + mEpdCurrentDisplayStatus);
    }

    public static int getEpdDisplayStatus() {
        return mEpdCurrentDisplayStatus;
    }

    /**
     * Ascending thresholds; index j pairs with mCurrentStrokeWidth[j], so both arrays must keep
     * the same length of five.
     */
    public static final int[] PRESSURES = {1000, 2000,  3000, 4000, 5000};
    /**
     * Mutable shared table: setHandWriteStroke overwrites it and getStrokeWidth reads it.
     */
    public static float[] mCurrentStrokeWidth = {1, 2, 4, 6, 8};

    /**
     * Fills the caller's array in place and never touches mCurrentStrokeWidth. For five elements
     * it builds a ramp in float arithmetic: with globalWidth 10, i=0 gives 0.1, i=1 gives
     * 10*1.3*1/5+0.1 = 2.7, and i=4 gives 10.5. Any other length gets globalWidth in every slot.
     */
    static public void setStrokeWidthArray(float[] width, int globalWidth) {
        Log.i("ELKPRESS", "setStrokeWidthArray lenth:" + width.length + ","
                + PRESSURES.length);
        if (width.length == PRESSURES.length) {
            for (int i = 0; i < PRESSURES.length; i++) {
                width[i] = globalWidth * 1.3f * i / PRESSURES.length + 0.1f;
            }
        } else {
            for (int i = 0; i < width.length; i++) {
                width[i] = globalWidth;
            }
        }
    }

    /**
     * Returns the width of the first threshold strictly above the pressure. For example, 2500
     * stops at 3000 (index 2) and gives 4 with the default table, while exactly 1000 goes to index
     * 1. A pressure of 5000 or more matches no threshold and returns the fallback 4, whatever the
     * table holds.
     */
    static public float getStrokeWidth(float pressure) {
        float strokeWidth = 4;
        for (int j = 0; j < PRESSURES.length; j++) {
            if (pressure < PRESSURES[j]) {
                strokeWidth = mCurrentStrokeWidth[j];
                break;
            }
        }
        Log.i("ELKPRESS", "getStrokeWidth pressure:" + pressure + ", Ret:"
                + strokeWidth);

        return strokeWidth;
    }

	public static final int MODE_DU2 = 1;
	public static final int MODE_GC16 = 2;
	public static final int MODE_GLD16 = 5;
    public static final int MODE_A2 = 6;
    public static final int DITHER_0 = 0;
    public static final int DITHER_4 = 1;
    public static final int DEFAULT_STROKE = 4;
    public static final int GANGBI_STROKE = 7;
    public static final int MAOBI_STROKE = 20;
    /**
     * Base for the MODE+3, MODE+4 and MODE+7 transaction codes; the other calls use plain numeric
     * codes.
     */
    public static final int MODE = 0x5F4E5446; // '_' 'N' 'T' 'F'

    /**
     * First updates the local width table, then sends the setting to the service. A pressure_width
     * of exactly five entries with a negative strokeWidth is copied slot by slot; any other
     * strokeWidth fills every slot. This happens before validation and before the service lookup,
     * so the table stays changed even when false is returned.
     */
    public static boolean setHandWriteStroke(float strokeWidth, int group,
            int[] pressure, float[] pressure_width) {
        if (pressure_width != null && pressure_width.length == mCurrentStrokeWidth.length) {
            if (strokeWidth < 0) {
                for (int j = 0; j < PRESSURES.length; j++) {
                    mCurrentStrokeWidth[j] = pressure_width[j];
                    Log.i("ELKPRESS", "mCurrentStrokeWidth[" + j + "]="
                            + mCurrentStrokeWidth[j]);
                }
            } else {
                for (int j = 0; j < PRESSURES.length; j++) {
                    mCurrentStrokeWidth[j] = strokeWidth;
                }
            }
        }

        // Null when no service is registered under that name; the method then returns false
        // without building a parcel.
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must come first so that the receiving side can check the interface descriptor
        // before reading the arguments.
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);

        // Payload is strokeWidth, then a pair count, then that many (int pressure, float width)
        // pairs; a positive width sends a count of 0 and no pairs.
        if(strokeWidth > 0) {
            data.writeFloat(strokeWidth);
            // Only a positive width or exactly -1 reaches the service. Zero and other negatives
            // take the final else branch.
            data.writeInt(0);
        }
        else if (strokeWidth == -1) {
            // bad argument check
            if (group <= 0 || pressure == null || pressure_width == null ||
                pressure.length != pressure_width.length ||
                    group != pressure.length ||
                    pressure[0] <= 0 || pressure_width[0] <= 0) {
                Slog.e(TAG, "Illegal parameters while setting stroke width");
                // Both parcels come from a pool, so every early return recycles them.
                data.recycle();
                reply.recycle();
                return false;
            }

            // Pairwise checks require strictly increasing pressures and widths. For example,
            // pressures {1000,2000} with widths {1,3} pass, but widths {3,3} fail. The last
            // element is only checked by comparison, and it is positive because it exceeds earlier
            // positive values.
            for(int i = 0; i < group; ++i) {
                for(int j = i + 1; j < group; ++j) {
                    if (pressure[i] <= 0 ||
                        pressure_width[i] <= 0 ||
                        pressure[i] >= pressure[j] ||
                        pressure_width[i] >= pressure_width[j]) {
                        Slog.e(TAG, "Illegal parameters while setting pressures or widths,should be increased and can't less than 0!" +
                            "\npressure1=" + pressure[i] + ",pressure2=" + pressure[j] +
                            "; width1=" + pressure_width[i] + ",width2=" + pressure_width[j]);
                        data.recycle();
                        reply.recycle();
                        return false;
                    }
                }
            }

            data.writeFloat(strokeWidth);
            data.writeInt(group);
            for(int i = 0; i < group; ++i) {
                data.writeInt(pressure[i]);
                data.writeFloat(pressure_width[i]);
            }
        }
        else {
            Slog.e(TAG, "Illegal parameters while setting stroke width");
            data.recycle();
            reply.recycle();
            return false;
        }

        boolean result = true;
        try {
            // Synchronous call with flags 0. The reply's first int is a status code, where 0 means
            // success.
            binder.transact(MODE+7, data, reply, 0);
            if(reply.readInt() != 0) {
                Slog.e(TAG, "set stroke width failed!");
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "set handwriting stroke width failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * Sends 1 or 0 with code MODE+3. disableFastHandWrite uses its own code, 2001, with no
     * argument rather than this call with false.
     */
    public static boolean enableFastHandWrite(boolean enable) {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        data.writeInt(enable ? 1 : 0);

        boolean result = true;
        try {
            binder.transact(MODE+3, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "Failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

    /**
     * len counts groups of four ints, so points must hold at least len*4 values. For example, len
     * 2 writes the count 2 followed by eight ints.
     */
    public static boolean setHandWriteArea(int[] points, int len) {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        data.writeInt(len);

        for (int i = 0; i < len * 4; i++) {
            data.writeInt(points[i]);
        }

        boolean result = true;
        try {
            binder.transact(MODE+4, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "Failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

	/**
	 * Sends only the interface token, with code 2004; the reply status alone decides the result.
	 */
	public static boolean enableEinkForceUpdate() {
		 IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        boolean result = true;
        try {
            binder.transact(2004, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "Failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
	}

	/**
	 * No argument is written; code 2001 by itself selects the action.
	 */
	public static boolean disableFastHandWrite() {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);

        boolean result = true;
        try {
            binder.transact(2001, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "Failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

    /**
     * Writes 1 or 0 with code 2010. setEinkFinger has the same layout with code 2011.
     */
    public static boolean setEinkPen(boolean enable) {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        data.writeInt(enable ? 1 : 0);

        boolean result = true;
        try {
            binder.transact(2010, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "set eink dither failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

    public static boolean setEinkFinger(boolean enable) {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        data.writeInt(enable ? 1 : 0);

        boolean result = true;
        try {
            binder.transact(2011, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "set eink dither failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

    /**
     * Passes mode through unchecked with code 2000; any range check is left to the service.
     */
    public static boolean setEinkMode(int mode) {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        data.writeInt(mode);

        boolean result = true;
        try {
            binder.transact(2000, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "Failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

    /**
     * Passes dither through unchecked with code 2008.
     */
    public static boolean setEinkDither(int dither) {
        IBinder binder = ServiceManager.getService(SERVICEMANAGER);
        if(binder == null) {
            return false;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICEMANAGER_TOKEN);
        data.writeInt(dither);

        boolean result = true;
        try {
            binder.transact(2008, data, reply, 0);
            if(reply.readInt() != 0) {
                result = false;
            }
        } catch (RemoteException e) {
            result = false;
            Slog.e(TAG, "set eink dither failed", e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return result;
    }

    /**
     * Only logs the event. Nothing is dispatched to the input system, so sendKeyEvent has no
     * effect beyond logging.
     */
    public static void injectKeyEvent(KeyEvent event) {
        Log.i(TAG, "injectKeyEvent: " + event);
    }
    /**
     * All events share one uptime timestamp for both down time and event time. The sequence is a
     * down event, an optional second down with repeat count 1 and FLAG_LONG_PRESS, then an up
     * event.
     */
    public static void sendKeyEvent(int keyEventCode, boolean longpress) {
        long now = SystemClock.uptimeMillis();
        injectKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                0, InputDevice.SOURCE_KEYBOARD));
        if (longpress) {
            injectKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                    keyEventCode, 1, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_LONG_PRESS, InputDevice.SOURCE_KEYBOARD));
        }
        injectKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP,
                keyEventCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                0, InputDevice.SOURCE_KEYBOARD));
    }
}
