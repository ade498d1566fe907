package com.evdafen.rongjau_lin.blwdt;

/**
 * Told when a background task has finished.
 */
public interface OnTaskCompleted {
    void onTaskCompleted();
}
