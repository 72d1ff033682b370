// Stand-in for the Xiaomi push SDK: the result of a command (register, subscribe...).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mCommand;
    private final long mResultCode;
    private final ArrayList<String> mArguments;

    public MiPushCommandMessage(String command, long resultCode, List<String> arguments) {
        mCommand = command;
        mResultCode = resultCode;
        mArguments = arguments == null ? new ArrayList<String>() : new ArrayList<String>(arguments);
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public List<String> getCommandArguments() {
        return mArguments;
    }
}
