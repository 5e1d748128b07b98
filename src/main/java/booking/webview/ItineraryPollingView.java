/*
 * Watches a booking page in a WebView for a confirmation number and records the booked trip once
 * one is found. startPolling schedules pollRunnable one second ahead. Each run calls
 * shouldStopPolling, which checks the shared Itinerary data for this tripIndex and, when the trip
 * has a confirmation selector, injects a detection script and returns false so polling is
 * scheduled again. The page answers through confirmationCallback or ticketDeliveryTypeCallback.
 * These lead to saveConfirmation, which stores the trip, inserts a TripRecord through the view
 * model and schedules reminders; finish then refreshes the repository. The finished flag ends
 * polling and keeps a confirmation from being saved twice.
 */
package booking.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import app.cache.CarrierCache;
import app.cache.Itinerary;
import app.cache.ItineraryData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalratro.dalratro.booking.view.CarrierMessageView;
import com.dalratro.dalratro.model.carriers.CarrierModel;
import com.dalratro.dalratro.model.psearch.MultiTripModel;

import org.json.JSONException;
import org.json.JSONObject;

import app.refresh.Refreshable;

import booking.BookingViewModel;
import booking.TripRecord;

import app.trips.BookingScripts;
import app.trips.TripReminderNotifier;

import app.util2.AppLogger;
import app.util2.FeatureFlags;

public class ItineraryPollingView {
	public RelativeLayout container;
	public WebView webView;
	public ProgressBar progressBar;
	public RelativeLayout overlayLayout;

	public TextView titleText;
	public ConstraintLayout contentLayout;
	public TextView messageText;
	public CarrierMessageView carrierMessageView;
	public ConstraintLayout bottomLayout;
	public ImageView logoImage;
	public TextView footerText;
	/**
	 * Position in the Itinerary trip list; shouldStopPolling checks it against the list size
	 * before any script is injected.
	 */
	private final int tripIndex;
	private final AppCompatActivity activity;
	private final String logTag = ItineraryPollingView.class.getSimpleName();
	private final Refreshable repository;
	/**
	 * Set by saveConfirmation and by finish; once true, pollRunnable does nothing and
	 * saveConfirmation returns at once.
	 */
	public boolean finished;
	private BookingViewModel viewModel;
	/**
	 * Null until the first startPolling, which is why cancelPolling checks it; a new one is
	 * created on each startPolling.
	 */
	private Handler handler;
	
	/**
	 * Either stops or re-arms itself through startPolling, so while the trip has a selector one
	 * detection script is injected about every second.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (!finished) {
				if (shouldStopPolling()) {
					return;
				}
				startPolling();
			}
		}
	};

	public ItineraryPollingView(AppCompatActivity activity, int tripIndex, Refreshable repository) {
		this.activity = activity;
		this.tripIndex = tripIndex;
		this.repository = repository;
		// Built only for its constructor's effect; the instance is not kept.
		new FeatureFlags(activity);

		// Scoped to the activity, so the view model is shared with anything else that asks the
		// same activity's provider.
		viewModel = new ViewModelProvider(activity).get(BookingViewModel.class);
		finished = false;
	}

	private void submitConfirmation(final String result) {
		String confirmationScript;

		ItineraryData data = Itinerary.getInstance().getData();
		// Null when no itinerary data is loaded, which in turn leaves carrierModel null and sends
		// control to the else branch with delivery type 0.
		MultiTripModel multiTripModel = data != null ? Itinerary.getInstance().getData().getTrips().get(tripIndex).getResult().getOp().getData() : null;
		CarrierModel carrierModel = multiTripModel != null ? CarrierCache.INSTANCE.getCarrier(multiTripModel.getCarrier()) : null;

		// With the carrier's booking UI enabled, the result goes to the in-page delivery script;
		// on this branch nothing is saved here and finished stays false.
		if (carrierModel != null && carrierModel.getActive() != null && carrierModel.getActive().getBooking_ui()) {
			// submitting results can be handled by ticket delivery script
			confirmationScript = BookingScripts.ticketDeliveryScript(result);
			final String script = confirmationScript;
			// JavaScript interface callbacks arrive on a background thread, so loadUrl is posted
			// to the WebView's thread.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(script);
				}
			});

		} else {
			// Stays 0 when carrier or delivery info is missing or no flag is set; print is checked
			// before will-call and ticket number, so print and will-call both true gives 1.
			int deliveryType = 0;
			if (carrierModel != null && carrierModel.getTicketDelivery() != null) {
				if (carrierModel.getTicketDelivery().getPrint()) {
					deliveryType = 1;
				} else if (carrierModel.getTicketDelivery().getWillCall()) {
					deliveryType = 3;

				} else if (carrierModel.getTicketDelivery().getTicketNumber()) {
					deliveryType = 2;
				}
			}

			// Save first, then finish, which sets finished again and refreshes the repository.
			saveConfirmation(result, deliveryType);
			finish();
		}
	}

	private void saveConfirmation(final String confirmation, final int deliveryType) {
		// A second callback after a save lands here and does nothing.
		if (finished) {
			return; // already saved
		}
		// Set before the data check, so a missing itinerary still ends polling, only without
		// saving.
		finished = true;
		// Save the trip
		if (Itinerary.getInstance().getData() == null) {
			FirebaseCrashlytics.getInstance().log("Itinerary.getInstance().getData() == null");
			return;
		}

		MultiTripModel model = Itinerary.getInstance().getData().getTrips().get(tripIndex).getResult().getOp().getData();
		// Seconds since the epoch; the same value goes to saveTrip and to the TripRecord.
		Long currentUnixTime = System.currentTimeMillis() / 1000L;
		long tripId = BookingScripts.saveTrip(
				activity,
				model.getTrip_id(),
				confirmation,
				deliveryType,
				currentUnixTime);
		String deeplink = Itinerary.getInstance().getData().getTrips().get(tripIndex).getRaw();
		// The confirmation is trimmed here, while saveTrip above received it untrimmed.
		TripRecord trip = new TripRecord(0L, confirmation.trim(), 
				currentUnixTime, deliveryType, 
				model.getDepart_datetime_utc(),  model.getDepart_timezone_offset(), 
				model.getDepart_cityname(),  model.getArrive_cityname(), 
				model.getTrip_id(), deeplink, "");
		
		viewModel.insertTripRecord(trip);
		
		JSONObject data = new JSONObject();
		try {
			data.put("confirmation_numbers", confirmation.trim());
			data.put("trip_id", model.getTrip_id());
			data.put("trip_price", model.getMultiTripPrice("USD"));
			data.put("seats", Integer.parseInt(model.getSeats()));
		} catch (JSONException e) {
			AppLogger.INSTANCE.error(logTag, "Exception", e);
		}
		// tripId from saveTrip ties the reminders to the stored trip; the print reminder is added
		// only for delivery type 1.
		new TripReminderNotifier(activity).scheduleTripReminder(model, tripId);
		if (deliveryType == 1) { // print at home tickets
			new TripReminderNotifier(activity).schedulePrintReminder(model, tripId);
		}
	}

	/**
	 * Removes a pending poll only; a run already executing still completes.
	 */
	public void cancelPolling() {
		if (handler != null) {
			handler.removeCallbacks(pollRunnable);
		}
	}

