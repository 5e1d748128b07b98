/*
 * Runnable that PageWebViewClient posts 100 ms after a page finishes loading. It reads the carrier
 * code of the live link trip at the client's position from the shared Itinerary data. It then
 * passes that code, with that page's WebView, to BookingScripts.injectBannerCss.
 */
package booking.webview;

import app.cache.Itinerary;
import app.trips.BookingScripts;

class ApplyCarrierCookieTask implements Runnable {
    final PageWebViewClient client;

    ApplyCarrierCookieTask(PageWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Every link of the chain is checked before the carrier is read. If the data, the trip
        // list, the trip, its result, op or op data is missing, or the list is empty, nothing is
        // injected.
        if (
                Itinerary.getInstance().getData() != null &&
                        Itinerary.getInstance().getData().getLiveLinkTrips() != null &&
                        !Itinerary.getInstance().getData().getLiveLinkTrips().isEmpty() &&
                        Itinerary.getInstance().getData().getLiveLinkTrips().get(client.position) != null &&
                        Itinerary.getInstance().getData().getLiveLinkTrips().get(client.position).getResult() != null &&
                        Itinerary.getInstance().getData().getLiveLinkTrips().get(client.position).getResult().getOp() != null &&
                        Itinerary.getInstance().getData().getLiveLinkTrips().get(client.position).getResult().getOp().getData() != null &&
                        Itinerary.getInstance().getData().getLiveLinkTrips().get(client.position).getResult().getOp().getData().getCarrier() != null
        ) {
            String carrier = Itinerary.getInstance().getData().getLiveLinkTrips().get(client.position).getResult().getOp().getData().getCarrier();
            BookingScripts.injectBannerCss(client.adapter.getPage(client.position).webView, carrier);
        }
    }
}
