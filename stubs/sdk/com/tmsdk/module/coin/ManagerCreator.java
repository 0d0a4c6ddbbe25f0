/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

public class ManagerCreator {
    private static final CoinManager COIN_MANAGER = new CoinManager();

    /** The stand-in has one manager, the CoinManager, shared by the whole process. */
    public static <T> T getManager(Class<T> managerClass) {
        return managerClass.cast(COIN_MANAGER);
    }
}
