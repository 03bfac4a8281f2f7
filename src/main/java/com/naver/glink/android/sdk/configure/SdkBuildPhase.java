/*
 * Names the two build phases the SDK can be configured with, DEV and REAL.
 */
package com.naver.glink.android.sdk.configure;

public enum SdkBuildPhase {
    DEV, REAL
}
