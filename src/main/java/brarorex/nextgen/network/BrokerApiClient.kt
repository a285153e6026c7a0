/*
 * Retrieves the broker catalogue and broker logo bitmaps over HTTP, falling back to a downloaded
 * list of backup portals when the primary source fails. Broker requests go from fetchBrokers or
 * isSuspendedAccount to the primary ApiClient, then to each backup URL in turn. They end in
 * processBrokerResponse, which converts the responses to Broker models, refreshes the in-memory
 * cache and reports through a BrokerCallback. Logo loads are deduplicated per broker id: the first
 * request marks the id as loading and later ones only queue their callbacks. notifyLogoLoaded runs
 * and clears those callbacks once the primary and backup attempts finish, whether or not a bitmap
 * was stored in the shared Store state.
 */
package brarorex.nextgen.network

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.models.response.BrokerResponse
import brarorex.nextgen.states.Store
import brarorex.nextgen.util.Constants
import okhttp3.OkHttpClient
import okhttp3.Request
import android.graphics.BitmapFactory
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton: the private constructor means instances come only from getInstance, so the broker
 * cache and the logo bookkeeping are shared by every caller.
 */
class BrokerApiClient private constructor() {

    companion object {
        private const val TAG = "BrokerApiClient"
        /**
         * Created lazily on the first getInstance call and kept for the life of the process.
         */
        private var instance: BrokerApiClient? = null

        // Cache duration constants
        private const val CACHE_DURATION = 5 * 60 * 1000L // 5 minutes

        /**
         * Synchronized so that two threads making the first call concurrently cannot each build
         * their own instance with separate caches.
         */
        @Synchronized
        fun getInstance(): BrokerApiClient {
            return instance ?: BrokerApiClient().also { instance = it }
        }
    }

    /**
     * Used only for the first broker attempt; backup portals get their own short-lived Retrofit
     * clients.
     */
    private val apiClient: ApiClient = ApiClient.getInstance()
    /**
     * An empty list means there is no usable cache, whatever lastFetchTime holds. It is replaced
     * only by processBrokerResponse.
     */
    private var cachedBrokers: List<Broker> = emptyList()
    /**
     * Starts at 0; together with the empty list, this makes the first fetchBrokers call go to the
     * network.
     */
    private var lastFetchTime: Long = 0

    // Track logo loading status
    private val logoLoadingStatus = ConcurrentHashMap<String, Boolean>()
    /**
     * Callbacks waiting for a logo, keyed by broker id. An entry exists only while that id is
     * loading and is removed by notifyLogoLoaded.
     */
    private val logoCallbacks = ConcurrentHashMap<String, MutableList<() -> Unit>>()

    // Interface for callbacks
    interface BrokerCallback {
        fun onBrokersFetched(brokers: List<Broker>)
        // Receives the messages built in this class, not the original network exception.
        fun onBrokersFetchFailed(e: Exception)
    }

    /**
     * Goes straight to fetchBrokersWithFallback, so it always hits the network and ignores the
     * cache. It reports exactly one of three strings: "success", "Broker Server not found" or
     * "Internet disconnected".
     */
    fun isSuspendedAccount(account: Account, callback: (status: String) -> Unit) {
        Log.d(TAG, "Suspend check: ${account.broker?.name},  ${account.server?.name}")
        fetchBrokersWithFallback(object : BrokerCallback {
            override fun onBrokersFetched(brokers: List<Broker>) {
                // The fresh list replaces the Store copy before matching, so other readers see it
                // even when the check fails.
                Store.getInstance().state.brokers = brokers.toMutableList()
                // Matches by exact name, and only entries whose isSuspend equals false qualify. A
                // suspended broker therefore looks the same as a missing one.
                val broker = brokers.find { it.name == account.broker?.name && it.isSuspend == false  }
                if (broker == null) {
                    callback("Broker Server not found")
                } else {
                    // For example, the account's server "Live2" passes only if the matched broker
                    // lists a server named "Live2" with isSuspend equal to false.
                    val server = broker.servers?.find { it.name == account.server?.name && it.isSuspend == false }
                    if (server  != null) {
                        callback("success")
                    } else {
                        // A missing server gives the same message as a missing broker, so callers
                        // cannot tell the two apart.
                        callback("Broker Server not found")
                    }
                }
            }

            override fun onBrokersFetchFailed(e: Exception) {
                // Every failure, including a conversion error from processBrokerResponse, is
                // reported as a connectivity problem.
                callback("Internet disconnected")
            }
        })
    }

