/*
 * Lists the pressure units a reading can be shown in.
 */
package com.evdafen.rongjau_lin.blwdt.model;

public enum PressureUnits {
    Psi,
    Bar,
    Mpa,
    kPa
}
