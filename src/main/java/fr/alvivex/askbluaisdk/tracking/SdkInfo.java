/*
 * Package-private constant that the tracking code reads as its protocol version.
 */
package fr.alvivex.askbluaisdk.tracking;

/**
 * Version of the event and request protocol, sent with every event and request.
 */
final class SdkInfo {
    static final int API_VERSION = 1;
}
