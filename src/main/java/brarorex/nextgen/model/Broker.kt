/*
 * Holds a broker record that Gson fills from the JSON keys named in each SerializedName
 * annotation, including its servers, slave entries and an optional parent broker. Two brokers are
 * equal when id and name match, whatever their other fields hold, and hashCode uses the same pair
 * so sets and maps treat them consistently.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * Broker model class
 */
class Broker(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("isSuspend")
    var isSuspend: Boolean = false,
    @SerializedName("servers")
    var servers: List<Server>? = null,

    @SerializedName("companyName")
    var companyName: String? = null,
    @SerializedName("companyAddress")
    var companyAddress: String? = null,
    @SerializedName("registrationCountry")
    var registrationCountry: String? = null,
    @SerializedName("website")
    var website: String? = null,
    @SerializedName("contactEmail")
    var contactEmail: String? = null,
    @SerializedName("complaintEmail")
    var complaintEmail: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("parentId")
    var parentId: String? = null,
    @SerializedName("slaves")
    var slaves: List<Slave>? = null,
    @SerializedName("parent")
    var parent: Broker? = null
) {

    /**
     * Leaves every other field at its default: not suspended, an empty server list, and null
     * elsewhere.
     */
    constructor(id: String, name: String) : this(id, name, false, emptyList())

    /**
     * Stores the numeric id as text, so id 7 becomes "7"; a null server list becomes an empty one.
     */
    constructor(id: Int, name: String, servers: List<Server>?) : this(
        id.toString(),
        name,
        false,
        servers ?: emptyList()
    )

    /**
     * Prints only id, name and type, leaving out servers, slaves and the nested parent broker.
     */
    override fun toString(): String {
        return "Broker(id='$id', name='$name', type='$type')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Broker) return false

        // Null ids or names compare equal to each other, so two brokers with both fields null are
        // equal.
        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // A null id or name counts as 0, so both null gives 31*0+0 = 0.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    /**
     * Slave entity in broker hierarchy
     */
    data class Slave(
        @SerializedName("id") var id: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("isSuspend") var isSuspend: Boolean = false,
        @SerializedName("type") var type: String? = null,
        @SerializedName("parentId") var parentId: String? = null,
        @SerializedName("companyName") var companyName: String? = null,
        @SerializedName("companyAddress") var companyAddress: String? = null,
        @SerializedName("registrationCountry") var registrationCountry: String? = null,
        @SerializedName("website") var website: String? = null,
        @SerializedName("contactEmail") var contactEmail: String? = null,
        @SerializedName("complaintEmail") var complaintEmail: String? = null
    ) {
        /**
         * Replaces the generated data-class text with id and name only.
         */
        override fun toString(): String {
            return "Slave(id='$id', name='$name')"
        }
    }

    companion object {
        private const val TAG = "braroRex"
    }
}
