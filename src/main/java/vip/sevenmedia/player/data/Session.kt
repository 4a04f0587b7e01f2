package vip.sevenmedia.player.data

/**
 * An Xtream Codes login. A token session (XtreamLink's ?token= form) has an empty password and
 * sends its token wherever a password session sends its password.
 */
data class Session(
    val baseUrl: String,
    val username: String,
    val password: String,
    val token: String? = null,
) {
    private val base get() = baseUrl.trimEnd('/')

    /** The secret in the stream paths: the token for a token session, else the password. */
    private val secret get() = token?.takeIf { it.isNotBlank() } ?: password

    fun liveUrl(streamId: Int, ext: String) = "$base/live/$username/$secret/$streamId.$ext"

    fun movieUrl(streamId: Int, ext: String) = "$base/movie/$username/$secret/$streamId.$ext"

    fun episodeUrl(episodeId: Int, ext: String) = "$base/series/$username/$secret/$episodeId.$ext"

    /** Null for a blank path, an absolute http(s) URL as it is, a relative one against baseUrl. */
    fun resolveImage(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http://", true) || path.startsWith("https://", true) -> path
        else -> "$base/${path.trimStart('/')}"
    }
}
