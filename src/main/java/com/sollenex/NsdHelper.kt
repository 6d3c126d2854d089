/*
 * Advertises this device on the local network as a DNS-SD service through Android's NsdManager.
 * registerService builds a record with a name derived from the device model, a fixed type and a
 * fixed port, then hands it to the system, and the outcome arrives later on a listener that only
 * logs it.
 */
package com.sollenex

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log

class NsdHelper(context: Context) {

    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val serviceName = "投屏-${Build.MODEL}"
    /**
     * Kept in a field because NsdManager.unregisterService must be given the same listener object
     * that registered the service.
     */
    var registrationListener: NsdManager.RegistrationListener? = null

    fun registerService() {
        val serviceInfo = NsdServiceInfo().apply {
            this.serviceName = this@NsdHelper.serviceName
            serviceType = "_videocast._tcp."
            port = 8970
        }

        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.d("NsdHelper", "Service registered: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e("NsdHelper", "Registration failed: $errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.d("NsdHelper", "Service unregistered")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e("NsdHelper", "Unregistration failed: $errorCode")
            }
        }

        try {
            // Registration is asynchronous, so success or failure comes through the callbacks
            // above; the catch covers only exceptions thrown by the call itself, such as passing a
            // listener that is already registered.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener)
        } catch (e: Exception) {
            Log.e("NsdHelper", "Failed to register service", e)
        }
    }

}
