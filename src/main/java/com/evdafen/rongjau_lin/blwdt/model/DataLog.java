/*
 * Holds one data-log record decoded from raw bytes, keeping the bytes beside the parsed timestamp,
 * pressure and temperature.
 */
package com.evdafen.rongjau_lin.blwdt.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataLog {
    private int Timestamp;
    private double Pressure;
    private double Temperature;
    private byte[] RawData;

    public double getPressure() {
        return Pressure;
    }

    public void setPressure(double pressure) {
        Pressure = pressure;
    }

    public int getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(int timestamp) {
        Timestamp = timestamp;
    }

    public double getTemperature() {
        return Temperature;
    }

    public void setTemperature(double temperature) {
        Temperature = temperature;
    }

    public byte[] getRawData() {
        return RawData;
    }

    public void setRawData(byte[] rawData) {
        RawData = rawData;
    }

    /**
     * Reads a little-endian int timestamp from bytes 0-3 and signed shorts at offsets 4 and 7
     * divided by 256; for example 0x00 0x0A at offset 4 gives 2560, a pressure of 10.0. Arrays
     * shorter than 9 bytes throw IndexOutOfBoundsException.
     */
    public static DataLog FromBytes(byte[] data){
        DataLog dl = new DataLog();
        dl.setRawData(data);
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        dl.setTimestamp(buffer.getInt());

        buffer = ByteBuffer.wrap(data, 4, 3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        dl.setPressure(buffer.getShort() / 256.0);

        buffer = ByteBuffer.wrap(data, 7, 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        dl.setTemperature(buffer.getShort() / 256.0);

        return dl;
    }
}
