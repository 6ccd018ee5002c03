// Stand-in for the Vungle mediation adapter of Google Mobile Ads: only its class is named (network extras key).
package com.vungle.mediation;

public class VungleAdapter {
}
