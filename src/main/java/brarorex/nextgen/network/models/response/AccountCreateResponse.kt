package brarorex.nextgen.network.models.response

/**
 * The portal's reply to a demo account request.
 */
class AccountCreateResponse(
    val login: Long = 0L,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val master_password: String? = null,
    val investor_password: String? = null
)
