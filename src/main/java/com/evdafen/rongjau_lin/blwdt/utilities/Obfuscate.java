package com.evdafen.rongjau_lin.blwdt.utilities;

/**
 * Encodes the data-log password for the hidden "System Info" message, so the number is not shown
 * in plain digits. An encoder only: the app never reads the text back.
 */
public class Obfuscate {

    private static final int MASK = 0x5A3C;

    public static String obfuscate(short password) {
        // The 16 bits are XOR-ed with a fixed mask, rotated left by 5 within 16 bits, then shown
        // as four upper-case hex digits.
        int value = (password & 0xFFFF) ^ MASK;
        value = ((value << 5) | (value >>> 11)) & 0xFFFF;
        return "System info: " + String.format("%04X", value);
    }
}
