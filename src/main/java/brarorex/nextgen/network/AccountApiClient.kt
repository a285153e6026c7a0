/*
 * Validates the contact fields of a demo-account form and posts the request to the portal through
 * the shared ApiClient, reporting the created account and its passwords or the error through
 * AccountCreationCallback. The phone check accepts, for example, "+1 555-0100" (eight digits),
 * while "12345" fails the pattern.
 */
package brarorex.nextgen.network

import android.util.Patterns

import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.util.Constants

/**
 * Opens demo accounts at the broker portal; callbacks run on the main thread.
 */
class AccountApiClient private constructor() {

    companion object {
        /**
         * Created on the first getInstance call, which is synchronized on the companion.
         */
        private var instance: AccountApiClient? = null

        @Synchronized
        fun getInstance(): AccountApiClient {
            return instance ?: AccountApiClient().also { instance = it }
        }

        /**
         * The whole string must match Android's email pattern.
         */
        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /** An optional "+" and 7 to 15 digits, spaces and dashes allowed between them. */
        fun isValidPhone(phone: String): Boolean =
            Regex("""\+?\d[\d -]{5,}\d""").matches(phone) && phone.count { it.isDigit() } in 7..15
    }

    interface AccountCreationCallback {
        /**
         * The two passwords are passed separately and are never null.
         */
        fun onAccountCreated(account: AccountCreateResponse, masterPassword: String, investorPassword: String)
        fun onAccountCreationFailed(e: Exception)
    }

    fun createDemoAccount(
        email: String, firstName: String, lastName: String, phone: String,
        leverage: Int, deposit: Int, serverHost: String, callback: AccountCreationCallback
    ) {
        // The keys are the JSON field names the portal expects; the map is sent as the request
        // body.
        val request = mapOf<String, Any>(
            "email" to email, "firstName" to firstName, "lastName" to lastName, "phone" to phone,
            "leverage" to leverage, "deposit" to deposit, "server" to serverHost
        )
        // A new service is built per call with Constants.REQUEST_TIMEOUT, and its callbacks arrive
        // on the main thread.
        ApiClient.getInstance().service(Constants.REQUEST_TIMEOUT).createDemoAccount(request).enqueue(
            ApiClient.getInstance().callbackFor(object : ApiClient.ApiCallback<AccountCreateResponse> {
                override fun onSuccess(data: AccountCreateResponse) {
                    // A missing password in the reply is passed on as an empty string.
                    callback.onAccountCreated(data, data.master_password ?: "", data.investor_password ?: "")
                }

                override fun onError(e: Exception) {
                    callback.onAccountCreationFailed(e)
                }
            })
        )
    }
}
