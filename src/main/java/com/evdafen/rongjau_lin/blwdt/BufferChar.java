/*
 * Wraps one Bluetooth GATT characteristic in a public field set by the constructor.
 */
package com.evdafen.rongjau_lin.blwdt;

import android.bluetooth.BluetoothGattCharacteristic;

public class BufferChar
{
    public BluetoothGattCharacteristic characteristic;

    public BufferChar(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }
}
