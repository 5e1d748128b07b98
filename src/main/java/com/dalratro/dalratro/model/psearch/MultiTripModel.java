/*
 * Holds one search result or leg as read from JSON, and derives display values from it: prices per
 * currency from pricing, duration from the UTC times, and promotion and flight flags. Multi-legged
 * results answer the promotion and flight questions by recursing into triplegs and skipping
 * connection legs, so nested legs are searched as well. The route and flight checks read
 * CarrierCache, and the default price reads CurrencyManager, so their answers depend on those
 * caches. It implements Serializable, so every non-null field it holds must be Serializable too.
 */
package com.dalratro.dalratro.model.psearch;

import app.cache.CarrierCache;
import app.cache.CurrencyManager;
import app.util2.AppLogger;
import com.dalratro.dalratro.model.carriers.CarrierModel;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One psearch result, or one leg of it (result[] and triplegs[]; also live/link op.data). Field
 * names are the JSON keys Gson reads. Multi-legged trips list their legs in triplegs, connection
 * pseudo-legs included. Datetimes are UTC epoch seconds; timezone offsets and duration are hours.
 */
public class MultiTripModel implements Serializable {

    /**
     * Log tag for the JSON errors in getPricingJSON.
     */
    private static final String TAG = "MultiTripModel";

    // carrier_name, route_number, operator_name, the local depart/arrive datetime and timezone
    // strings, price and source are carried as received; nothing reads them yet.
    private String carrier_name;
    private String route_number;
    // Absent in the JSON means false.
    private Boolean isMultiLegged;
    /**
     * Legs with this flag set are skipped by hasPromotion, hasAppliedPromotion and hasFlights.
     */
    private Boolean isConnection;
    private String operator_name;

    private String depart_id;
    private String depart_name;
    private String depart_datetime;
    private String depart_timezone;
    /**
     * The two UTC times give getDurationInHours, and DateUtils uses them for the layover between
     * legs.
     */
    private long depart_datetime_utc;
    private String depart_cityname;
    private String depart_state;
    private String depart_country;
    /**
     * An offset of 5.5 means UTC+5:30. DateUtils adds offset × 3600 seconds to the UTC time to get
     * the local wall clock.
     */
    private double depart_timezone_offset;
    private String departPlaceDescription;

    /**
     * The key looked up in CarrierCache by hasRouteDetails and hasFlights; null skips the lookup.
     */
    private String carrier;

    private String arrive_id;
    private String arrive_name;
    private String arrive_datetime;
    private String arrive_timezone;
    private long arrive_datetime_utc;
    private String arrive_cityname;
    private String arrive_state;
    private String arrive_country;
    private double arrive_timezone_offset;
    private String arrivePlaceDescription;

    /**
     * Taken from the server and never recomputed. getDurationInHours derives its own figure from
     * the two UTC times instead, so the two can differ.
     */
    private double duration;
    private FeaturesModel features;
    private ReviewsModel reviews;
    private BigDecimal price;
    // Keyed by currency code.
    private Map<String, PriceModel> pricing;
    private PromotionModel promotions;
    private String created;
    private SourceModel source;
    private int numTransfers;
    private String trip_id;
    /**
     * Holds the same type, so a leg can have legs of its own, and the derived checks recurse
     * through them.
     */
    private List<MultiTripModel> triplegs;
    private List<String> vehicle_types;
    /**
     * May be absent; hasCompleteItineraryInfo then reports incomplete.
     */
    private ItineraryInfoModel itinerary_info;
    // Seats the price was asked for, as a string.
    private String seats;

