package com.garmeren.module.wepro;

import java.util.List;

/**
 * Reply of the licence verification service (vceDomain), read with Gson: the licences found for
 * the name and licence number asked about.
 */
public class AuthenticationDataBean {
    /**
     * Stays null when the reply has no license_list key.
     */
    private List<Object> license_list;

    public List<Object> getLicense_list() {
        return license_list;
    }
}
