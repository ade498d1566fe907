package com.evdafen.rongjau_lin.blwdt.utilities;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Characteristics whose read was asked for and has not completed, and the timer that gives up on
 * them. BluetoothLeService takes each one off when its read completes.
 */
public class CharacteristicReadManager {
    public static ArrayList<BluetoothGattCharacteristic> targetCharacteristics = new ArrayList<>();
    public static Timer readTimer;

    public static void addToQueue(BluetoothGattCharacteristic characteristic) {
        targetCharacteristics.add(characteristic);
    }

    public static void remove(BluetoothGattCharacteristic characteristic) {
        targetCharacteristics.remove(characteristic);
    }

    public static void removeAll() {
        targetCharacteristics.clear();
    }
}
