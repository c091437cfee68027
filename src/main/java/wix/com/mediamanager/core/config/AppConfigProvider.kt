package wix.com.mediamanager.core.config

interface AppConfigProvider {
    fun getOfflineMode(): Boolean
}

/**
 * Keeps the experiments JS sends; offline mode is the OFFLINE_MODE experiment turned on.
 */
class AppConfigProviderImpl : AppConfigProvider {
    @Volatile
    private var experiments: Map<String, Any?> = emptyMap()

    fun updateExperiments(experiments: HashMap<String, Any?>) {
        this.experiments = experiments
    }

    override fun getOfflineMode(): Boolean = experiments[OFFLINE_MODE]?.toString() == "true"

    companion object {
        const val OFFLINE_MODE = "offlineMode"
    }
}
