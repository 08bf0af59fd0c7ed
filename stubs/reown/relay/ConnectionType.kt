/* Stand-in for com.reown.android.relay.ConnectionType (see ../Reown.kt). */
package com.reown.android.relay

enum class ConnectionType { AUTOMATIC, MANUAL }
