package com.evnovio.stethoscope;

public class Constants {

    //-------------------------------------
    // Service discovery
    //-------------------------------------

    /**
     * Service type used for network service discovery.
     */
    public static final String SERVICE_TYPE = "_probonjore._tcp.";
}
