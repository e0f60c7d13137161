/*
 * Integer IDs of two raw resources, a correct and a wrong sound.
 */
package com.valvobex.scringolib;

public final class R$raw {
    public static final int valvobex_correct_sound=0x7f050000;
    public static final int valvobex_wrong_sound=0x7f050001;
}
