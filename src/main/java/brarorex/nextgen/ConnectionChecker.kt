/*
 * Watches the connection in a loop while the given scope is active: when disconnected it restarts
 * the WebSocketManager for the current account and backs off between attempts; when connected it
 * rechecks every 300 ms; in the background or on pre-login screens it makes no attempt.
 */
package brarorex.nextgen

import android.util.Log

import androidx.navigation.fragment.NavHostFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import brarorex.nextgen.network.WebSocketManager

suspend fun MainActivity.runConnectionChecker(scope: CoroutineScope) {
    var delayTime = 5000L
    while (scope.isActive) {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
        val currentDestinationId = navHostFragment?.navController?.currentDestination?.id

        // No reconnect attempts in background or on the screens shown before login
        if (store.state.isBackground ||
            currentDestinationId == R.id.loginFragment ||
            currentDestinationId == R.id.openDemoFragment ||
            currentDestinationId == R.id.brokerSearchFragment ||
            currentDestinationId == R.id.initialFragment
        ) {
            // This only resets the backoff; the loop still falls through to the 300 ms wait below.
            delayTime = 2500L
        } else if (!store.state.isConnected) {
            Log.e("braroRex","Disconnected, trying to reconnect with $delayTime delay")

            store.state.currentAccount?.let {
                Log.d("braroRex", "restartWithNewAccount()")
                WebSocketManager.restartWithNewAccount(it)
            }

            delay(delayTime) // Wait before the next check

            // Adaptive increase (max: 20 sec)
            delayTime = minOf(delayTime * 2, 20000L)
            // The waits run 5, 10, 20, 20 s from launch, or 2.5, 5, 10, 20 s after a reset, and
            // stay at the last value after reconnecting.
            continue
        }
        delay(300L)
    }
}