    // Argument order as used for the rental-car placeholder row in QuariDexActivity.
    public MultiTripModel(String carrier_name, String route_number, Boolean isMultiLegged,
                          Boolean isConnection, String operator_name,
                          String depart_id, String depart_name, String depart_datetime,
                          String depart_timezone, long depart_datetime_utc,
                          String depart_cityname, String depart_state, String depart_country,
                          double depart_timezone_offset, String departPlaceDescription,
                          String carrier,
                          String arrive_id, String arrive_name, String arrive_datetime,
                          String arrive_timezone, long arrive_datetime_utc,
                          String arrive_cityname, String arrive_state, String arrive_country,
                          double arrive_timezone_offset, String arrivePlaceDescription,
                          double duration, FeaturesModel features, ReviewsModel reviews,
                          BigDecimal price, Map<String, PriceModel> pricing,
                          PromotionModel promotions, String created, SourceModel source,
                          int numTransfers, String trip_id, List<MultiTripModel> triplegs,
                          List<String> vehicle_types, ItineraryInfoModel itinerary_info,
                          String seats) {
        // Stores every argument as given, without copying or validation, so the lists and the map
        // stay shared with the caller.
        this.carrier_name = carrier_name;
        this.route_number = route_number;
        this.isMultiLegged = isMultiLegged;
        this.isConnection = isConnection;
        this.operator_name = operator_name;
        this.depart_id = depart_id;
        this.depart_name = depart_name;
        this.depart_datetime = depart_datetime;
        this.depart_timezone = depart_timezone;
        this.depart_datetime_utc = depart_datetime_utc;
        this.depart_cityname = depart_cityname;
        this.depart_state = depart_state;
        this.depart_country = depart_country;
        this.depart_timezone_offset = depart_timezone_offset;
        this.departPlaceDescription = departPlaceDescription;
        this.carrier = carrier;
        this.arrive_id = arrive_id;
        this.arrive_name = arrive_name;
        this.arrive_datetime = arrive_datetime;
        this.arrive_timezone = arrive_timezone;
        this.arrive_datetime_utc = arrive_datetime_utc;
        this.arrive_cityname = arrive_cityname;
        this.arrive_state = arrive_state;
        this.arrive_country = arrive_country;
        this.arrive_timezone_offset = arrive_timezone_offset;
        this.arrivePlaceDescription = arrivePlaceDescription;
        this.duration = duration;
        this.features = features;
        this.reviews = reviews;
        this.price = price;
        this.pricing = pricing;
        this.promotions = promotions;
        this.created = created;
        this.source = source;
        this.numTransfers = numTransfers;
        this.trip_id = trip_id;
        this.triplegs = triplegs;
        this.vehicle_types = vehicle_types;
        this.itinerary_info = itinerary_info;
        this.seats = seats;
    }

    //=============================================================================================
    // Getters
    //=============================================================================================

    public String getTrip_id() { return trip_id; }

    public String getCarrier() { return carrier; }

    public String getDepart_id() { return depart_id; }

    public String getDepart_name() { return depart_name; }

    public String getDepart_cityname() { return depart_cityname; }

    public String getDepart_state() { return depart_state; }

    public String getDepart_country() { return depart_country; }

    public long getDepart_datetime_utc() { return depart_datetime_utc; }

    public double getDepart_timezone_offset() { return depart_timezone_offset; }

    public String getDepartPlaceDescription() { return departPlaceDescription; }

    public String getArrive_id() { return arrive_id; }

    public String getArrive_name() { return arrive_name; }

    public String getArrive_cityname() { return arrive_cityname; }

    public String getArrive_state() { return arrive_state; }

    public String getArrive_country() { return arrive_country; }

    public long getArrive_datetime_utc() { return arrive_datetime_utc; }

    public double getArrive_timezone_offset() { return arrive_timezone_offset; }

    public String getArrivePlaceDescription() { return arrivePlaceDescription; }

    /**
     * Duration in hours as sent by the server (stored with saved trips).
     */
    public double getDuration() { return duration; }

    public FeaturesModel getFeatures() { return features; }

    public ReviewsModel getReviews() { return reviews; }

    /**
     * The only setter: reviews can be attached after the trip was built.
     */
    public void setReviews(ReviewsModel reviews) { this.reviews = reviews; }

    public Map<String, PriceModel> getPricing() { return pricing; }

    public PromotionModel getPromotions() { return promotions; }

    public String getCreated() { return created; }

    public int getNumTransfers() { return numTransfers; }

    public List<MultiTripModel> getTriplegs() { return triplegs; }

    public List<String> getVehicle_types() { return vehicle_types; }

    public ItineraryInfoModel getItinerary_info() { return itinerary_info; }

    public String getSeats() { return seats; }

    /**
     * Seats as a number; throws NumberFormatException when seats is not numeric.
     */
    public long getNumSeats() { return Long.parseLong(seats); }

    /**
     * The null check comes before unboxing, so a missing flag reads as false instead of throwing
     * NullPointerException.
     */
    public boolean isMultiLegged() { return isMultiLegged != null && isMultiLegged; }

    public boolean isConnection() { return isConnection != null && isConnection; }

    //=============================================================================================
    // Derived values
    //=============================================================================================

    /**
     * Price in the active currency; zero when the trip has no price in it.
     */
    public BigDecimal getMultiTripPrice() {
        // The active currency code is read on every call, so the same trip returns a different
        // price after the active currency changes.
        return getMultiTripPrice(CurrencyManager.INSTANCE.getActiveCurrency());
    }

    /**
     * Price in the given currency; zero when pricing has no entry for it.
     */
    public BigDecimal getMultiTripPrice(String currency) {
        // A null pricing map and a missing currency both end in BigDecimal.ZERO.
        PriceModel model = pricing != null ? pricing.get(currency) : null;
        return model != null ? model.getPrice() : BigDecimal.ZERO;
    }

