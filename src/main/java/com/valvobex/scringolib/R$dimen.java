/*
 * Lists integer IDs of the dimension resources for indicator and header/footer padding and corner
 * radius. Callers resolve them to sizes through Android resource APIs, because the values are IDs
 * and not sizes.
 */
package com.valvobex.scringolib;

public final class R$dimen {
    public static final int valvobex_indicator_right_padding=0x7f070000;
    public static final int valvobex_indicator_corner_radius=0x7f070001;
    public static final int valvobex_indicator_internal_padding=0x7f070002;
    public static final int valvobex_header_footer_left_right_padding=0x7f070003;
    public static final int valvobex_header_footer_top_bottom_padding=0x7f070004;
    public static final int valvobex_header_footer_internal_padding=0x7f070005;
}
