/*
 * Counts onUpdate calls in the public count field; start and clear events leave it unchanged.
 */
package com.fenbetia;

class CountingCallback implements CellCallback {
    public int count = 0;

    @Override
    public void onStart(int now, int ref) {
    }

    @Override
    public void onUpdate(int rssi, int primary) {
        count++;
    }

    @Override
    public void onClear(int now, int ref) {
    }
}
