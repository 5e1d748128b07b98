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
        if (
                Itinerary.getInstance().getItinerary2() != null &&
                        Itinerary.getInstance().getItinerary2().getLiveLinkTrips() != null &&
                        !Itinerary.getInstance().getItinerary2().getLiveLinkTrips().isEmpty() &&
                        Itinerary.getInstance().getItinerary2().getLiveLinkTrips().get(client.position) != null &&
                        Itinerary.getInstance().getItinerary2().getLiveLinkTrips().get(client.position).getResult() != null &&
                        Itinerary.getInstance().getItinerary2().getLiveLinkTrips().get(client.position).getResult().getOp() != null &&
                        Itinerary.getInstance().getItinerary2().getLiveLinkTrips().get(client.position).getResult().getOp().getData() != null &&
                        Itinerary.getInstance().getItinerary2().getLiveLinkTrips().get(client.position).getResult().getOp().getData().getCarrier() != null
        ) {
            String carrier = Itinerary.getInstance().getItinerary2().getLiveLinkTrips().get(client.position).getResult().getOp().getData().getCarrier();
            BookingScripts.injectBannerCss(client.adapter.getPage(client.position).webView, carrier);
        }
    }
}
