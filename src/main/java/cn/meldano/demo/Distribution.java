/*
 * Holds compile-time constants for the online-mode switch and the default endpoint.
 */
package cn.meldano.demo;

/** 联网模式开关与默认服务端地址。 */
final class Distribution {
    static final boolean ONLINE = true;
    static final String DEFAULT_ENDPOINT = "https://demo.service.example";
}
