// Stand-in for com.gsanthosh91.decoderoutekey.DecodeAddress (DecodeRouteKey library).
package com.gsanthosh91.decoderoutekey;

/**
 * The label of a route end: its address and an optional time estimate.
 */
public class DecodeAddress {

    private final String address;
    private final String eta;

    public DecodeAddress(String address, String eta) {
        this.address = address;
        this.eta = eta;
    }

    public String getAddress() {
        return address;
    }

    public String getEta() {
        return eta;
    }
}
