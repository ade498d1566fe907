/*
 * Names the two temperature scales, Celsius and Fahrenheit, as enum constants.
 */
package com.evdafen.rongjau_lin.blwdt.model;

public enum TemperatureUnits {
    Celsius,
    Fahrenheit
}
