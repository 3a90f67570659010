/*
 * Which end of the order an address picked on the map stands for.
 */
package ru.zenrenix.taxophone.view.view.models;

public enum AddressType {
    DEPARTURE,
    ARRIVAL
}
