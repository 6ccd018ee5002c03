// Stand-in for the Unity Ads mediation adapter of Google Mobile Ads: only its class is named (network extras key).
package com.google.ads.mediation.unity;

public class UnityAdapter {
}
