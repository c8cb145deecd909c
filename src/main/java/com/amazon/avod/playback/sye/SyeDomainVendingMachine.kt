package com.amazon.avod.playback.sye

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/*
    The vending machine keeps track of what SYE domain is currently in use.
    It does not make an instance of an SyeDomainHolder - those are always externally
    generated and passed in the `syeDomains` list. The vending machine vends
    them in the order it receives them.

 */


open class SyeDomainVendingMachine(val syeDomains: List<SyeDomainHolder>) {
    val index = AtomicInteger(0)

    /**
     * Throws IndexOutOfBoundsException if syeDomains is empty.
     */
    fun currentSyeDomain(): SyeDomainHolder {
        return syeDomains[index.get()]
    }

    /**
     * Returns null once the last holder is current, leaving index there; with three holders, calls
     * return the second, the third, then null.
     */
    fun nextSyeDomain(): SyeDomainHolder? {
        while (true) {
            val currentIndex = index.get()
            if (currentIndex + 1 >= syeDomains.size) {
                return null
            }
            if (index.compareAndSet(currentIndex, currentIndex + 1)) {
                return syeDomains[currentIndex + 1]
            }
        }
    }


    companion object {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    }
}