    /**
     * Price plus every tax and fee of the given currency; zero when pricing has no entry for it.
     */
    public BigDecimal getMultiTripPriceWithFeesAndTaxes(String currency) {
        PriceModel model = pricing != null ? pricing.get(currency) : null;
        if (model == null) {
            return BigDecimal.ZERO;
        }
        // Every tax and fee entry is added, whatever its name. For example, price 20.00 with taxes
        // {vat: 2.00} and fees {booking: 1.50} gives 23.50. A null taxes or fees map is skipped.
        BigDecimal total = model.getPrice();
        if (model.getTaxes() != null) {
            for (BigDecimal tax : model.getTaxes().values()) {
                total = total.add(tax);
            }
        }
        if (model.getFees() != null) {
            for (BigDecimal fee : model.getFees().values()) {
                total = total.add(fee);
            }
        }
        return total;
    }

    /**
     * pricing as JSON, {currency: {price, taxes, fees}}, for the booking request.
     */
    public JSONObject getPricingJSON() {
        JSONObject json = new JSONObject();
        if (pricing != null) {
            for (Map.Entry<String, PriceModel> entry : pricing.entrySet()) {
                try {
                    // A failing entry is logged and left out, so the other currencies are still
                    // included.
                    json.put(entry.getKey(), entry.getValue().getJSON());
                } catch (JSONException e) {
                    AppLogger.INSTANCE.error(TAG, "Exception", e);
                }
            }
        }
        return json;
    }

    /**
     * Hours from departure to arrival, e.g. 5400 s apart gives 1.5.
     */
    public double getDurationInHours() {
        // Dividing by 3600.0 keeps the fraction, and an arrival before the departure gives a
        // negative value.
        return (arrive_datetime_utc - depart_datetime_utc) / 3600.0;
    }

    /**
     * (station id, station name) of the departure.
     */
    public Pair<String, String> getDepartureStation() {
        // kotlin.Pair lets Kotlin callers destructure the result as (id, name).
        return new Pair<>(depart_id, depart_name);
    }

    /**
     * (station id, station name) of the arrival.
     */
    public Pair<String, String> getArrivalStation() {
        return new Pair<>(arrive_id, arrive_name);
    }

    /**
     * A promotion to show: one applied or auto-enabled here, or on any leg of a multi-legged trip.
     */
    public boolean hasPromotion() {
        // The trip's own promotions are checked first; legs are consulted only when none is found
        // here.
        if (promotions != null
                && (!promotions.getApplied().isEmpty() || !promotions.getAuto_enabled().isEmpty())) {
            return true;
        }
        // Legs are searched only for multi-legged trips. Connection legs are skipped, and the
        // first leg with a promotion ends the search.
        if (isMultiLegged() && triplegs != null) {
            for (MultiTripModel leg : triplegs) {
                if (!leg.isConnection() && leg.hasPromotion()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A promotion already applied to the price, here or on any leg of a multi-legged trip.
     */
    public boolean hasAppliedPromotion() {
        // Unlike hasPromotion, auto-enabled promotions do not count here; only applied ones do.
        if (promotions != null && !promotions.getApplied().isEmpty()) {
            return true;
        }
        if (isMultiLegged() && triplegs != null) {
            for (MultiTripModel leg : triplegs) {
                if (!leg.isConnection() && leg.hasAppliedPromotion()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the carrier serves itinerary info (route and stops); false while it is not cached.
     */
    public boolean hasRouteDetails() {
        // A carrier missing from CarrierCache, or one without supplemental info, reads as having
        // no route details.
        CarrierModel carrierModel = carrier != null ? CarrierCache.INSTANCE.getCarrier(carrier) : null;
        return carrierModel != null && carrierModel.getSupplementalinfo() != null
                && carrierModel.getSupplementalinfo().getItineraryinfo();
    }

    /**
     * True when itinerary_info came with the trip and is marked complete.
     */
    public boolean hasCompleteItineraryInfo() {
        // Both itinerary_info and its metadata must be present before the complete flag is read.
        return itinerary_info != null && itinerary_info.getMetadata() != null
                && itinerary_info.getMetadata().getComplete();
    }

    /**
     * Any flight: in vehicle_types, else the carrier's vehicle type; for multi-legged trips, any leg.
     */
    public boolean hasFlights() {
        // A multi-legged trip decides from its legs alone and ignores its own vehicle_types. With
        // no non-connection flight leg, it returns false.
        if (isMultiLegged() && triplegs != null) {
            for (MultiTripModel leg : triplegs) {
                if (!leg.isConnection() && leg.hasFlights()) {
                    return true;
                }
            }
            return false;
        }
        // A non-empty list settles the answer even if the carrier record says flight. For example,
        // ["bus","train"] gives false without any cache lookup.
        if (vehicle_types != null && !vehicle_types.isEmpty()) {
            return vehicle_types.contains("flight");
        }
        // The carrier's single vehicle type decides only when vehicle_types is null or empty.
        CarrierModel carrierModel = carrier != null ? CarrierCache.INSTANCE.getCarrier(carrier) : null;
        return carrierModel != null && "flight".equals(carrierModel.getVehicle_type());
    }
}
