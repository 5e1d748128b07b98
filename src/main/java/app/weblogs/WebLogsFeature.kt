/*
 * Supplies the web-logs feature's two building blocks to SdkFeature: a WebLogsUploader as its
 * persistence strategy and an HttpUploader as its uploader. Both factories read shared services
 * from the CoreFeature object at call time, so they use whatever consent provider, executor, file
 * settings and serializer it holds then.
 */
package app.weblogs

import android.content.Context
import app.config.Configuration
import app.core.CoreFeature
import app.core.SdkFeature
import app.diagnostics.Loggers
import app.network.HttpUploader
import app.persistence.PersistenceStrategy
import app.system.DefaultSystemInfoProvider
import app.upload.DataUploader
import com.google.gson.m_2

object WebLogsFeature : SdkFeature<m_2, Configuration.Feature.WebLogs>() {
    /**
     * The context argument goes to the strategy's file orchestrator; the configuration is not read
     * here.
     */
    override fun createPersistenceStrategy(context: Context, configuration: Configuration.Feature.WebLogs):
            PersistenceStrategy<m_2> {
        val sdkCore = CoreFeature
        return WebLogsUploader(
                consentProvider = sdkCore.consentProvider,
                context = context,
                executorService = sdkCore.executorService,
                internalLogger = Loggers.internalLogger(),
                fileConfig = sdkCore.fileConfig)
    }

    /**
     * Only the endpoint URL comes from the WebLogs configuration; every other argument is shared
     * core state or a logger.
     */
    override fun createUploader(configuration: Configuration.Feature.WebLogs):
            DataUploader {
        val sdkCore = CoreFeature
        return HttpUploader(
                configuration.endpointUrl,
                sdkCore.fileOrchestrator,
                sdkCore.serializer,
                sdkCore.dataWriter,
                sdkCore.internalLogger,
                DefaultSystemInfoProvider,
                Loggers.internalLogger())
    }
}
