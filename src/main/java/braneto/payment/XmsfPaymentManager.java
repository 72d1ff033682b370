/*
 * A single shared payment object forwards every IXmsfPayment call to one of two adapters. The
 * system adapter is chosen when three checks pass: the UI version code is at least CODE_V8, the
 * PAYMENT_PKG_NAME package is installed as a system app, and some service answers
 * ACTION_SYSTEM_PAYMENT. In every other case the local adapter is used. The constructor runs these
 * checks once and picks an adapter, and setUseSystem and setUseLocal can switch it later. Each
 * adapter is created on first use and then reused.
 */
package braneto.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 米流支付管理类
 */
public class XmsfPaymentManager implements IXmsfPayment {
    private static final String PAYMENT_PERMISSION = "com.xiaomi.xmsf.permission.PAYMENT";

    /** 系统支付的action */
    public static final String ACTION_SYSTEM_PAYMENT = "com.xiaomi.xmsf.action.PAYMENT";

    /** 本地支付的action */
    public static final String ACTION_LOCAL_PAYMENT = "braneto.intent.action.PAYMENT";

    /** 米流包名 */
    public static final String PAYMENT_PKG_NAME = "com.xiaomi.payment";

    /** 支付结果 */
    public static final String PAYMENT_KEY_PAYMENT_RESULT = "payment_payment_result";

    /** 余额 */
    public static final String PAYMENT_KEY_TRADE_BALANCE = "payment_trade_balance";

    /** 支付时出现异常 */
    public static final int ERROR_CODE_EXCEPTION = 1;

    /** 请求支付/充值时参数错误 */
    public static final int ERROR_CODE_INVALID_PARAMS = 2;

    /** 网络异常 */
    public static final int ERROR_CODE_NETWORK_ERROR = 3;

    /** 取消用户购买行为 */
    public static final int ERROR_CODE_CANCELED = 4;

    /** 账户鉴权失败 */
    public static final int ERROR_CODE_AUTHENTICATION_ERROR = 5;

    /** 服务器异常 */
    public static final int ERROR_CODE_SERVER_ERROR = 6;

    /** 订单重复购买 */
    public static final int ERROR_CODE_DUPLICATE_PURCHASE = 7;

    /** 小米id不匹配 */
    public static final int ERROR_CODE_USER_ID_MISMATCH = 8;

    /** 该帐户已冻结 */
    public static final int ERROR_CODE_ACCOUNT_FROZEN = 9;

    /**
     * 帐户发生变化，如果开发者的帐户系统有登录 、
     * 注销操作且小米钱包在同一台设备上登录过不同用户的帐号
     */
    public static final int ERROR_CODE_ACCOUNT_CHANGED = 10;

    /**
     * 第三方应用id不匹配，必须使用小米开发者平台申请时返回的appId 和 appKey进行初始化
     */
    public static final int ERROR_CODE_THIRD_PARTY = 11;

    /** 调用者非法，一般是包名及签名不正确 */
    public static final int ERROR_CODE_CALLER_INVALID = 12;

    /** 订单信息有误，callbackUrl或appunrl不正确 */
    public static final int ERROR_CODE_ORDER_ERROR = 13;

    /** 调用频率过高 */
    public static final int ERROR_CODE_CALL_TOO_FAST = 14;

    /** 用户购买行为被封，联系米流客户解决 */
    public static final int ERROR_CODE_ACCOUNT_THROTTING = 15;

    /** 重复代扣 */
    public static final int ERROR_CODE_DUPLICATE_DEDUCT = 16;

    /**
     * CODE_V8 is the lowest accepted version code; FLAG_SYSTEM and FLAG_LOCAL are the only values
     * setUpPaymentAdapter accepts.
     */
    private static final int CODE_V8 = 6;
    private static final int FLAG_SYSTEM = 1;
    private static final int FLAG_LOCAL = 2;

    /**
     * volatile so that the double-checked locking in get never hands out a partly built instance.
     */
    private static volatile XmsfPaymentManager sThis = null;

    /**
     * Holds the application context so the long-lived instance does not keep the caller's
     * Activity.
     */
    private final Context mContext;

    private XmsfLocalPaymentAdapter mLocalPaymentAdapter;

    private XmsfSystemPaymentAdapter mSystemV6PaymentAdapter;

    /**
     * Target of every forwarding method; set in the constructor, so it is non-null once get
     * returns.
     */
    private IXmsfPayment mXmsfPaymentAdapter;

    private boolean mIsUseSystemPayment;

    /**
     * Both capability flags are computed once in the constructor and never rechecked, even if
     * packages change later.
     */
    private boolean mIsLaterThanMiuiV8;

    private boolean mCanUseSystemPayment;

    private XmsfPaymentManager(Context context) {
        mContext = context.getApplicationContext();
        // Must run before canUseSystemPayment, which reads mIsLaterThanMiuiV8 rather than
        // recomputing it.
        mIsLaterThanMiuiV8 = isLaterThanMiuiV8(context);
        mCanUseSystemPayment = canUseSystemPayment(context);
        // Comes last because setUpPaymentAdapter reads mCanUseSystemPayment through canUseSystem.
        setUpPaymentAdapter(FLAG_SYSTEM);
    }

    /**
     * 是否可以使用系统的支付组件
     *
     * @return true，支持返回true，否则返回false
     */
    public boolean canUseSystem() {
        return mCanUseSystemPayment;
    }

