package vip.sevenmedia.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.SecureRandom
import java.util.UUID

/** Holds the saved login credentials and a stable device identity
 *  (device id, MAC and device key). */
class SessionStore(private val context: Context) {
    private val keyServer = stringPreferencesKey("server")
    private val keyUser = stringPreferencesKey("username")
    private val keyPass = stringPreferencesKey("password")
    private val keyDeviceId = stringPreferencesKey("device_id")
    private val keyMac = stringPreferencesKey("mac")
    private val keyDeviceKey = stringPreferencesKey("device_key")
    private val deviceIdMutex = Mutex()
    private val identityMutex = Mutex()

    val sessionFlow: Flow<Session?> = context.dataStore.data.map { p ->
        val s = p[keyServer]; val u = p[keyUser]; val pw = p[keyPass]
        // A session exists only when server and username are non-blank; the password must be
        // present but may be empty.
        if (!s.isNullOrBlank() && !u.isNullOrBlank() && pw != null) Session(s, u, pw) else null
    }

    /** Stable per-install id. Created once and reused, guarded by a mutex so two
     *  reads can never generate two different IDs. */
    suspend fun deviceId(): String = deviceIdMutex.withLock {
        val cur = context.dataStore.data.map { it[keyDeviceId] }.first()
        if (!cur.isNullOrBlank()) cur else {
            // "7mp-" plus the first 20 hex characters of the dashless UUID, 24 characters in all.
            val fresh = "7mp-" + UUID.randomUUID().toString().replace("-", "").take(20)
            context.dataStore.edit { it[keyDeviceId] = fresh }
            fresh
        }
    }

    /** MAC address (02:7e:da:xx:xx:xx), random but stable per install.
     *  Independent of the device id. */
    suspend fun mac(): String = identityMutex.withLock {
        val cur = context.dataStore.data.map { it[keyMac] }.first()
        if (!cur.isNullOrBlank()) cur else {
            val b = ByteArray(3).also { SecureRandom().nextBytes(it) }
            // Masking with 0xff maps the signed byte to 0..255 so each field is two hex digits,
            // e.g. byte -1 gives "ff".
            val fresh = "02:7e:da:%02x:%02x:%02x".format(
                b[0].toInt() and 0xff, b[1].toInt() and 0xff, b[2].toInt() and 0xff)
            context.dataStore.edit { it[keyMac] = fresh }
            fresh
        }
    }

    /** 6-digit device key, random but stable per install; kept when the
     *  session is cleared. */
    suspend fun deviceKey(): String = identityMutex.withLock {
        val cur = context.dataStore.data.map { it[keyDeviceKey] }.first()
        if (!cur.isNullOrBlank()) return@withLock cur
        val random = SecureRandom()
        // Digits are drawn independently, so leading zeros can occur, e.g. "042917"; the string
        // keeps them.
        val fresh = (1..6).joinToString("") { random.nextInt(10).toString() }
        context.dataStore.edit { it[keyDeviceKey] = fresh }
        fresh
    }

    suspend fun read(): Session? = sessionFlow.first()

    suspend fun save(s: Session) {
        context.dataStore.edit {
            it[keyServer] = s.baseUrl
            it[keyUser] = s.username
            it[keyPass] = s.password
        }
    }

    suspend fun clear() {
        val p = context.dataStore.data.first()
        val dev = p[keyDeviceId]
        val mac = p[keyMac]
        val dkey = p[keyDeviceKey]
        // Wipe everything except the device id, MAC and device key.
        context.dataStore.edit {
            // Clearing and restoring happen in one edit, so the identity values are never seen
            // missing; blank ones are not written back.
            it.clear()
            if (!dev.isNullOrBlank()) it[keyDeviceId] = dev
            if (!mac.isNullOrBlank()) it[keyMac] = mac
            if (!dkey.isNullOrBlank()) it[keyDeviceKey] = dkey
        }
    }

    // ── Favorites + recents ──
    // Robust to a corrupted pref: entries that aren't numbers are skipped.
    private val keyFav = stringPreferencesKey("fav_streams")
    private val keyRecent = stringPreferencesKey("recent_streams")

    /**
     * A missing pref yields an empty list; "1,x, 3" yields [1,3].
     */
    private fun parseIds(s: String?): List<Int> =
        s?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

    suspend fun favorites(): Set<Int> =
        parseIds(context.dataStore.data.map { it[keyFav] }.first()).toSet()

    suspend fun toggleFavorite(id: Int): Set<Int> {
        val set = favorites().toMutableSet()
        // add returns false when the id is already there, so a second toggle removes it.
        if (!set.add(id)) set.remove(id)
        context.dataStore.edit { it[keyFav] = set.joinToString(",") }
        return set
    }

    suspend fun recents(): List<Int> =
        parseIds(context.dataStore.data.map { it[keyRecent] }.first())

    suspend fun addRecent(id: Int) {
        val r = recents().toMutableList()
        // Removing first moves an existing id to the front instead of duplicating it: [3,5,7] plus
        // 5 gives [5,3,7].
        r.remove(id); r.add(0, id)
        val capped = r.take(20)
        context.dataStore.edit { it[keyRecent] = capped.joinToString(",") }
    }
}