	/**
	 * Returns true to stop when data is missing, the trip list is empty, tripIndex is past its end
	 * or the entry is null, or the trip has no confirmation selector. Returns false only after
	 * posting the selector script.
	 */
	public boolean shouldStopPolling() {
		if (Itinerary.getInstance().getData() == null) {
			FirebaseCrashlytics.getInstance().log("Itinerary.getInstance().getData() == null");
			return true;
		} else if (Itinerary.getInstance().getData().getTrips() == null || Itinerary.getInstance().getData().getTrips().size() == 0) {
			FirebaseCrashlytics.getInstance().log("Live Link Trips size is 0");
			return true;
		}

		if (tripIndex >= Itinerary.getInstance().getData().getTrips().size() || Itinerary.getInstance().getData().getTrips().get(tripIndex) == null) {
			FirebaseCrashlytics.getInstance().log("Live Link Trips data issues");
			return true;
		}

		// Check if this trip has a confirmation message selector
		if (BookingScripts.hasConfirmationSelector(Itinerary.getInstance().getData().getTrips().get(tripIndex).getResult().getOp().getData().getTrip_id())) {
			final String script = BookingScripts.confirmationSelectorScript(
					Itinerary.getInstance().getData().getTrips().get(tripIndex).getResult().getConfirmationDetection().getSelector());
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(script);
				}
			});

			return false;
		}

		return true;
	}

	@JavascriptInterface
	@SuppressWarnings("unused")
	public void confirmationCallback(final String confirmationToCheck) {
		String result = confirmationToCheck;
		if (result != null) {
			result = BookingScripts.normalize(result);
		}
		if (result != null && !"".equals(result)) {

			// Pending polls are cancelled before submitting so no further detection script runs.
			cancelPolling();
			submitConfirmation(result);
		}

	}
	
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Cancelling first leaves at most one pending run; the new Handler binds to the calling
	 * thread's looper.
	 */
	public void startPolling() {
		cancelPolling();
		handler = new Handler();
		handler.postDelayed(pollRunnable, 1000);
	}

	/**
	 * Safe to call again after a save; each call triggers another repository refresh.
	 */
	public void finish() {
		finished = true;
		if (repository != null) {
			repository.refresh();
		}
	}

	@JavascriptInterface
	@SuppressWarnings("unused")
	public void ticketDeliveryTypeCallback(final String deliveryType,
										   final String confirmationToCheck) {
		String typeToCheck = deliveryType;
		String result = confirmationToCheck;
		if (typeToCheck != null) {
			typeToCheck = typeToCheck.trim();
		}
		
		if (result != null) {
			result = result.trim();
		}
		
		final String method = typeToCheck;
		final String value = result != null ? result : "";
		int methodId = 0;
		if ("oasis".equals(method)) {
			methodId = 1;
		} else if ("bcrs".equals(method)) {
			methodId = 3;
		}
		saveConfirmation(value, methodId);
		finish();
	}
}
