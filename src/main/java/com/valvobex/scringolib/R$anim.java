/*
 * Holds the integer IDs that Android resource APIs use to look up this library's animation
 * resources, with one public constant per animation. The constants are compile-time values, so
 * javac copies them inline into callers.
 */
package com.valvobex.scringolib;

public final class R$anim {
    /**
     * The IDs share the 0x7f04 prefix and step by one in declaration order, from 0x0000 to 0x000d.
     */
    public static final int valvobex_banner_slide_in_center=0x7f040000;
    public static final int valvobex_banner_slide_in_from_bottom=0x7f040001;
    public static final int valvobex_banner_slide_in_from_top=0x7f040002;
    public static final int valvobex_banner_slide_out_center=0x7f040003;
    public static final int valvobex_banner_slide_out_to_bottom=0x7f040004;
    public static final int valvobex_banner_slide_out_to_top=0x7f040005;
    public static final int valvobex_pulse=0x7f040006;
    public static final int valvobex_rotate_around_self=0x7f040007;
    public static final int valvobex_rotate_around_self_reverse=0x7f040008;
    public static final int valvobex_slide_in_from_bottom=0x7f040009;
    public static final int valvobex_slide_in_from_top=0x7f04000a;
    public static final int valvobex_slide_out_to_bottom=0x7f04000b;
    public static final int valvobex_slide_out_to_top=0x7f04000c;
    public static final int valvobex_time_bonus=0x7f04000d;
}
