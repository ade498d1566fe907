package com.evdafen.rongjau_lin.blwdt.utilities;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

/**
 * Characteristics waiting to be written, each with the value it held when it was queued
 * (index-aligned), so a failed write can restore it. BluetoothLeService takes each one off when
 * its write completes.
 */
public class CharacteristicUpdateManager {
    public static ArrayList<BluetoothGattCharacteristic> targetCharacteristics = new ArrayList<>();
    public static ArrayList<byte[]> previousValues = new ArrayList<>();

    public static void addToQueue(BluetoothGattCharacteristic characteristic) {
        targetCharacteristics.add(characteristic);
        previousValues.add(characteristic.getValue());
    }

    public static void remove(BluetoothGattCharacteristic characteristic) {
        int i = targetCharacteristics.indexOf(characteristic);
        if (i >= 0) {
            targetCharacteristics.remove(i);
            previousValues.remove(i);
        }
    }

    public static void removeAll() {
        targetCharacteristics.clear();
        previousValues.clear();
    }
}