    /**
     * Fetch brokers from API (with cache support)
     */
    fun fetchBrokers(callback: BrokerCallback) {
        // Check cache first
        val currentTime = System.currentTimeMillis()
        // The cache is served only when it is non-empty and younger than CACHE_DURATION. For
        // example, with a fetch at 1,000,000 ms and a call at 1,200,000 ms, the age of 200,000 is
        // under 300,000, so the cached list is returned. An empty converted result is never
        // served, so the next call fetches again.
        if (cachedBrokers.isNotEmpty() && (currentTime - lastFetchTime) < CACHE_DURATION) {
            Log.d(TAG, "Returning cached brokers")
            callback.onBrokersFetched(cachedBrokers)
            return
        }

        // Try with fallback logic
        fetchBrokersWithFallback(callback)
    }

    /**
     * Fetch brokers with fallback to backup portals
     */
    private fun fetchBrokersWithFallback(callback: BrokerCallback) {
        // First try primary server
        apiClient.getBrokers(Constants.REQUEST_TIMEOUT, object : ApiClient.ApiCallback<Array<BrokerResponse>> {
            override fun onSuccess(data: Array<BrokerResponse>) {
                // Any error from the primary source moves on to the backup list, whatever the
                // cause.
                processBrokerResponse(data, callback)
            }

            override fun onError(e: Exception) {
                Log.w(TAG, "NG_CENTER failed: ${e.message}")
                fetchFromBackupPortals(callback)
            }
        })
    }

    /**
     * Fetch from backup portals
     */
    private fun fetchFromBackupPortals(callback: BrokerCallback) {
        // First, get backup portal URLs
        fetchBackupPortalUrls { backupUrls ->
            if (backupUrls.isEmpty()) {
                // Reached both when the backup list is empty and when downloading it failed,
                // because fetchBackupPortalUrls turns errors into an empty list.
                callback.onBrokersFetchFailed(Exception("NG_CENTER unavailable and no backup portals found"))
                return@fetchBackupPortalUrls
            }

            // Try backups in order
            tryBackupUrlsRecursively(backupUrls, 0, callback)
        }
    }

