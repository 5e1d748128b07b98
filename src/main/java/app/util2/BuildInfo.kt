/*
 * Fixed build values plus one flag read once from a bundled properties file when the object first
 * loads. buildType follows that flag, and the application lookup turns any Context into the app's
 * application class or null. @get:JvmName renames getters that would clash on the JVM with the
 * same-named get functions.
 */
package app.util2

import android.content.Context
import com.dalratro.dalratro.DalratroApplication

/**
 * Build constants (what a generated BuildConfig would hold) and the lookup of the running
 * DalratroApplication. Callers read some values as properties and others through getter calls;
 * both forms are kept.
 */
object BuildInfo {

    private const val VERSION_NAME = "2.9.0"
    private const val VERSION_CODE = 193
    private const val PACKAGE_NAME = "com.dalratro.dalratro"

    /**
     * The build's own setting, baked in at build time (build-info.properties, from the Maven
     * property dalratro.beta): the default build is the release build, where beta-only tools and
     * test modes stay off; `-Ddalratro.beta=true` makes a beta build. Kept
     * non-final so a test of beta-only behaviour can switch it.
     */
    @get:JvmName("betaBuild")
    var isBetaBuild: Boolean = java.util.Properties().apply {
        // Resolved against this class's package; when the file is missing nothing loads and the
        // flag is false. Only the exact text "true" counts, so "TRUE" makes a release build.
        BuildInfo::class.java.getResourceAsStream("build-info.properties")?.use { load(it) }
    }.getProperty("beta") == "true"
        private set

    fun isBetaBuild(): Boolean = isBetaBuild

    @get:JvmName("versionNameValue")
    val versionName: String = VERSION_NAME

    fun getVersionName(): String = versionName

    /**
     * The version code as text: 193 becomes "193", the same string getBuildVersion() returns.
     */
    val buildNumber: String = VERSION_CODE.toString()

    fun getVersionCode(): Int = VERSION_CODE

    @get:JvmName("packageNameValue")
    val packageName: String = PACKAGE_NAME

    fun getPackageName(): String = packageName

    /**
     * Computed on each read, so it follows any change to isBetaBuild.
     */
    val buildType: String get() = if (isBetaBuild) "beta" else "release"

    val flavor: String = "prod"

    /** The source revision the build came from; no revision is stamped into this build. */
    @get:JvmName("analyticsIdValue")
    val analyticsId: String = "unknown"

    fun getAnalyticsId(): String = analyticsId

    /** Fraud-monitoring account id and beacon key: none are configured in this build. */
    val clientKey: String = ""
    val clientSecret: String = ""

    /** The API client token: none is configured in this build. */
    fun getClientToken(): String = ""

    fun getUserAgent(): String = "android"

    fun getBuildVersion(): String = buildNumber

    fun getCredentialsType(): String = "anonymous"

    fun getUsername(): String = "anonymous"

    fun getUserType(): String = "anonymous"

    fun getAnonymousUserType(): String = "anonymous"

    /**
     * Goes through applicationContext so an Activity or Service context works too; a null context
     * or another application class gives null.
     */
    @JvmStatic
    fun getDalratroApplication(context: Context?): DalratroApplication? =
            context?.applicationContext as? DalratroApplication

    fun dalratroApplication(context: Context?): DalratroApplication? = getDalratroApplication(context)
}
