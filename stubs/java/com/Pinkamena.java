// Stand-in for com.Pinkamena (a call left where an ad used to be shown): does nothing.
package com;

public class Pinkamena {
    public static void DianePie() {
    }
}