    /**
     * 是否正在使用系统的支付组件
     *
     * @return true，在使用返回true，否则返回false
     */
    public boolean isUseSystem() {
        return mIsUseSystemPayment;
    }

    /**
     * 强制使用系统的支付组件，若系统的支付不可用，则会使用本地支付
     */
    public void setUseSystem() {
        // If the system path is unavailable, this silently falls back to the local adapter and
        // isUseSystem then returns false.
        setUpPaymentAdapter(FLAG_SYSTEM);
    }

    /**
     * 强制使用本地的支付组件
     */
    public void setUseLocal() {
        setUpPaymentAdapter(FLAG_LOCAL);
    }

    /**
     * Maps the requested flag to a choice, then swaps mXmsfPaymentAdapter and mIsUseSystemPayment
     * together so the two always agree.
     */
    private void setUpPaymentAdapter(int defaultFlag) {
        boolean isSystemEabled;
        switch (defaultFlag) {
            case FLAG_SYSTEM:
                isSystemEabled = canUseSystem();
                break;
            case FLAG_LOCAL:
                isSystemEabled = false;
                break;
            default:
                // Unreachable from the public methods, which pass only the two known flags.
                throw new IllegalArgumentException();
        }

        if (isSystemEabled) {
            // Adapters are built lazily, so switching system, then local, then system reuses the
            // first system adapter.
            if (mSystemV6PaymentAdapter == null) {
                mSystemV6PaymentAdapter = new XmsfSystemPaymentAdapter(mContext);
            }
            mXmsfPaymentAdapter = mSystemV6PaymentAdapter;
            mIsUseSystemPayment = true;
        } else {
            if (mLocalPaymentAdapter == null) {
                mLocalPaymentAdapter = new XmsfLocalPaymentAdapter(mContext);
            }
            mXmsfPaymentAdapter = mLocalPaymentAdapter;
            mIsUseSystemPayment = false;
        }
    }

    /**
     * Reads the version property through reflection on the hidden SystemProperties class. Any
     * failure, such as a missing class or a non-numeric value like "abc", is caught and yields 0,
     * which is below CODE_V8 and so disables the system path.
     */
    private int getMiuiVersionCode() {
        int versionCode = 0;
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getMethod("get", String.class, String.class);
            // The receiver argument is ignored for a static method; "0" is the default when the
            // property is unset.
            String str = (String) method.invoke(spClass, "ro.miui.ui.version.code", "0");
            versionCode = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    private boolean isLaterThanMiuiV8(Context context) {
        return getMiuiVersionCode() >= CODE_V8;
    }

    /**
     * Checks are ordered from cheapest to costliest, and the first failure returns false.
     */
    private boolean canUseSystemPayment(Context context) {
        if (!mIsLaterThanMiuiV8) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            // Masking with FLAG_SYSTEM leaves a nonzero value only when the package is a system
            // app.
            int pkgSystemFlag = packageManager.getPackageInfo(PAYMENT_PKG_NAME, 0)
                    .applicationInfo
                    .flags & ApplicationInfo.FLAG_SYSTEM;
            if (pkgSystemFlag == 0) {
                return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when the package is not installed at all.
            return false;
        }

        Intent intent = new Intent(ACTION_SYSTEM_PAYMENT);
        // An empty list means no installed service handles the action, so no binding target
        // exists.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(intent, 0);
        if (resolveInfos.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 获取对象
     *
     * @param context 触发购买操作的上下文
     *
     * @return {@link XmsfPaymentManager}
     */
    public static XmsfPaymentManager get(Context context) {
        // Checked before the instance test, so null is rejected even after the instance exists.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Only the first caller's context is used; contexts passed by later calls are ignored.
        if (sThis == null) {
            synchronized (XmsfPaymentManager.class) {
                if (sThis == null) {
                    sThis = new XmsfPaymentManager(context);
                }
            }
        }

        return sThis;
    }

    @Override
    public void payForOrder(Activity context, String appl, String appunrl, Bundle callbackBundle,
                            IXmsfPaymentListener l) {
        // All operations here delegate unchanged to whichever adapter setUpPaymentAdapter last
        // chose.
        mXmsfPaymentAdapter.payForOrder(context, appl, appunrl, callbackBundle, l);
    }

    @Override
    public void payForOrder(Activity context, String order, String productId, String categoryId,
                            boolean autoDeduct, boolean canContinue, boolean canCheckDuplicate, Bundle customMap,
                            IXmsfPaymentListener l) {
        mXmsfPaymentAdapter.payForOrder(context, order, productId, categoryId,
                autoDeduct, canContinue, canCheckDuplicate, customMap, l);
    }

    @Override
    public void recharge(Activity context, String appl, String appunrl, String direction) {
        mXmsfPaymentAdapter.recharge(context, appl, appunrl, direction);
    }

    @Override
    public void gotoMiliCenter(Activity context) {
        mXmsfPaymentAdapter.gotoMiliCenter(context);
    }

    @Override
    public void getMiliBalance(Activity context, String ti, String currency,
                               String direction, IXmsfPaymentListener l) {
        mXmsfPaymentAdapter.getMiliBalance(context, ti, currency, direction, l);
    }

    @Override
    public void deduct(Activity context, String trade, String callbackUrl, Bundle parameters) {
        mXmsfPaymentAdapter.deduct(context, trade, callbackUrl, parameters);
    }
}
