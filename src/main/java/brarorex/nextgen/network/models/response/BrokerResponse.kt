package brarorex.nextgen.network.models.response

/**
 * One broker of the portal's broker list, with its servers, its slave brokers and its parent
 * (these two carry the same fields, without servers and slaves).
 */
class BrokerResponse(
    val id: Long = 0L,
    val name: String? = null,
    val isSuspend: Boolean = false,
    val type: String? = null,
    val parentId: Long? = null,
    val companyName: String? = null,
    val companyAddress: String? = null,
    val registrationCountry: String? = null,
    val website: String? = null,
    val contactEmail: String? = null,
    val complaintEmail: String? = null,
    val servers: List<ServerResponse>? = null,
    val slaves: List<BrokerResponse>? = null,
    val parent: BrokerResponse? = null
) {
    class ServerResponse(
        val id: Long = 0L,
        val name: String? = null,
        val brokerId: Long? = null,
        val ipaddr: String? = null,
        val isSuspend: Boolean = false
    )
}
