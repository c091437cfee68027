package wix.com.mediamanager.util.param

/**
 * Params that go together: all null or all given, else IllegalArgumentException with the message.
 */
fun checkAreParamsNullOnlyOrNotNullOnly(message: String, vararg params: Any?) {
    require(params.all { it == null } || params.none { it == null }) { message }
}
