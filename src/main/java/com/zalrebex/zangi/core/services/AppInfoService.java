package com.zalrebex.zangi.core.services;

public interface AppInfoService extends ServiceState {
    String getVersionName();

    int getVersionCode();

    boolean isDebugBuild();
}
