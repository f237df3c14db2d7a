// Stand-in for Xuggler's IRational (Xuggler is not served by any registry): a stream's time base.
package com.xuggle.xuggler;

public class IRational {

    private final int numerator;
    private final int denominator;

    IRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double getDouble() {
        return (double) numerator / denominator;
    }
}
