/*
 * Web-logs persistence strategy set up entirely through the BatchPersistenceStrategy constructor
 * call. It creates a FeatureFileOrchestrator under the name "web-logs" and passes it on with the
 * executor, a JsonSerializer, a request factory and a batch file handler; the class adds no
 * members of its own.
 */
package app.weblogs

import android.content.Context
import app.batch.BatchPersistenceStrategy
import app.consent.ConsentProvider
import app.diagnostics.Loggers
import app.files.FileConfig
import app.logging.EventLogger
import app.persistence.RequestFactory
import app.serialization.JsonSerializer
import app.storage.FeatureFileOrchestrator
import com.datadog.android.core.internal.persistence.file.batch.BatchFileHandler
import com.google.gson.m_2
import java.util.concurrent.ExecutorService

/**
 * The internalLogger argument reaches the orchestrator and the file handler, while the superclass
 * gets its logger from Loggers instead.
 */
internal class WebLogsUploader(
    consentProvider: ConsentProvider,
    context: Context,
    executorService: ExecutorService,
    internalLogger: EventLogger,
    fileConfig: FileConfig
) : BatchPersistenceStrategy<m_2>(
        FeatureFileOrchestrator(consentProvider, context, "web-logs", executorService, internalLogger),
        executorService,
        JsonSerializer(),
        RequestFactory.create(),
        Loggers.internalLogger(),
        BatchFileHandler.d.a(internalLogger, fileConfig)){}
