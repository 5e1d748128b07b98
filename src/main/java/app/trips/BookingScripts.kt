/*
 * Drives a booking WebView and records completed trips. The autofill entry point reads a trip's
 * live-link response from the Itinerary singleton and first checks it with hasLiveLinkAutofill. It
 * then sends each default from AutofillDefaults through fillField, fillCountry or fillState. Those
 * end in setFieldValue and publishValue, which pass every string through jsString and load the
 * result into the WebView as javascript: URLs. Other helpers build scripts that report
 * confirmation numbers or ticket delivery back through window.HTMLOUT, and saveTrip copies the
 * chosen operation into a TripDatabase row, logs a purchase and preloads carriers.
 */
package app.trips

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import app.analytics.AnalyticsEvents
import app.autofill.AutofillDefaults
import app.cache.CarrierCache
import app.cache.CarrierLoader
import app.cache.Itinerary
import db.TripDatabase
import trips.Trip
import app.util2.AddressNormalizer
import app.util2.DateUtils
import com.dalratro.dalratro.model.live.AutofillEntryModel
import java.util.Arrays

class BookingScripts {

    companion object {

        // Removes all whitespace, splits on commas and joins the distinct entries one per line.
        @JvmStatic
        fun normalize(s: String?): String {
            // Shadows the parameter with a reassignable local so the same variable carries the
            // string through each step.
            var s = s
            if (s == null) { return "" }
            s = s.trim { it <= ' ' }
            if (!s.isEmpty()) {
                s = s.replace("\\s".toRegex(), "")
                // dropLastWhile removes only the empty entries left by trailing commas, so "a,b,,"
                // gives [a, b].
                val parts = s.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (parts.isNotEmpty()) {
                    s = ""
                    // The HashSet drops duplicates but does not keep input order, so "b, a, b" can
                    // come out as "a\nb" or "b\na".
                    for (item in HashSet(Arrays.asList(*parts)).toTypedArray()) {
                        s += item + "\n"
                    }
                }
            }
            // Trimming removes the newline added after the last entry and yields "" for blank
            // input.
            return s.trim { it <= ' ' }
        }

        @JvmStatic
        fun injectBannerCss(webview: WebView, carrier: String) {
            val js = ArrayList<String>()
            if ("DEFLX".equals(carrier, ignoreCase = true)) {
                js.add("document.documentElement.style.marginTop = \"0px\";")
                js.add("var bannerStyle = document.createElement(\"div\");")
                js.add("bannerStyle.innerHTML = \"<style>#smartbanner { width: 0; height: 0; -webkit-transition: none !important; }</style>\";")
                js.add("document.body.appendChild(bannerStyle);")
            }
            if ("FROBS".equals(carrier, ignoreCase = true)) {
                js.add("document.body.style.marginTop = \"0px\";")
                js.add("var bannerStyle = document.createElement(\"div\");")
                js.add("bannerStyle.innerHTML = \"<style>.smartbanner { width: 0; height: 0; }</style>\";")
                js.add("document.body.appendChild(bannerStyle);")
            }
            var smartBannerCss = "javascript:( function () {"
            for (command in js) {
                smartBannerCss += command
            }
            smartBannerCss += "} ) ()"
            // For any other carrier the list stays empty and nothing is loaded, so the page is
            // left as it is.
            if (js.isNotEmpty()) {
                webview.loadUrl(smartBannerCss)
            }
        }

        @JvmStatic
        fun fillAutofill(wv: WebView, tripID: String) {
            if (hasLiveLinkAutofill(tripID)) {
                val autofillDefaults = AutofillDefaults(wv.context)
                var autofill = Itinerary.instance().data().linkResponse(tripID)?.result?.autofill ?: return
                val op: String = Itinerary.instance().data().linkResponse(tripID)?.result?.op?.data?.carrier ?: return
                fillField(wv, autofill.addr1, autofillDefaults.address())
                fillField(wv, autofill.addr2, autofillDefaults.address2())
                fillField(wv, autofill.city, autofillDefaults.city())
                fillCountry(wv, autofill.country, autofillDefaults.country(), op)
                fillField(wv, autofill.email, autofillDefaults.email())
                // For carrier MEG the full name goes into the firstName selectors and the lastName
                // selectors are left unfilled, so first name Ana and last name Ruiz give "Ana
                // Ruiz".
                if ("MEG" == op) {
                    fillField(wv, autofill.firstName, "${autofillDefaults.firstName()} ${autofillDefaults.lastName()}")
                } else {
                    fillField(wv, autofill.firstName, autofillDefaults.firstName())
                    fillField(wv, autofill.lastName, autofillDefaults.lastName())
                }
                // The default country is passed along because the state is normalized only for the
                // United States or Canada.
                fillState(wv, autofill.state, autofillDefaults.state(), autofillDefaults.country(), op)
                fillField(wv, autofill.telephone, autofillDefaults.phone())
                fillField(wv, autofill.zip, autofillDefaults.zipcode())
            }
        }

        /**
         * Skips all work when the country is empty or there are no selectors. Destructuring takes
         * the first three components of each AutofillEntryModel as selector, publish key and value
         * map.
         */
        fun fillCountry(wv: WebView, selectors: List<AutofillEntryModel>?, countryName: String, carrierID: String) {
            if (TextUtils.isEmpty(countryName)) return
            if (selectors != null && selectors.isNotEmpty()) {
                val normalizedCountry = AddressNormalizer.normalizeCountry(countryName)
                for ((fieldSelector, publish, map) in selectors) {
                    // Each entry starts from the same normalized countryName.
                    var value = normalizedCountry
                    if (map != null && map.isNotEmpty()) {
                        // If an entry has a non-empty map without the normalized country, the
                        // whole function returns, so later entries are not filled either.
                        value = map[value] ?: return
                    }
                    if (fieldSelector != null) setFieldValue(wv, fieldSelector, value)
                    if (publish != null) publishValue(wv, publish, value)
                }
            }
        }

        /**
         * An empty value skips every selector. Otherwise each entry gets the same value, set into
         * its selector and/or published under its key, whichever of the two is non-null.
         */
        fun fillField(wv: WebView, selectors: List<AutofillEntryModel>?, value: String) {
            if (TextUtils.isEmpty(value)) return
            if (selectors != null && selectors.isNotEmpty()) {
                for ((fieldSelector, publish) in selectors) {
                    if (fieldSelector != null) setFieldValue(wv, fieldSelector, value)
                    if (publish != null) publishValue(wv, publish, value)
                }
            }
        }

        /**
         * State and country must both be non-empty, or the function logs and returns.
         */
        fun fillState(wv: WebView, selectors: List<AutofillEntryModel>?, stateName: String, countryName: String, carrierID: String) {
            var value = ""
            if (TextUtils.isEmpty(stateName)) {
                Log.e("BookingJS", "Warning no state for query selector")
                return
            }
            if (TextUtils.isEmpty(countryName)) {
                Log.e("BookingJS", "Warning no country for query selector")
                return
            }
            if (selectors != null && selectors.isNotEmpty()) {
                for ((fieldSelector, publish) in selectors) {
                    // Only these two exact country strings produce a value. For any other country
                    // the value stays "", so setFieldValue and publishValue each log a warning and
                    // load nothing.
                    if ("United States" == countryName) value = AddressNormalizer.normalizeUsState(stateName)
                    else if ("Canada" == countryName) value = AddressNormalizer.normalizeCanadianProvince(stateName)
                    if (fieldSelector != null) setFieldValue(wv, fieldSelector, value)
                    if (publish != null) publishValue(wv, publish, value)
                }
            }
        }

        @JvmStatic
        fun confirmationSelectorScript(selector: String): String {
            return ("javascript:( function () {  var confDivs = $(" + jsString(selector)
                    + ");  var result = \"\";  if (confDivs != null) {     if (confDivs.length != null) {      confirmationNumbers = [];      for (var i = 0; i < confDivs.length; i++) {        confirmationNumbers.push(confDivs[i].textContent);      }      result = confirmationNumbers.join();    }     else {      result = confDivs.textContent;    }  }  console.log(result);  window.HTMLOUT.confirmationCallback(result);} ) ()")
        }

        @JvmStatic
        fun ticketDeliveryScript(confirmationNumber: String): String {
            return ("javascript:( function () {  var result = \"unknown\";  if (typeof transaction === 'undefined' || typeof transaction.ticketDelivery === 'undefined') {      console.log(\"Could not find ticketDelivery property\");  }  else {      result = transaction.ticketDelivery;  }  console.log(result);  window.HTMLOUT.ticketDeliveryTypeCallback(result, "
                    + jsString(confirmationNumber)
                    + ");} ) ()")
        }

        /**
         * Walks the chain of data, links list, link response for tripID, result and autofill,
         * logging and returning false at the first missing step. An empty links list fails before
         * the trip is even looked up.
         */
        fun hasLiveLinkAutofill(tripID: String): Boolean {
            val data = Itinerary.instance().data()
            if (data == null) {
                Log.e("BookingJS", "Something is very wrong, no itinerary data")
                return false
            }
            if (data.links() == null || data.links().size == 0) {
                Log.e("BookingJS", "Live link trip array is null")
                return false
            }
            val trip = data.linkResponse(tripID)
            if (trip == null) {
                Log.e("BookingJS", "Live link trip (" + tripID + ") is null")
                return false
            }
            if (trip.result == null) {
                Log.e("BookingJS", "Live link trip ($tripID) has no results and is null")
                return false
            }
            if (trip.result!!.autofill == null) {
                Log.e("BookingJS", "Live link trip ($tripID) has no autofill field and is null")
                return false
            }
            return true
        }

        @JvmStatic
        fun hasConfirmationSelector(tripID: String): Boolean {
            val data = Itinerary.instance().data()
            if (data == null) {
                Log.e("BookingJS", "Something is very wrong, no itinerary data")
                return false
            }
            if (data.links() == null || data.links().size == 0) {
                Log.e("BookingJS", "Live link trip array is null")
                return false
            }
            val trip = data.linkResponse(tripID)
            if (trip == null) {
                Log.e("BookingJS", "Live link trip (" + tripID + ") is null")
                return false
            }
            if (trip.result == null) {
                Log.e("BookingJS", "Live link trip ($tripID) has no results and is null")
                return false
            }
            val confirmationDetection = trip.result!!.confirmationDetection
            if (confirmationDetection == null) {
                Log.e("BookingJS", "ConfirmationDetection is null")
                return false
            }
            if (confirmationDetection.selector == null || confirmationDetection.selector!!.isEmpty()) {
                Log.e("BookingJS", "ConfirmationDetection selector is null")
                return false
            }
            return true
        }

        // Stores a fixed sample trip.
        fun saveTestTrip(context: Context, source: Int): Long {
            // Times are set relative to the current clock, so the sample trip lies in the future
            // when it is inserted, and the id returned by TripDatabase.insert is passed back to
            // the caller.
            val trips = TripDatabase(context)
            val snapshot = Trip()

            snapshot.departCity = "Dallas"
            // Two days plus one hour ahead, in seconds as every saved trip: 172,800 + 3,600 = 176,400 s.
            snapshot.departTime = System.currentTimeMillis() / 1000 + 60 * 60 * 24 * 2 + 60 * 60 * 1
            snapshot.departOffset = -5.00
            snapshot.departName = "509 E Jefferson Blvd"
            snapshot.departId = "DALGPS"
            snapshot.arriveCity = "Chicago"
            // Three days ahead is 259,200 s.
            snapshot.arriveTime = System.currentTimeMillis() / 1000 + 60 * 60 * 24 * 3
            snapshot.arriveOffset = -5.00
            snapshot.arriveName = "2141 S California Ave"
            snapshot.arriveId = "CHIOFN"
            snapshot.carrier = "TMX"
            snapshot.price = 57.79727673151235
            snapshot.seats = 1
            snapshot.transfers = 0
            snapshot.duration = 19.0
            snapshot.confirmationNumber = "1063-017-62-8337"
            // Seconds since the epoch as a Double, like the depart and arrive times above.
            snapshot.timestamp = System.currentTimeMillis() / 1000.0
            snapshot.tripSource = source

            val tripID = trips.insert(snapshot)

            val appContext = context.applicationContext
            // Carriers are preloaded after the insert, in the same order saveTrip uses.
            CarrierLoader.preloadCarriers(appContext)

            return tripID
        }

        /**
         * Returns -1 when the trip has no link response. Otherwise the !! chain requires result,
         * op and data to exist and throws if any is null, and the row id from TripDatabase.insert
         * is returned.
         */
        @JvmStatic
        fun saveTrip(context: Context, tripId: String, confirmationNumber: String, source: Int, timestamp: Long): Long {
            val trips = TripDatabase(context)
            val data = Itinerary.instance().data()
            if (data.linkResponse(tripId) == null) { return -1 }
            val trip = data.linkResponse(tripId)
            val op = trip!!.result!!.op!!.data!!
            val snapshot = Trip()

            snapshot.departCity = op.depart_cityname
            snapshot.departTime = op.depart_datetime_utc
            snapshot.departOffset = op.depart_timezone_offset
            snapshot.departName = op.depart_name
            snapshot.departId = op.depart_id
            snapshot.arriveCity = op.arrive_cityname
            snapshot.arriveTime = op.arrive_datetime_utc
            snapshot.arriveOffset = op.arrive_timezone_offset
            snapshot.arriveName = op.arrive_name
            snapshot.arriveId = op.arrive_id
            snapshot.carrier = op.carrier
            // The stored price is always the USD multi-trip price, whatever currency the purchase
            // event later uses.
            snapshot.price = op.getMultiTripPrice("USD").toDouble()
            snapshot.seats = op.seats.toInt()
            snapshot.transfers = op.numTransfers
            snapshot.duration = op.duration
            // Leading and trailing whitespace and control characters are trimmed before the
            // confirmation number is stored.
            snapshot.confirmationNumber = confirmationNumber.trim { it <= ' ' }
            // The caller's timestamp is stored unchanged, only widened to Double.
            snapshot.timestamp = timestamp.toDouble()
            snapshot.tripSource = source

            val tripID = trips.insert(snapshot)

            val carrier = CarrierCache.getCarrier(op.carrier)
            var isoCurrency = "USD"
            var price = op.getMultiTripPrice(isoCurrency)

            // The event currency switches only if op.pricing has the carrier's preferred currency
            // as a key. For example, preferred EUR with a EUR entry logs the EUR price, while a
            // null carrier gives the key "".
            val cc = carrier?.preferred_currency ?: ""
            if (op.pricing.containsKey(cc)) {
                isoCurrency = cc
                price = op.getMultiTripPrice(isoCurrency)
            }

            val priceDouble = price.toDouble()
            // Each time is formatted with its own timezone offset for the purchase event.
            val departTime = DateUtils.formatDateWithOffset(op.depart_datetime_utc, op.depart_timezone_offset)
            val arrivalTime = DateUtils.formatDateWithOffset(op.arrive_datetime_utc, op.arrive_timezone_offset)

            AnalyticsEvents.logPurchase(context, 1L, isoCurrency, priceDouble, departTime, arrivalTime, op.numSeats, op.departPlaceDescription, op.arrivePlaceDescription)

            val appContext = context.applicationContext
            CarrierLoader.preloadCarriers(appContext)

            return tripID
        }

        /**
         * An empty key or value logs and loads nothing. Otherwise it calls $.publish(key, value),
         * so the page must provide a publish function on $.
         */
        fun publishValue(webview: WebView, key: String, value: String) {
            if (TextUtils.isEmpty(key)) {
                Log.e("BookingJS", "Warning no key for query selector")
                return
            }
            if (TextUtils.isEmpty(value)) {
                Log.e("BookingJS", "Warning no value for query selector")
                return
            }
            webview.loadUrl("javascript:(function() { $.publish(${jsString(key)}, ${jsString(value)}); })()")
        }

        private fun jsString(value: String): String {
            val sb = StringBuilder("\"")
            for (ch in value) {
                if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch == ' ') {
                    sb.append(ch)
                } else {
                    sb.append("\\u").append(Integer.toHexString(ch.code).padStart(4, '0'))
                }
            }
            return sb.append('"').toString()
        }

        /**
         * Uses the same empty checks as publishValue. The script sets the value of the first
         * element matching the selector and does nothing when no element matches.
         */
        fun setFieldValue(webview: WebView, key: String, value: String) {
            if (TextUtils.isEmpty(key)) {
                Log.e("BookingJS", "Warning no key for query selector")
                return
            }
            if (TextUtils.isEmpty(value)) {
                Log.e("BookingJS", "Warning no value for query selector")
                return
            }
            webview.loadUrl("javascript:(function() { var f = document.querySelector(${jsString(key)}); if (f) {f.value = ${jsString(value)}} })()")
        }
    }
}