    /**
     * Fetch list of backup portal URLs
     */
    private fun fetchBackupPortalUrls(onComplete: (List<String>) -> Unit) {
        // The blocking OkHttp call runs on its own thread. onComplete is invoked on that thread,
        // so everything downstream, including the caller's BrokerCallback, runs off the calling
        // thread.
        Thread {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .url("https://portal.example/downloads/app/PortalBackups.txt")
                    .build()

                // Blocks this background thread for up to the configured timeouts.
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // A missing body becomes an empty string, which parses to an empty list.
                    val content = response.body?.string() ?: ""
                    val urls = parseBackupUrls(content)
                    Log.d(TAG, "Found ${urls.size} backup portal URLs")
                    onComplete(urls)
                } else {
                    Log.e(TAG, "Failed to fetch backup portals: ${response.code}")
                    // The response is closed explicitly on this path; the success path releases it
                    // by reading the whole body with string().
                    response.close()
                    onComplete(emptyList())
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error fetching backup portals: ${e.message}", e)
                // Every exception collapses to an empty list, so callers treat it as having no
                // backups.
                onComplete(emptyList())
            }
        }.start()
    }

    /**
     * Parse backup URLs from text content
     */
    private fun parseBackupUrls(content: String): List<String> {
        return content.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() && it.startsWith("http") }
            .distinct()
    }

    /**
     * Try backup URLs recursively until one succeeds
     */
    internal fun tryBackupUrlsRecursively(urls: List<String>, index: Int, callback: BrokerCallback) {
        // Reached when every URL has failed, or immediately when the list is empty.
        if (index >= urls.size) {
            Log.e(TAG, "All backup portals failed")
            callback.onBrokersFetchFailed(Exception("Unable to find servers. Please check your internet or contact support."))
            return
        }

        val backupUrl = urls[index]
        Log.d(TAG, "Trying backup portal $index: $backupUrl")

        // Create new ApiClient with backup URL
        createAndUseTemporaryApiClient(backupUrl, callback) { success ->
            if (!success) {
                // Only failure advances the index; the success path is finished inside
                // createAndUseTemporaryApiClient, so this recursion stops there.
                tryBackupUrlsRecursively(urls, index + 1, callback)
            }
        }
    }

    /**
     * Create temporary ApiClient for backup URL
     */
    private fun createAndUseTemporaryApiClient(
        backupUrl: String,
        callback: BrokerCallback,
        onComplete: (Boolean) -> Unit
    ) {
        // Errors while building the client, such as Retrofit rejecting the base URL, count as a
        // failed portal, and the next one is tried.
        try {
            // Create a custom retrofit instance for this backup URL
            // Extract base URL (drop the last path segment)
            val baseUrl = backupUrl.substringBeforeLast("/")

            Log.d(TAG, "Creating temporary client for: $baseUrl")

            // A new client is built per attempt, with Constants.REQUEST_TIMEOUT in milliseconds
            // applied to connect, read and write.
            val client = OkHttpClient.Builder()
                .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()

            // The ApiService proxy is bound to this portal's base URL, so getBrokers resolves
            // against the backup host.
            val service = retrofit.create(ApiService::class.java)

            val call = service.getBrokers()
            // Asynchronous: the next backup attempt starts from inside this callback, not from the
            // loop that called this method.
            call.enqueue(object : retrofit2.Callback<Array<BrokerResponse>> {
                override fun onResponse(
                    call: Call<Array<BrokerResponse>>,
                    response: retrofit2.Response<Array<BrokerResponse>>
                ) {
                    // Success needs a 2xx status and a non-null body; an empty array still counts
                    // as success.
                    if (response.isSuccessful && response.body() != null) {
                        // Reporting success before processing ends the backup search. If
                        // conversion then fails, the error goes to the callback and no further
                        // portals are tried.
                        onComplete(true) // Success!
                        processBrokerResponse(response.body()!!, callback)
                    } else {
                        Log.w(TAG, "Backup portal HTTP error: ${response.code()}")
                        onComplete(false) // Tell caller to try next
                    }
                }

                // Transport errors such as timeouts or refused connections also advance to the
                // next URL.
                override fun onFailure(call: Call<Array<BrokerResponse>>, t: Throwable) {
                    Log.w(TAG, "Backup portal failed: ${t.message}")
                    onComplete(false) // Tell caller to try next
                }
            })

        } catch (e: Exception) {
            Log.e(TAG, "Error creating temporary client: ${e.message}", e)
            onComplete(false)
        }
    }

    /**
     * Process broker response and convert to models
     */
    internal fun processBrokerResponse(brokerResponses: Array<BrokerResponse>, callback: BrokerCallback) {
        // Any exception during conversion is reported as one generic failure, and the cache is
        // left unchanged.
        try {
            val brokers = mutableListOf<Broker>()

            // Convert BrokerResponse[] to Broker[]
            for (brokerResponse in brokerResponses) {
                // Only entries with exactly this name are converted, and every other entry is
                // skipped. An array without it yields an empty list, which is still cached and
                // reported as a success.
                if (brokerResponse.name == "Dinami Markets") {
                    val broker = Broker().apply {
                        // Numeric ids become strings; a null parentId stays null through the safe
                        // call.
                        id = brokerResponse.id.toString()
                        name = brokerResponse.name
                        isSuspend = brokerResponse.isSuspend
                        website = brokerResponse.website
                        type = brokerResponse.type
                        parentId = brokerResponse.parentId?.toString()
                        companyName = brokerResponse.companyName
                        companyAddress = brokerResponse.companyAddress
                        registrationCountry = brokerResponse.registrationCountry
                        contactEmail = brokerResponse.contactEmail
                        complaintEmail = brokerResponse.complaintEmail
                    }

                    // Convert servers
                    val servers = mutableListOf<Server>()
                    brokerResponse.servers?.forEach { serverResponse ->
                        val server = Server().apply {
                            id = serverResponse.id.toString()
                            name = serverResponse.name
                            brokerId = serverResponse.brokerId?.toString()

                            // Handle ipaddr:port format
                            val ipaddr = serverResponse.ipaddr
                            if (!ipaddr.isNullOrEmpty()) {
                                if (ipaddr.contains(":")) {
                                    // With several colons, only the first two parts are used, so
                                    // "a:b:c" gives host "a" and tries to parse "b" as the port.
                                    val parts = ipaddr.split(":")
                                    this.host = parts[0]
                                    if (parts.size > 1) {
                                        try {
                                            this.port = parts[1].toInt()
                                        } catch (e: NumberFormatException) {
                                            Log.w(TAG, "Invalid port in ipaddr: ${serverResponse.ipaddr}")
                                        }
                                    }
                                } else {
                                    this.host = serverResponse.ipaddr
                                }
                            } else {
                                this.host = serverResponse.ipaddr
                            }

                            isSuspend = serverResponse.isSuspend
                        }
                        servers.add(server)
                    }
                    // Assigned even when the response has no servers, so a converted broker gets
                    // an empty list, not null.
                    broker.servers = servers

                    // Convert slaves
                    val slaves = mutableListOf<Broker.Slave>()
                    brokerResponse.slaves?.forEach { slaveResponse ->
                        val slave = Broker.Slave().apply {
                            id = slaveResponse.id.toString()
                            name = slaveResponse.name
                            isSuspend = slaveResponse.isSuspend
                            type = slaveResponse.type
                            parentId = slaveResponse.parentId?.toString()
                            companyName = slaveResponse.companyName
                            companyAddress = slaveResponse.companyAddress
                            registrationCountry = slaveResponse.registrationCountry
                            website = slaveResponse.website
                            contactEmail = slaveResponse.contactEmail
                            complaintEmail = slaveResponse.complaintEmail
                        }
                        slaves.add(slave)
                    }
                    // Slaves are flat copies; they get no servers, slaves or parent of their own.
                    broker.slaves = slaves

                    // Handle parent if present
                    brokerResponse.parent?.let { parentResponse ->
                        val parent = Broker().apply {
                            id = parentResponse.id.toString()
                            name = parentResponse.name
                            type = parentResponse.type
                            isSuspend = parentResponse.isSuspend
                            parentId = parentResponse.parentId?.toString()
                            companyName = parentResponse.companyName
                            companyAddress = parentResponse.companyAddress
                            registrationCountry = parentResponse.registrationCountry
                            website = parentResponse.website
                            contactEmail = parentResponse.contactEmail
                            complaintEmail = parentResponse.complaintEmail
                            // Parent gets no servers or slaves
                        }
                        // Only one level of parent is built; the parent's own parent is kept only
                        // as the parentId string.
                        broker.parent = parent
                    }

                    brokers.add(broker)
                }

            }

            // Cache result
            cachedBrokers = brokers
            // The timestamp is taken when processing finishes, which starts the five-minute window
            // checked in fetchBrokers.
            lastFetchTime = System.currentTimeMillis()

            Log.d(TAG, "Brokers fetched and cached: ${brokers.size}")
            Log.d(TAG, "First broker type: ${brokers.firstOrNull()?.type}, slaves: ${brokers.firstOrNull()?.slaves?.size}")
            // Delivered on whichever thread produced the response, so UI callers must switch
            // threads themselves.
            callback.onBrokersFetched(brokers)

        } catch (e: Exception) {
            Log.e(TAG, "Error processing broker response", e)
            // The original exception is only logged; the callback receives a fixed message.
            callback.onBrokersFetchFailed(Exception("Failed to process server response"))
        }
    }

    /**
     * Load broker logo
     */
    @Synchronized
    fun loadBrokerLogo(brokerId: String?, onComplete: (() -> Unit)?) {
        // With no id there is nothing to load, so the callback runs immediately on the caller's
        // thread.
        if (brokerId == null) {
            onComplete?.invoke()
            return
        }

        // Check if already loaded in store
        val existingLogo = Store.getInstance().state.savedLogos[brokerId]
        // A recycled bitmap counts as missing and is downloaded again.
        if (existingLogo != null && !existingLogo.isRecycled) {
            onComplete?.invoke()
            return
        }

        // Check if already loading
        val isLoading = logoLoadingStatus[brokerId] ?: false
        // A load is already running, so the callback is only queued and no second download starts.
        // This method and notifyLogoLoaded share the instance lock, so queuing cannot interleave
        // with draining the list.
        if (isLoading) {
            // Add to callback list
            onComplete?.let {
                if (!logoCallbacks.containsKey(brokerId)) {
                    // The list for this id is created on first use.
                    logoCallbacks[brokerId] = mutableListOf()
                }
                logoCallbacks[brokerId]?.add(it)
            }
            return
        }

        // Mark as loading
        logoLoadingStatus[brokerId] = true

        // Add callback
        onComplete?.let {
            // The loading mark is set even when onComplete is null, so later callers for this id
            // still wait for this load.
            if (!logoCallbacks.containsKey(brokerId)) {
                logoCallbacks[brokerId] = mutableListOf()
            }
            logoCallbacks[brokerId]?.add(it)
        }

        // Try primary server first
        loadLogoFromPrimaryServer(brokerId)
    }

    /**
     * Load logo from primary server
     */
    private fun loadLogoFromPrimaryServer(brokerId: String) {
        // A blocking download runs on its own thread; backup attempts continue from this same
        // thread.
        Thread {
            try {
                // Built from Constants.portalHost with the broker id as the file name, for example
                // icon/42.png for id "42".
                val logoUrl = "http://${Constants.portalHost}/icon/${brokerId}.png"
                Log.d(TAG, "Loading broker logo from: $logoUrl")

                val client = OkHttpClient.Builder()
                    .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .url(logoUrl)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // use closes the stream whether decoding succeeds or throws.
                    response.body?.byteStream()?.use { inputStream ->
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        // A body that cannot be decoded falls through to the backup portals, like
                        // an HTTP error does.
                        if (bitmap != null) {
                            Store.getInstance().state.savedLogos[brokerId] = bitmap
                            Log.d(TAG, "Broker logo loaded from primary: $brokerId")
                            notifyLogoLoaded(brokerId)
                            // Leaves the thread so that the backup path below is skipped after a
                            // successful load.
                            return@Thread
                        } else {
                            Log.w(TAG, "Failed to decode bitmap from primary for broker: $brokerId")
                        }
                    }
                } else {
                    Log.w(TAG, "Primary server logo load failed with HTTP: ${response.code}")
                    // The response is closed explicitly here because its body is never read on
                    // this path.
                    response.close()
                }

            } catch (e: Exception) {
                // Network or decoding exceptions are only logged, and execution continues to the
                // backup attempt.
                Log.w(TAG, "Primary server logo load failed: ${e.message}", e)
            }

            // If primary failed, try backup portals
            loadLogoFromBackupServers(brokerId)

        }.start()
    }

    /**
     * Load logo from backup portals
     */
    private fun loadLogoFromBackupServers(brokerId: String) {
        // Each logo fallback downloads the backup list again; nothing caches it between calls.
        fetchBackupPortalUrls { backupUrls ->
            if (backupUrls.isEmpty()) {
                Log.e(TAG, "No backup portals for logo loading")
                // Callbacks are notified even on failure so that queued callers are not left
                // waiting. They must check the Store themselves to see if a logo arrived.
                notifyLogoLoaded(brokerId)
                return@fetchBackupPortalUrls
            }

            tryBackupUrlsForLogoRecursively(backupUrls, brokerId, 0)
        }
    }

    /**
     * Try backup URLs for logo recursively
     */
    private fun tryBackupUrlsForLogoRecursively(urls: List<String>, brokerId: String, index: Int) {
        if (index >= urls.size) {
            Log.e(TAG, "All backup portals failed for logo: $brokerId")
            // Clears this id's loading state, so a later loadBrokerLogo call retries from the
            // primary server.
            notifyLogoLoaded(brokerId)
            return
        }

        val backupUrl = urls[index]
        Log.d(TAG, "Trying backup portal $index for logo: $backupUrl")

        // Build the logo URL from the portal's base URL
        val baseUrl = backupUrl.substringBeforeLast("/brokers")
        // For an entry ending in "/v1/brokers", the base is the part before "/brokers", so the
        // result ends in "/v1/icon/42.png". An entry without "/brokers" is used whole as the base.
        val logoUrl = "${baseUrl}/icon/${brokerId}.png"

        // Each backup attempt starts a new thread, so the recursion never builds up stack depth.
        Thread {
            loadLogoFromBackup(logoUrl, index, urls, brokerId)
        }.start()
    }

    /**
     * Load logo from a specific backup URL
     */
    private fun loadLogoFromBackup(logoUrl: String, index: Int, urls: List<String>, brokerId: String) {
        try {
            Log.d(TAG, "Loading logo from backup: $logoUrl")

            val client = OkHttpClient.Builder()
                .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .build()

            val request = Request.Builder()
                .url(logoUrl)
                .build()

            // Blocks this attempt's thread for up to the configured timeouts.
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                response.body?.byteStream()?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    if (bitmap != null) {
                        Store.getInstance().state.savedLogos[brokerId] = bitmap
                        Log.d(TAG, "Broker logo loaded from backup: $brokerId")
                        notifyLogoLoaded(brokerId)
                        // Returning here skips the step to the next portal once a logo is stored.
                        return
                    } else {
                        Log.w(TAG, "Failed to decode bitmap from backup for broker: $brokerId")
                    }
                }
            } else {
                Log.w(TAG, "Logo HTTP error from backup: ${response.code}")
                // The unread body is released before moving on.
                response.close()
            }

        } catch (e: Exception) {
            // After any failure on this portal, execution falls through to the next index.
            Log.w(TAG, "Backup portal $index logo load failed: ${e.message}")
        }

        // Try next backup if this one failed
        tryBackupUrlsForLogoRecursively(urls, brokerId, index + 1)
    }

    /**
     * Notify logo loading complete
     */
    @Synchronized
    private fun notifyLogoLoaded(brokerId: String) {
        // Execute all callbacks
        logoCallbacks[brokerId]?.forEach { callback ->
            try {
                // Runs on the loader thread while holding the instance lock, so a slow callback
                // delays new loadBrokerLogo calls. Exceptions are caught so one bad callback
                // cannot stop the rest.
                callback()
            } catch (e: Exception) {
                Log.e(TAG, "Error executing logo load callback: ${e.message}", e)
            }
        }

        // Clean up
        logoCallbacks.remove(brokerId)
        // Clearing the mark lets the next request for this id start a fresh download if the Store
        // still has no logo.
        logoLoadingStatus.remove(brokerId)
    }
}
