package com.evlerio.common.permission;

/**
 * A permission that needs the system's grant and, in CTA mode, the user's confirmation in the
 * app.
 */
public interface PermissionContext {
    String name();

    String description();

    boolean isSystemConfirmed();

    boolean isCtaConfirmed();

    void setCtaConfirmed();
}
