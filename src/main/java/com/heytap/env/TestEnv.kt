package com.heytap.env

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * The cloud config test environment: its server's address comes from the system property
 * cloudconfig.test.url, its files from the classpath folder testenv/.
 */
object TestEnv {
    const val URL_PROPERTY = "cloudconfig.test.url"

    /**
     * Empty when the property is unset.
     */
    fun cloudConfigUrl(): String = System.getProperty(URL_PROPERTY, "")

    /**
     * Throws FileNotFoundException instead of returning null when testenv/name is not on the
     * classpath.
     */
    fun cloudConfigResource(name: String): InputStream =
        TestEnv::class.java.classLoader?.getResourceAsStream("testenv/$name")
            ?: throw FileNotFoundException("test environment has no $name")
}
