package com.heytap.common.bean

/**
 * How a host's address was found; TYPE_HTTP is through HTTP DNS.
 */
enum class DnsType(private val value: Int) {
    TYPE_HTTP(1);

    /**
     * The number each type carries; TYPE_HTTP gives 1.
     */
    fun value() = value
}
