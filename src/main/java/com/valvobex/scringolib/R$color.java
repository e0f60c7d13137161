/*
 * Lists the integer IDs of the library's color resources for lookup through Android resource APIs.
 * All share the 0x7f06 prefix and count up in declaration order.
 */
package com.valvobex.scringolib;

public final class R$color {
    public static final int disabled=0x7f060000;
    public static final int enabled=0x7f060001;
    public static final int selectedCell=0x7f060002;
    public static final int valvobexQuizTimerBase=0x7f060003;
    public static final int valvobexQuizTimerBlink1=0x7f060004;
    public static final int valvobexQuizTimerBlink2=0x7f060005;
    public static final int valvobexQuizGameOver=0x7f060006;
    public static final int valvobexQuizCongratulations=0x7f060007;
}
