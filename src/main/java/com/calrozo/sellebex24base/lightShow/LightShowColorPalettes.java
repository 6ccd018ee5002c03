/*
 * Static color tables that LightShowPaletteProvider turns into LightingColorFilter multipliers,
 * sizing its filter arrays from their lengths, so entries can be added without other changes. The
 * two multi-color tables repeat entries from the end of the single-color table.
 */
package com.calrozo.sellebex24base.lightShow;

public class LightShowColorPalettes {

    public static int[] singleColorPalette = {
            11956462,
            14176250,
            16750154,
            7858780,
            6089334,
            15856691,
            12905052,
            14936668,
            15359068,
            5300970,
            5956329,
            14175993,
            16338649,
            16338563,
            5156857,
            5148665,
            16761095,
            16766983,
            16772103,
            16514823,
            13889846,
            10744691,
    };

    public static int[] multiColorPaletteOne = {
            14175993,
            16338649,
            16338563,
            5156857,
            5148665
    };

    public static int[] multiColorPaletteTwo = {
            16761095,
            16766983,
            16772103,
            16514823,
            13889846,
            10744691
    };

}
