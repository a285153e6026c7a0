/*
 * Immutable action record: a type string plus an optional untyped payload.
 */
package brarorex.nextgen.states

data class Action(
    val type: String,
    val payload: Any? = null
) {
    override fun toString(): String {
        return "Action(type='$type', payload=$payload)"
    }
}
