// Stand-in for the Batch SDK: an unlock offer (the stand-in never hands one out).
package com.batch.android;

public class Offer {
    Offer() {
    }
}
