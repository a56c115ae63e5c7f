package com.zalrebex.zangi.core.events;

/** Registration (sign-in to the signalling server) events that RegistrationService dispatches. */
public enum AppEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK,
    CONNECTION_NOK
}
