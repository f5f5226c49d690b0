package com.igaworks.adbrix.constants;

/** The event server's result codes for a deferred deep link request. */
public enum ABDeepLinkResult {
    SUCCESS(0),
    NO_DEEP_LINK(1),
    ERROR(2);

    private final int code;

    ABDeepLinkResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The constant with this code, or null for a code the SDK does not know. */
    public static ABDeepLinkResult get(int code) {
        for (ABDeepLinkResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}
