package ru.zenrenix.taxophone.utils;

public class PriceFormatter {

    /** The format of one price: whole amounts without kopecks. */
    public static String getFormat(double value) {
        return value == Math.rint(value) ? "%.0f" : "%.2f";
    }
}
