/*
 * NO_CONNECTION stands for no network at all; the other three values are link types.
 */
package com.amazon.avod.sonarclientsdk.monitor;

/**
 * The kind of network the device is connected through.
 */
public enum SonarNetworkType {
    NO_CONNECTION,
    WIFI,
    MOBILE,
    ETHERNET
}
