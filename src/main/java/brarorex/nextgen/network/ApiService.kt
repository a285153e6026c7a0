package brarorex.nextgen.network

import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.network.models.response.BrokerResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The broker portal's REST calls, relative to the portal's base URL.
 */
interface ApiService {
    @GET("brokers")
    fun getBrokers(): Call<Array<BrokerResponse>>

    @POST("accounts/demo")
    fun createDemoAccount(@Body request: Map<String, @JvmSuppressWildcards Any>): Call<AccountCreateResponse>
}
