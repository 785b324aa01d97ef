package com.quatetro.dispatcher.service.login.uid;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class SimpleVirtualSessionIdGenerator implements IVirtualSessionIdGenerator {

    // Session ids must not be predictable, so draw them from a cryptographic source
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String createVirtualSessionId() {
        // Passing 0, 0 lets the library choose the range, so ids are always 64 ASCII letters or
        // digits.
        return RandomStringUtils.random(64, 0, 0, true, true, null, RANDOM);
    }
}
