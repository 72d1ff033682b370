/*
 * Wraps a remote callback interface so it can travel in a Parcel and still be called. It can be
 * built from the interface, from a raw binder, or from a Parcel through CREATOR. writeToParcel
 * writes the binder and the private constructor reads it back, so both sides reach the same remote
 * object. onResult and onError forward to that object, do nothing when it is null, and drop any
 * RemoteException.
 */
package com.norlatix.common.data;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import braneto.payment.IPaymentManagerResponse;

public class PaymentResponse implements Parcelable {
    private static final String TAG = "PaymentResponse";

    public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {
        @Override
        public PaymentResponse createFromParcel(Parcel in) {
            return new PaymentResponse(in);
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }
    };

    private IPaymentManagerResponse mPaymentResponse;

    public PaymentResponse(IPaymentManagerResponse response) {
        mPaymentResponse = response;
    }

    public PaymentResponse(IBinder binder) {
        mPaymentResponse = IPaymentManagerResponse.Stub.asInterface(binder);
    }

    private PaymentResponse(Parcel in) {
        // Reads back the single binder written by writeToParcel; asInterface gives a proxy when
        // the binder lives in another process.
        mPaymentResponse = IPaymentManagerResponse.Stub.asInterface(in.readStrongBinder());
    }

    public boolean canResponse() {
        // True only when a callback exists and its process still answers a ping. Callers can check
        // this before sending, because send failures are otherwise silent.
        return mPaymentResponse != null && mPaymentResponse.asBinder().pingBinder();
    }

    public void onResult(Bundle result) {
        if (mPaymentResponse == null) {
            return;
        }
        try {
            mPaymentResponse.onResult(result);
        } catch (RemoteException e) {
        }
    }

    public void onError(int code, String msg) {
        onError(code, msg, null);
    }

    public void onError(int code, String msg, Bundle extra) {
        if (mPaymentResponse == null) {
            return;
        }
        // The remote side always receives a non-null extras bundle, even from the two-argument
        // overload.
        if (extra == null) {
            extra = new Bundle();
        }
        try {
            mPaymentResponse.onError(code, msg, extra);
        } catch (RemoteException e) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mPaymentResponse.asBinder());
    }
}
