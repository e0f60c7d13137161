/*
 * Lists the integer IDs of the library's text style resources and one screen-name style, all under
 * the 0x7f0a prefix, for lookup through Android resource APIs.
 */
package com.valvobex.scringolib;

public final class R$style {
    public static final int shadowedText=0x7f0a0000;
    public static final int upShadowedText=0x7f0a0001;
    public static final int shadowedWhiteText=0x7f0a0002;
    public static final int boldShadowedText=0x7f0a0003;
    public static final int boldUpShadowedText=0x7f0a0004;
    public static final int boldShadowedWhiteText=0x7f0a0005;
    public static final int grayShadowedText=0x7f0a0006;
    public static final int grayUpShadowedText=0x7f0a0007;
    public static final int lightGrayShadowedText=0x7f0a0008;
    public static final int darkGrayBoldShadowedText=0x7f0a0009;
    public static final int darkGrayShadowedText=0x7f0a000a;
    public static final int midDarkGrayShadowedText=0x7f0a000b;
    public static final int grayBoldShadowedText=0x7f0a000c;
    public static final int whiteShadowedText=0x7f0a000d;
    public static final int cyanShadowedText=0x7f0a000e;
    public static final int blackShadowedText=0x7f0a000f;
    public static final int whiteBoldShadowedText=0x7f0a0010;
    public static final int blackBoldText=0x7f0a0011;
    /**
     * The last three text styles have IDs in reverse of their listed order (0x14, 0x13, 0x12), so
     * code must refer to them by constant name rather than by position.
     */
    public static final int whiteBoldUpShadowedText=0x7f0a0014;
    public static final int yellowBoldShadowedText=0x7f0a0013;
    public static final int blackBoldShadowedText=0x7f0a0012;

    /**
     * screenName takes 0x15, after every text style ID, so all IDs in this class stay distinct.
     */
    public static final int screenName=0x7f0a0015;
}
