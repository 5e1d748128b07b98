/*
 * Builds the provider feature from the shared CoreDependencies. create wires a DataLoader with the
 * shared dispatcher, file reader and JSON serializer, plus a GraphQL client and device info for
 * the given context. createStore builds an HttpUploader whose refresh interval comes from the
 * provider configuration, while its time source, scope, dispatcher and provider factories come
 * from CoreDependencies.
 */
package app.data

import android.content.Context
import config.Configuration
import core.CoreDependencies
import core.FeatureFactory
import device.DeviceInfo
import network.HttpUploader
import persistence.Persister
import result.ResultFactory
import upload.Uploader
import util.Clients

internal object ProviderFactory : FeatureFactory<Any, Configuration.Feature.Provider>() {

  override fun create(
    context: Context,
    configuration: Configuration.Feature.Provider
  ): Persister<Any> {
    return with(CoreDependencies) {
      DataLoader(
        dispatcher = dispatcher,
        context = context,
        fileReader = fileReader,
        graphQLClient = Clients.graphQLClient(),
        jsonSerializer = jsonSerializer,
        deviceInfo = DeviceInfo.from(context)
      )
    }
  }

  override fun createStore(configuration: Configuration.Feature.Provider): Uploader {
    // The interval is read before entering the with block, since everything else inside that block
    // comes from CoreDependencies.
    val refreshInterval = configuration.refreshInterval
    return with(CoreDependencies) {
      HttpUploader(
        refreshInterval = refreshInterval,
        timeSource = timeSource,
        scopeFactory = scopeFactory,
        dispatcherFactory = dispatcherFactory,
        providerFactory = providerFactory,
        resultFactory = ResultFactory
      )
    }
  }
}
