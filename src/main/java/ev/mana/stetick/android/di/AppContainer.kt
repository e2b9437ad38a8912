package ev.mana.stetick.android.di

import android.content.Context
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.FeedbackClient
import ev.mana.eventsync.core.EventStore
import ev.mana.eventsync.engine.EventSyncConfig
import ev.mana.eventsync.engine.EventSyncEngine
import ev.mana.eventsync.engine.createEventSyncEngine
import androidx.room.Room
import ev.mana.stetick.android.data.DataStoreTokenStore
import ev.mana.stetick.android.data.KtorSyncWebSocket
import ev.mana.stetick.android.data.PrefsStore
import ev.mana.stetick.android.data.RoomEventStore
import ev.mana.stetick.android.data.StetickDatabase
import ev.mana.stetick.android.data.StetickRepository
import ev.mana.stetick.android.health.StepReader
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaThemeStore
import ev.mana.ui.ThemePassClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composition root: builds the app's shared clients, stores and sync engine.
 */
class AppContainer(context: Context, scope: CoroutineScope) {
	/**
	 * The application context is held rather than the caller's, so this long-lived container never
	 * keeps an Activity alive.
	 */
	private val appContext = context.applicationContext

	/** Shared Ktor client on the OkHttp engine. */
	private val http: HttpClient = manaHttpClient(OkHttp.create())

	val tokenStore: TokenStore = DataStoreTokenStore(appContext)
	/**
	 * Properties initialize top to bottom, so tokenStore must stay declared above auth, and auth
	 * above every client that takes it.
	 */
	val auth: AuthClient = AuthClient(http, AUTH_URL, tokenStore)

	/** Account avatar store, backed by the auth client. */
	val avatarStore: ManaAvatarImageStore = ManaAvatarImageStore(
		http = http,
		auth = auth,
	)

	/**
	 * Reported app version (`versionName`) so a feedback report carries
	 * build context — falls back to null when the package info is
	 * unavailable.
	 */
	val appVersion: String? = runCatching {
		appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
	}.getOrNull()

	val feedback: FeedbackClient = FeedbackClient(
		http = http,
		auth = auth,
		source = "stetick",
		appVersion = appVersion,
	)

	/**
	 * Changing this file name opens a new, empty event database on existing installs.
	 */
	private val db: StetickDatabase =
		Room.databaseBuilder(appContext, StetickDatabase::class.java, "stetick-event-sync.db").build()

	val eventStore: EventStore = RoomEventStore(db.dao())

	/**
	 * The "stetick" appId and SYNC_URL here must match the values given to KtorSyncWebSocket
	 * below, so both sync paths target the same app.
	 */
	val engine: EventSyncEngine = createEventSyncEngine(
		EventSyncConfig(
			appId = "stetick",
			syncUrl = SYNC_URL,
			authUrl = AUTH_URL,
			enableRealtime = true,
			enableBackgroundSync = true,
		),
		auth,
		eventStore,
		http = http,
		scope = scope,
		createWebSocket = { onSyncAvailable ->
			KtorSyncWebSocket(SYNC_URL, "stetick", auth, scope, onSyncAvailable)
		},
	)

	val repo: StetickRepository = StetickRepository(engine)

	/** Locally stored UI preferences. */
	val prefs: PrefsStore = PrefsStore(appContext)

	/** Step reader for the device's health data. */
	val stepReader: StepReader = StepReader(appContext)

	/**
	 * Cross-app theme store, defaulting to STETIG; [themePass] syncs the
	 * active theme with the server.
	 */
	val themeStore: ManaThemeStore = ManaThemeStore(
		context = appContext,
		appId = "stetick",
		defaultTheme = ManaTheme.STETIG.id,
	)
	val themePass: ThemePassClient = ThemePassClient(http, auth)

	/**
	 * This block must stay below themeStore and themePass: the launched coroutine may start
	 * immediately and would otherwise see them uninitialized.
	 */
	init {
		// Pull the server-persisted theme at launch.
		scope.launch { themeStore.syncThemePass(themePass) }
	}

	companion object {
		/**
		 * Shared by AuthClient and the sync engine config, so both authenticate against the same
		 * service. Read from the system properties stetick.authUrl and stetick.syncUrl where set.
		 */
		val AUTH_URL: String get() = System.getProperty("stetick.authUrl", "https://auth.sync-service.example")

		val SYNC_URL: String get() = System.getProperty("stetick.syncUrl", "https://sync2.sync-service.example")
	}
}
