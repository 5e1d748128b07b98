/*
 * Answers a travel-search API from the in-memory timetables in Data rather than from any live
 * source. A Leg is one ride on a service between two of its stops on a run date, and a Trip is one
 * Leg or two Legs joined by a transfer; trips() finds them for a date and drops those with fewer
 * seats left than requested, counting seats sold through srv.booking. A Trip's id is its leg ids
 * joined by "+", and parseTrip rebuilds the same Trip from it, which is how live/link, tripinfo
 * and itineraryinfo find what psearch returned. Prices are recomputed on every call from the fare
 * share by distance, weekday, days until departure and seats sold, then converted into every
 * currency in Data. Bad input raises ApiError, and psearch, live/link, tripinfo and itineraryinfo
 * attach empty result or meta shapes to it.
 */
package stubs.server;

import static stubs.server.ApiServer.list;
import static stubs.server.ApiServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import stubs.server.Data.Carrier;
import stubs.server.Data.City;
import stubs.server.Data.Service;
import stubs.server.Data.Station;

/** Places, trips built from the timetables, prices, itineraries. */
final class Search {
    static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final List<String> FEATURES = List.of("air_conditioning", "attendant", "bathroom", "beverage", "extra_legroom",
        "free_water", "games", "green_cert", "loyalty_reward", "luxury", "meal", "movie", "newspaper_magazine",
        "power_outlet", "satellite_tv", "snacks", "usb_power", "wifi");

    private final ApiServer srv;

    Search(ApiServer srv) { this.srv = srv; }

    // ================================ trips ================================

    /** One ride on one service between two of its stops; runDate is the service's start date. */
    static final class Leg {
        final Service svc; final LocalDate runDate; final int i, j; final Station from, to; final Carrier carrier;
        final ZonedDateTime dep, arr;

        Leg(Service svc, LocalDate runDate, int i, int j) {
            this.svc = svc; this.runDate = runDate; this.i = i; this.j = j;
            from = Data.station(svc.stops().get(i).station());
            to = Data.station(svc.stops().get(j).station());
            carrier = Data.carrier(svc.carrier());
            ZonedDateTime start = ZonedDateTime.of(runDate, LocalTime.parse(svc.time()), zone(Data.station(svc.stops().get(0).station())));
            dep = start.plusMinutes(svc.stops().get(i).minutes()).withZoneSameInstant(zone(from));
            arr = start.plusMinutes(svc.stops().get(j).minutes()).withZoneSameInstant(zone(to));
        }

        /** origin,destination,carrier,run date,service: the carrier is the third comma part, as the app expects. */
        String id() { return from.id() + "," + to.id() + "," + carrier.id() + "," + runDate.format(YMD) + "," + svc.code(); }
        long minutes() { return Duration.between(dep, arr).toMinutes(); }
        double km() { return Search.km(svc, i, j); }
    }

    /** A search result: one leg, or two legs with a transfer. */
    static final class Trip {
        final List<Leg> legs;
        Trip(List<Leg> legs) { this.legs = legs; }
        String id() { return String.join("+", legs.stream().map(Leg::id).toList()); }
        Leg first() { return legs.get(0); }
        Leg last() { return legs.get(legs.size() - 1); }
        long minutes() { return Duration.between(first().dep, last().arr).toMinutes(); }
        String carrier() {
            Set<String> c = new LinkedHashSet<>();
            legs.forEach(l -> c.add(l.carrier.id()));
            return c.size() == 1 ? c.iterator().next() : "MIX";
        }
        String vehicleKey() {
            Set<String> v = new LinkedHashSet<>();
            legs.forEach(l -> v.add(l.carrier.vehicle()));
            return v.size() == 1 ? v.iterator().next() : "mixed";
        }
    }

    static ZoneId zone(Station s) { return ZoneId.of(Data.cityOf(s).tz()); }
    static double km(String a, String b) {
        Station x = Data.station(a), y = Data.station(b);
        return Data.km(x.lat(), x.lng(), y.lat(), y.lng());
    }

    /** Distance along the service from stop from to stop to, stop by stop. */
    static double km(Service s, int from, int to) {
        double d = 0;
        for (int k = from; k < to; k++) d += km(s.stops().get(k).station(), s.stops().get(k + 1).station());
        return d;
    }

    static Leg parseLeg(String id) {
        String[] p = id == null ? new String[0] : id.trim().split(",");
        if (p.length != 5) return null;
        Service s = Data.service(p[4]);
        if (s == null || !s.carrier().equals(p[2])) return null;
        LocalDate run;
        try { run = LocalDate.parse(p[3], YMD); } catch (RuntimeException e) { return null; }
        if (!Data.runsOn(s, run)) return null;
        int i = -1, j = -1;
        for (int k = 0; k < s.stops().size(); k++) {
            if (s.stops().get(k).station().equals(p[0]) && i < 0) i = k;
            if (s.stops().get(k).station().equals(p[1])) j = k;
        }
        return i >= 0 && j > i ? new Leg(s, run, i, j) : null;
    }

    static Trip parseTrip(String id) {
        if (id == null || id.isEmpty()) return null;
        List<Leg> legs = new ArrayList<>();
        for (String part : id.split("\\+")) {
            Leg l = parseLeg(part);
            if (l == null) return null;
            legs.add(l);
        }
        return new Trip(legs);
    }

    /** Legs leaving one of the stations on the given local date. */
    static List<Leg> legsFrom(Set<String> from, LocalDate date) {
        List<Leg> out = new ArrayList<>();
        for (Service s : Data.SERVICES) {
            for (LocalDate run : List.of(date.minusDays(1), date)) {
                if (!Data.runsOn(s, run)) continue;
                for (int i = 0; i < s.stops().size() - 1; i++) {
                    if (!from.contains(s.stops().get(i).station())) continue;
                    for (int j = i + 1; j < s.stops().size(); j++) {
                        Leg l = new Leg(s, run, i, j);
                        if (l.dep.toLocalDate().equals(date)) out.add(l);
                    }
                }
            }
        }
        return out;
    }

    /** Direct trips, plus (routed) one-transfer trips, from the origin to the destination stations on a date. */
    List<Trip> trips(Set<String> origin, Set<String> dest, LocalDate date, boolean routed, int seats) {
        List<Trip> out = new ArrayList<>();
        Set<String> originCities = new LinkedHashSet<>(), destCities = new LinkedHashSet<>();
        origin.forEach(s -> originCities.add(Data.station(s).cityId()));
        dest.forEach(s -> destCities.add(Data.station(s).cityId()));
        for (Leg l : legsFrom(origin, date)) {
            if (dest.contains(l.to.id())) out.add(new Trip(List.of(l)));
            else if (routed && !destCities.contains(l.to.cityId()) && !originCities.contains(l.to.cityId())) {
                Set<String> via = Data.stationIds(l.to.cityId());
                for (LocalDate d2 : List.of(l.arr.toLocalDate(), l.arr.toLocalDate().plusDays(1))) {
                    for (Leg l2 : legsFrom(via, d2)) {
                        long wait = Duration.between(l.arr, l2.dep).toMinutes();
                        int min = l2.from.id().equals(l.to.id()) ? 20 : 60;
                        boolean detour = l.km() + l2.km() > 1.5 * km(l.from.id(), l2.to.id());
                        if (dest.contains(l2.to.id()) && wait >= min && wait <= 300 && !detour) out.add(new Trip(List.of(l, l2)));
                    }
                }
            }
        }
        out.removeIf(t -> seatsLeft(t) < seats);
        return out;
    }

    int seatsLeft(Leg l) { return l.svc.capacity() - srv.booking.sold(l.svc.code(), l.runDate); }
    int seatsLeft(Trip t) { return t.legs.stream().mapToInt(this::seatsLeft).min().orElse(0); }

    // ================================ prices ================================

    /** Price of one seat in USD now: fare share by distance, day of week, how soon, how full. */
    BigDecimal seatPriceUsd(Leg l) {
        double total = km(l.svc, 0, l.svc.stops().size() - 1);
        double p = l.svc.fare().doubleValue() * (total == 0 ? 1 : l.km() / total);
        p = Math.max(p, Math.min(10, l.svc.fare().doubleValue()));
        DayOfWeek dow = l.dep.getDayOfWeek();
        if (dow == DayOfWeek.FRIDAY || dow == DayOfWeek.SUNDAY) p *= 1.15;
        if (dow == DayOfWeek.TUESDAY || dow == DayOfWeek.WEDNESDAY) p *= 0.90;
        long days = ChronoUnit.DAYS.between(srv.today(zone(l.from)), l.dep.toLocalDate());
        if (days >= 0 && days <= 2) p *= 1.25;
        else if (days >= 0 && days <= 6) p *= 1.10;
        p *= 1 + 0.5 * (l.svc.capacity() - seatsLeft(l)) / (double) l.svc.capacity();
        return BigDecimal.valueOf(p).setScale(2, RoundingMode.HALF_UP);
    }

    BigDecimal seatPriceUsd(Trip t) {
        return t.legs.stream().map(this::seatPriceUsd).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    static BigDecimal convert(BigDecimal usd, String cur) {
        Data.Currency c = Data.currency(cur);
        return usd.multiply(c == null ? BigDecimal.ONE : c.rate()).setScale(c == null ? 2 : c.decimals(), RoundingMode.HALF_UP);
    }

    static Map<String, Object> moneyMap(BigDecimal usd) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Data.Currency c : Data.CURRENCIES) m.put(c.code(), convert(usd, c.code()));
        return m;
    }

    /** {CUR:{price, taxes{}, fees{}}} for the legs and seats, in every supported currency. */
    Map<String, Object> pricing(List<Leg> legs, int seats) {
        BigDecimal price = BigDecimal.ZERO, tax = BigDecimal.ZERO, fee = BigDecimal.ZERO;
        for (Leg l : legs) {
            BigDecimal p = seatPriceUsd(l).multiply(BigDecimal.valueOf(seats));
            price = price.add(p);
            tax = tax.add(p.multiply(l.carrier.taxRate()));
            fee = fee.add(l.carrier.bookingFee().multiply(BigDecimal.valueOf(seats)));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Data.Currency c : Data.CURRENCIES) {
            Map<String, Object> taxes = new LinkedHashMap<>(), fees = new LinkedHashMap<>();
            if (tax.signum() > 0) taxes.put("sales_tax", convert(tax, c.code()));
            if (fee.signum() > 0) fees.put("booking_fee", convert(fee, c.code()));
            out.put(c.code(), obj("price", convert(price, c.code()), "taxes", taxes, "fees", fees));
        }
        return out;
    }

    // ================================ trip JSON ================================

    static double offsetHours(ZonedDateTime t) { return t.getOffset().getTotalSeconds() / 3600.0; }

    static Map<String, Object> features(List<Leg> legs) {
        Map<String, Object> f = new LinkedHashMap<>();
        for (String k : FEATURES) f.put(k, !legs.isEmpty() && legs.stream().allMatch(l -> l.carrier.features().contains(k)));
        return f;
    }

    static String place(Station s) {
        City c = Data.cityOf(s);
        return s.name() + ", " + c.name() + ", " + c.state();
    }

    private static void ends(Map<String, Object> m, String p, Station s, ZonedDateTime t) {
        City c = Data.cityOf(s);
        m.put(p + "_id", s.id()); m.put(p + "_name", s.name()); m.put(p + "_cityname", c.name());
        m.put(p + "_state", c.state()); m.put(p + "_country", c.country());
        m.put(p + "_lat", s.lat()); m.put(p + "_lng", s.lng());
        m.put(p + "_datetime_utc", t.toEpochSecond()); m.put(p + "_datetime", t.format(LOCAL));
        m.put(p + "_timezone_offset", offsetHours(t)); m.put(p + "_timezone", c.tz());
    }

    /** One MultiTripModel: every key the app reads is present (seats = requested seats for pricing). */
    Map<String, Object> tripJson(Trip t, int seats) {
        Map<String, Object> m = base(t.id(), t.carrier(), t.first().from, t.first().dep, t.last().to, t.last().arr);
        boolean multi = t.legs.size() > 1;
        Set<String> vehicles = new LinkedHashSet<>();
        t.legs.forEach(l -> vehicles.add(l.carrier.vehicle()));
        m.put("carrier_name", multi ? "Multiple carriers" : t.first().carrier.name());
        m.put("operator_name", m.get("carrier_name"));
        m.put("route_number", multi ? "" : t.first().svc.code());
        m.put("vehicle_types", new ArrayList<>(vehicles));
        m.put("features", features(t.legs));
        m.put("pricing", pricing(t.legs, seats));
        m.put("multiTripPrice", seatPriceUsd(t).multiply(BigDecimal.valueOf(seats)));
        m.put("numTransfers", t.legs.size() - 1);
        m.put("numSeats", seatsLeft(t));
        m.put("seats", String.valueOf(seats));
        m.put("isMultiLegged", multi); m.put("multiLegged", multi);
        m.put("isConnection", false); m.put("connection", false);
        double rating = t.legs.stream().mapToDouble(l -> l.carrier.rating()).average().orElse(0);
        m.put("reviews", obj("overall", Math.round(rating * 10) / 10.0,
            "review_count", t.legs.stream().mapToInt(l -> l.carrier.reviewCount()).min().orElse(0)));
        if (multi) {
            List<Object> legs = new ArrayList<>();
            for (int k = 0; k < t.legs.size(); k++) {
                if (k > 0) legs.add(connectionJson(t.legs.get(k - 1), t.legs.get(k)));
                legs.add(tripJson(new Trip(List.of(t.legs.get(k))), seats));
            }
            m.put("triplegs", legs);
        }
        return m;
    }

    private Map<String, Object> base(String id, String carrier, Station from, ZonedDateTime dep, Station to, ZonedDateTime arr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("trip_id", id);
        m.put("carrier", carrier);
        ends(m, "depart", from, dep);
        ends(m, "arrive", to, arr);
        m.put("departPlaceDescription", place(from));
        m.put("arrivePlaceDescription", place(to));
        m.put("duration", Duration.between(dep, arr).toMinutes() / 60.0);
        m.put("durationInMinutes", Duration.between(dep, arr).toMinutes());
        m.put("triplegs", null);
        m.put("promotions", obj("applied", list(), "enabled", list(), "auto_enabled", list(), "definitions", obj()));
        m.put("itinerary_info", null);
        m.put("created", Instant.now(srv.clock()).toString());
        m.put("source", obj("type", "timetable"));
        return m;
    }

    /** The transfer between two legs, as the pseudo-leg the app shows (isConnection). */
    private Map<String, Object> connectionJson(Leg a, Leg b) {
        Map<String, Object> m = base(a.id() + "~transfer", "", a.to, a.arr, b.from, b.dep);
        m.put("carrier_name", ""); m.put("operator_name", ""); m.put("route_number", "");
        m.put("vehicle_types", list()); m.put("features", features(List.of()));
        m.put("pricing", obj()); m.put("multiTripPrice", BigDecimal.ZERO);
        m.put("numTransfers", 0); m.put("numSeats", 0); m.put("seats", "0");
        m.put("isMultiLegged", false); m.put("multiLegged", false);
        m.put("isConnection", true); m.put("connection", true);
        m.put("reviews", null);
        return m;
    }

    /** A trip-shaped object for answers that must carry one even when the trip is unknown. */
    Map<String, Object> emptyTrip(String id) {
        Station s = Data.STATIONS.get(0);
        ZonedDateTime t = ZonedDateTime.ofInstant(Instant.EPOCH, zone(s));
        Leg l = new Leg(Data.SERVICES.get(0), LocalDate.of(1970, 1, 1), 0, 1);
        Map<String, Object> m = connectionJson(l, l);
        m.put("trip_id", id == null ? "" : id);
        m.put("isConnection", false); m.put("connection", false);
        ends(m, "depart", s, t); ends(m, "arrive", s, t);
        m.put("duration", 0.0); m.put("durationInMinutes", 0);
        return m;
    }

    /** Stops and legs of a trip (ItineraryModel list). */
    List<Object> itinerary(Trip t) {
        List<Object> parts = new ArrayList<>();
        for (int k = 0; k < t.legs.size(); k++) {
            Leg l = t.legs.get(k);
            if (k > 0) {
                Leg p = t.legs.get(k - 1);
                parts.add(part("non_travel", null, p.id() + "#transfer", p.to, p.arr, l.from, l.dep, null,
                    p.to.id().equals(l.from.id()) ? "layover" : "transfer", l.from));
            }
            for (int s = l.i; s < l.j; s++) {
                if (s > l.i) {
                    Station at = Data.station(l.svc.stops().get(s).station());
                    ZonedDateTime when = l.dep.plusMinutes(l.svc.stops().get(s).minutes() - l.svc.stops().get(l.i).minutes());
                    parts.add(part("non_travel", null, l.id() + "#stop" + s, at, when.withZoneSameInstant(zone(at)), at,
                        when.withZoneSameInstant(zone(at)), null, "stop", at));
                }
                Station a = Data.station(l.svc.stops().get(s).station()), b = Data.station(l.svc.stops().get(s + 1).station());
                ZonedDateTime ta = l.dep.plusMinutes(l.svc.stops().get(s).minutes() - l.svc.stops().get(l.i).minutes());
                ZonedDateTime tb = l.dep.plusMinutes(l.svc.stops().get(s + 1).minutes() - l.svc.stops().get(l.i).minutes());
                parts.add(part("travel", l, l.id() + "#" + s, a, ta.withZoneSameInstant(zone(a)), b, tb.withZoneSameInstant(zone(b)),
                    l.carrier, null, null));
            }
        }
        return parts;
    }

    private static Map<String, Object> part(String type, Leg l, String id, Station from, ZonedDateTime dep, Station to,
                                            ZonedDateTime arr, Carrier c, String stopType, Station loc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("part_type", type);
        m.put("travel_type", l == null ? null : l.carrier.vehicle());
        m.put("part_id", id);
        for (Object[] e : new Object[][] {{"depart", from, dep}, {"arrive", to, arr}}) {
            Station s = (Station) e[1]; City city = Data.cityOf(s);
            m.put(e[0] + "_id", s.id()); m.put(e[0] + "_name", s.name());
            m.put(e[0] + "_datetime", ((ZonedDateTime) e[2]).toEpochSecond()); m.put(e[0] + "_timezone", city.tz());
            m.put(e[0] + "_cityname", city.name()); m.put(e[0] + "_state", city.state()); m.put(e[0] + "_country", city.country());
        }
        m.put("carrier_id", c == null ? null : c.id());
        m.put("operator_name", c == null ? null : c.name());
        m.put("vehicle_type", c == null ? null : c.vehicle());
        m.put("route_number", l == null ? null : l.svc.code());
        m.put("stop_type", stopType);
        City lc = loc == null ? null : Data.cityOf(loc);
        m.put("location_id", loc == null ? null : loc.id());
        m.put("location_name", loc == null ? null : loc.name());
        m.put("location_timezone", lc == null ? null : lc.tz());
        m.put("location_cityname", lc == null ? null : lc.name());
        m.put("location_state", lc == null ? null : lc.state());
        m.put("location_country", lc == null ? null : lc.country());
        m.put("station_notes", loc == null ? null : "Allow " + ("transfer".equals(stopType) ? "at least one hour to change stations."
            : "time to change platforms."));
        if ("stop".equals(stopType)) m.put("station_notes", "Intermediate stop; stay on board.");
        return m;
    }

    // ================================ places ================================

    /** A resolved search end: the city, the exact station if one was chosen, and the point searched from. */
    record Where(City city, Station exact, double lat, double lng, String placeId) {
        Set<String> stations() { return Data.stationIds(city.id()); }
    }

    static String placeId(City c) { return "pl-city-" + c.id(); }
    static String placeId(Station s) { return "pl-st-" + s.id(); }

    /** Place id -> Where; null if unknown. */
    static Where byPlaceId(String id) {
        if (id == null) return null;
        if (id.startsWith("pl-city-")) {
            City c = Data.city(id.substring(8));
            return c == null ? null : new Where(c, null, c.lat(), c.lng(), id);
        }
        if (id.startsWith("pl-st-")) {
            Station s = Data.station(id.substring(6));
            return s == null ? null : new Where(Data.cityOf(s), s, s.lat(), s.lng(), id);
        }
        return null;
    }

    /** Nearest city within maxKm of the point, or null. */
    static City nearest(double lat, double lng, double maxKm) {
        return Data.CITIES.stream().filter(c -> Data.km(lat, lng, c.lat(), c.lng()) <= maxKm)
            .min(Comparator.comparingDouble(c -> Data.km(lat, lng, c.lat(), c.lng()))).orElse(null);
    }

    /**
     * Reads originPlace/destPlace (a PlacesResultModel, its envelope, a JSON string of either, or a bare place id)
     * or originLatLng/destLatLng. Throws ApiError for an unknown place id or a point outside the service area.
     */
    static Where resolve(JsonObject body, String prefix) {
        JsonElement place = body.get(prefix + "Place");
        if (place != null && place.isJsonPrimitive()) {
            String s = place.getAsString();
            try { place = JsonParser.parseString(s); } catch (RuntimeException e) { place = null; }
            if (place == null || !place.isJsonObject()) return must(byPlaceId(s), s);
        }
        if (place != null && place.isJsonObject()) {
            JsonObject p = place.getAsJsonObject();
            if (p.has("result") && p.get("result").isJsonObject()) p = p.getAsJsonObject("result");
            String id = p.has("place_id") && !p.get("place_id").isJsonNull() ? p.get("place_id").getAsString()
                : p.has("placeID") ? p.get("placeID").getAsString() : null;
            if (id != null && !id.isEmpty()) return must(byPlaceId(id), id);
            JsonObject loc = p.has("geometry") ? p.getAsJsonObject("geometry").getAsJsonObject("location") : p;
            if (loc != null && loc.has("lat")) return near(loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble());
        }
        JsonElement ll = body.get(prefix + "LatLng");
        if (ll != null && ll.isJsonObject() && ll.getAsJsonObject().has("lat"))
            return near(ll.getAsJsonObject().get("lat").getAsDouble(), ll.getAsJsonObject().get("lng").getAsDouble());
        throw new ApiError(400, 4000, "MISSING_PLACE", "No " + prefix + " place was given.");
    }

    private static Where must(Where w, String id) {
        if (w == null) throw new ApiError(404, 4004, "PLACE_NOT_FOUND", "Unknown place id: " + id);
        return w;
    }

    /** The carrier with this id; ApiError 404 if unknown. */
    static Carrier mustCarrier(String id) {
        Carrier c = Data.carrier(id);
        if (c == null) throw new ApiError(404, 4013, "CARRIER_NOT_FOUND", "Unknown carrier: " + id);
        return c;
    }

    private static Where near(double lat, double lng) {
        City c = nearest(lat, lng, 150);
        if (c == null) throw new ApiError(404, 4005, "OUTSIDE_SERVICE_AREA", "No city served near " + lat + "," + lng);
        return new Where(c, null, lat, lng, placeId(c));
    }

    static String countryName(String id) {
        Data.Country c = Data.country(id);
        return c == null ? id : c.names().get("en");
    }

    /** PlacesResultModel of a city or a station. */
    static Map<String, Object> placeResult(Where w) {
        City c = w.city(); Station s = w.exact();
        double lat = s == null ? c.lat() : s.lat(), lng = s == null ? c.lng() : s.lng(), r = s == null ? 0.25 : 0.002;
        Map<String, Object> box = obj("northeast", obj("lat", round6(lat + r), "lng", round6(lng + r)),
            "southwest", obj("lat", round6(lat - r), "lng", round6(lng - r)));
        List<Object> comps = new ArrayList<>();
        if (s != null) comps.add(obj("long_name", s.street(), "short_name", s.street(), "types", list("route")));
        comps.add(obj("long_name", c.name(), "short_name", c.name(), "types", list("locality", "political")));
        comps.add(obj("long_name", Data.stateNames(c.country()).getOrDefault(c.state(), c.state()), "short_name", c.state(),
            "types", list("administrative_area_level_1", "political")));
        comps.add(obj("long_name", countryName(c.country()), "short_name", c.country(), "types", list("country", "political")));
        if (s != null) comps.add(obj("long_name", s.postal(), "short_name", s.postal(), "types", list("postal_code")));
        String country = "US".equals(c.country()) ? "USA" : countryName(c.country());
        String addr = s == null ? c.name() + ", " + c.state() + ", " + country
            : s.street() + ", " + c.name() + ", " + c.state() + " " + s.postal() + ", " + country;
        return obj("address_components", comps, "formatted_address", addr, "name", s == null ? c.name() : s.name(),
            "geometry", obj("bounds", box, "location", obj("lat", lat, "lng", lng),
                "location_type", s == null ? "APPROXIMATE" : "ROOFTOP", "viewport", box),
            "place_id", s == null ? placeId(c) : placeId(s),
            "types", s == null ? list("locality", "political") : list("transit_station", "point_of_interest", "establishment"));
    }

    /** Autocomplete: cities first, then stations; prefix matches before substring matches. */
    static List<Object> matchPlaces(String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        record Hit(int score, Map<String, Object> json) {}
        List<Hit> hits = new ArrayList<>();
        if (q.isEmpty()) return list();
        for (City c : Data.CITIES) {
            List<String> names = new ArrayList<>(List.of(c.name().toLowerCase(Locale.ROOT)));
            names.addAll(List.of(c.aliases()));
            int score = score(q, names);
            if (score < 9) hits.add(new Hit(score, obj("description", placeResult(new Where(c, null, 0, 0, null))
                .get("formatted_address"), "id", "pred-" + placeId(c), "place_id", placeId(c), "types", list("locality", "political", "geocode"))));
        }
        for (Station s : Data.STATIONS) {
            City c = Data.cityOf(s);
            int score = score(q, List.of(s.name().toLowerCase(Locale.ROOT), c.name().toLowerCase(Locale.ROOT) + " " + s.name().toLowerCase(Locale.ROOT)));
            if (score < 9) hits.add(new Hit(score + 3, obj("description", s.name() + ", " + c.name() + ", " + c.state(),
                "id", "pred-" + placeId(s), "place_id", placeId(s), "types", list("transit_station", "establishment"))));
        }
        hits.sort(Comparator.comparingInt(Hit::score));
        return new ArrayList<>(hits.stream().limit(6).map(Hit::json).toList());
    }

    private static int score(String q, List<String> names) {
        int best = 9;
        for (String n : names) {
            if (n.equals(q)) best = Math.min(best, 0);
            else if (n.startsWith(q)) best = Math.min(best, 1);
            else if (List.of(n.split("[ ,]+")).stream().anyMatch(w -> w.startsWith(q))) best = Math.min(best, 2);
            else if (n.contains(q)) best = Math.min(best, 3);
        }
        return best;
    }

    // ================================ endpoints ================================

    static LocalDate date(String s, String what) {
        try { return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s); }
        catch (RuntimeException e) { throw new ApiError(400, 4001, "BAD_DATE", "Bad " + what + ": " + s); }
    }

    static Map<String, Object> tripsMeta(int count, Map<String, Object> stats, Map<String, Object> scores) {
        return obj("offset", 0, "limit", count, "count", count, "trips", obj("stats", stats, "scores", scores));
    }

    /** POST psearch. */
    Object psearch(ApiServer.Req r) {
        try {
            JsonObject b = r.json();
            Where o = resolve(b, "origin"), d = resolve(b, "dest");
            if (o.city().id().equals(d.city().id()))
                throw new ApiError(400, 4002, "SAME_ORIGIN_DESTINATION", "Origin and destination are both in " + o.city().name() + ".");
            LocalDate day = date(ApiServer.str(b, "departDatetime", ""), "departDatetime");
            String cur = ApiServer.str(b, "currency", "USD");
            if (Data.currency(cur) == null) throw new ApiError(400, 4003, "UNSUPPORTED_CURRENCY", "Unsupported currency: " + cur);
            int seats = Math.max(1, ApiServer.num(b, "passengers", ApiServer.num(b, "seats", 1)));
            boolean routed = !b.has("routed") || b.get("routed").getAsBoolean();
            List<Trip> found = trips(o.stations(), d.stations(), day, routed, seats);
            found.sort(Comparator.comparing((Trip t) -> t.first().dep));
            // Scores rank among all trips of the day (routed ones too), so both of the app's fetches agree.
            List<Trip> byValue = new ArrayList<>(routed ? found : trips(o.stations(), d.stations(), day, true, seats));
            byValue.sort(Comparator.comparing((Trip t) -> seatPriceUsd(t)).thenComparingLong(Trip::minutes));
            List<String> rank = byValue.stream().map(Trip::id).toList();
            Map<String, Object> stats = new LinkedHashMap<>(), scores = new LinkedHashMap<>();
            List<Object> result = new ArrayList<>();
            for (Trip t : found) {
                Station from = t.first().from, to = t.last().to;
                double dO = Data.km(o.lat(), o.lng(), from.lat(), from.lng()), dD = Data.km(d.lat(), d.lng(), to.lat(), to.lng());
                long sameCarrier = found.stream().filter(x -> x.carrier().equals(t.carrier())).count();
                stats.put(t.id(), obj("withinOriginSearchBounds", dO <= 25, "withinDestSearchBounds", dD <= 25,
                    "withinOriginCityBounds", from.cityId().equals(o.city().id()), "withinDestCityBounds", to.cityId().equals(d.city().id()),
                    "exactOriginMatch", o.exact() == null || o.exact().id().equals(from.id()),
                    "exactDestMatch", d.exact() == null || d.exact().id().equals(to.id()),
                    "distanceToOrigin", round1(dO), "distanceToDest", round1(dD),
                    "travelDistance", round1(t.legs.stream().mapToDouble(Leg::km).sum()), "numberOfLegs", t.legs.size(),
                    "travelDuration", t.minutes() / 60.0, "diversity", (int) (found.size() - sameCarrier)));
                scores.put(t.id(), rank.indexOf(t.id()) + 1);
                result.add(tripJson(t, seats));
            }
            Map<String, Object> meta = tripsMeta(result.size(), stats, scores);
            meta.put("batchId", ApiServer.str(b, "batchId", ""));
            meta.put("currency", cur.toUpperCase(Locale.ROOT));
            return ApiServer.wapi(result, meta);
        } catch (ApiError e) {
            throw e.with("result", list()).with("meta", tripsMeta(0, obj(), obj()));
        }
    }

    private static double round1(double v) { return Math.round(v * 10) / 10.0; }
    private static double round6(double v) { return Math.round(v * 1e6) / 1e6; }

    /** POST aggregate/pricing: each day's cheapest and fastest trip between two cities, per vehicle bucket. */
    Object pricing(ApiServer.Req r) {
        JsonObject b = r.json();
        String c2c = ApiServer.str(b, "c2c_id", "");
        String[] ids = c2c.split("_");
        if (ids.length != 2) throw new ApiError(400, 4006, "BAD_C2C_ID", "c2c_id must be <originCityId>_<destCityId>");
        City a = Data.city(ids[0]), z = Data.city(ids[1]);
        if (a == null || z == null) throw new ApiError(404, 4007, "CITY_NOT_FOUND", "Unknown city in " + c2c);
        ZoneId tz = ZoneId.of(a.tz());
        LocalDate min = b.has("depart_datetime_min") ? date(ApiServer.str(b, "depart_datetime_min", ""), "depart_datetime_min") : srv.today(tz);
        LocalDate max = b.has("depart_datetime_max") ? date(ApiServer.str(b, "depart_datetime_max", ""), "depart_datetime_max") : min.plusMonths(2);
        if (max.isBefore(min)) throw new ApiError(400, 4008, "BAD_DATE_RANGE", "depart_datetime_max is before depart_datetime_min");
        if (min.isBefore(srv.today(tz))) min = srv.today(tz);
        if (ChronoUnit.DAYS.between(min, max) > 120) max = min.plusDays(120);
        Set<String> from = Data.stationIds(a.id()), to = Data.stationIds(z.id());
        Map<String, Object> daily = new LinkedHashMap<>();
        for (LocalDate d = min; !d.isAfter(max); d = d.plusDays(1)) {
            Map<String, Object> buckets = new LinkedHashMap<>();
            Map<String, List<Trip>> byKey = new LinkedHashMap<>();
            for (Trip t : trips(from, to, d, true, 1)) byKey.computeIfAbsent(t.vehicleKey(), k -> new ArrayList<>()).add(t);
            byKey.forEach((k, ts) -> {
                Trip cheap = ts.stream().min(Comparator.comparing(this::seatPriceUsd)).get();
                Trip fast = ts.stream().min(Comparator.comparingLong(Trip::minutes)).get();
                BigDecimal hi = ts.stream().map(this::seatPriceUsd).max(Comparator.naturalOrder()).get();
                buckets.put(k, obj("min_duration", fast.minutes() / 60.0, "min_duration_datetime", fast.first().dep.format(LOCAL),
                    "min_duration_trip_id", fast.id(), "min_duration_tz_offset", offsetHours(fast.first().dep),
                    "min_price_datetime", cheap.first().dep.format(LOCAL), "min_price_trip_id", cheap.id(),
                    "min_price_tz_offset", offsetHours(cheap.first().dep), "USD", obj("min", seatPriceUsd(cheap), "max", hi)));
            });
            if (!buckets.isEmpty()) daily.put(d.toString(), buckets);
        }
        double tzOffset = tz.getRules().getOffset(Instant.now(srv.clock())).getTotalSeconds() / 3600.0;
        return ApiServer.wapi(obj(c2c, obj("tz_offset", tzOffset, "daily", daily)), null);
    }

    /** POST live/link: re-prices one trip for the seats, with a booking link and a cache token. */
    Object liveLink(ApiServer.Req r) {
        JsonObject b = r.json();
        String id = ApiServer.str(b, "trip_id", "");
        int seats = Math.max(1, ApiServer.num(b, "seats", 1));
        Trip t = parseTrip(id);
        if (t == null) {
            Map<String, Object> op = obj("id", id, "op", "livecheck", "data", emptyTrip(id), "message", "error", "error", "Unknown trip: " + id);
            throw new ApiError(404, 4010, "TRIP_NOT_FOUND", "Unknown trip: " + id)
                .with("result", obj("op", op, "link", null, "confirmationDetection", null, "autofill", null, "nativeBookingEnabled", false));
        }
        Instant now = Instant.now(srv.clock());
        String why = t.first().dep.toInstant().isBefore(now) ? "This trip has already departed."
            : seatsLeft(t) < seats ? "Only " + seatsLeft(t) + " seats left." : "";
        boolean native_ = t.legs.stream().allMatch(l -> l.carrier.nativeBooking());
        String token = srv.booking.quote(t, seats);
        Carrier c = t.first().carrier;
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        query.put("trip_id", id);
        query.put("seats", String.valueOf(seats));
        query.put("currency", ApiServer.str(b, "currency", "USD"));
        query.put("extSearchLcTokens", token);
        String path = "/carrier/" + c.id() + "/book";
        StringBuilder href = new StringBuilder(srv.rootUrl()).append(path.substring(1)).append('?');
        query.forEach((k, v) -> href.append(ApiServer.enc(k)).append('=').append(ApiServer.enc(v)).append('&'));
        href.setLength(href.length() - 1);
        Map<String, Object> link = obj("method", "GET", "protocol", "http", "port", String.valueOf(srv.port()), "host", "127.0.0.1",
            "path", path, "query", query, "href", href.toString(), "timestamp", String.valueOf(now.getEpochSecond()));
        Map<String, Object> autofill = null;
        if (!native_) {
            autofill = new LinkedHashMap<>();
            for (String k : List.of("addr1", "addr2", "city", "country", "email", "firstName", "lastName", "state", "telephone", "zip"))
                autofill.put(k, list(obj("selector", "#" + k, "publish", "input", "value_map", null)));
        }
        Map<String, Object> op = obj("id", id, "op", "livecheck", "data", tripJson(t, seats),
            "message", why.isEmpty() ? "available" : "unavailable", "error", why);
        return ApiServer.wapi(obj("op", op, "link", link,
            "confirmationDetection", native_ ? null : obj("selector", "#confirmation-number"),
            "autofill", autofill, "nativeBookingEnabled", native_), null);
    }

    static List<String> ids(JsonObject b) {
        List<String> ids = new ArrayList<>();
        JsonElement e = b.get("trip_ids");
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> ids.add(x.getAsString()));
        else if (e != null && e.isJsonPrimitive()) ids.addAll(List.of(e.getAsString().split("[;|]")));
        return ids;
    }

    /** POST tripinfo: fare title and terms per trip, from its carrier. */
    Object tripInfo(ApiServer.Req r) {
        JsonObject b = r.json();
        Set<String> fields = new java.util.HashSet<>(List.of(ApiServer.str(b, "fields", "termsAndConditions,fareTitle").split(",")));
        Map<String, Object> result = new LinkedHashMap<>();
        boolean known = false;
        for (String id : ids(b)) {
            Trip t = parseTrip(id);
            if (t == null) continue;
            known = true;
            Map<String, Object> info = new LinkedHashMap<>();
            for (Leg l : t.legs) {
                if (l.carrier.fareTitle().isEmpty()) continue;
                if (fields.contains("fareTitle")) info.put("fareTitle", obj("type", "string", "value", l.carrier.fareTitle()));
                if (fields.contains("termsAndConditions")) info.put("termsAndConditions", obj("type", "string",
                    "value", l.carrier.terms() + "<p>" + l.carrier.name() + " " + l.svc.code() + " departs " + l.from.name()
                        + " at " + l.dep.format(DateTimeFormatter.ofPattern("HH:mm")) + ".</p>"));
            }
            result.put(id, info);
        }
        if (!known) throw new ApiError(404, 4010, "TRIP_NOT_FOUND", "No known trip in trip_ids").with("result", obj());
        return ApiServer.wapi(result, null);
    }

    /** POST itineraryinfo: the ordered stops and legs of each trip. */
    Object itineraryInfo(ApiServer.Req r) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String id : ids(r.json())) {
            Trip t = parseTrip(id);
            if (t != null) result.put(id, obj("itinerary", itinerary(t), "metadata", obj("complete", true)));
        }
        if (result.isEmpty())
            throw new ApiError(404, 4010, "TRIP_NOT_FOUND", "No known trip in trip_ids").with("result", obj()).with("meta", tripsMeta(0, obj(), obj()));
        return ApiServer.wapi(result, tripsMeta(result.size(), obj(), obj()));
    }

    Object places(String placeId) {
        return ApiServer.wapi(placeResult(must(byPlaceId(placeId), placeId)), null);
    }

    Object predictions(String text) {
        List<Object> p = matchPlaces(text);
        return ApiServer.wapi(obj("predictions", p, "status", p.isEmpty() ? "ZERO_RESULTS" : "OK", "source", "dalratro"), null);
    }

    Object geocode(ApiServer.Req r) {
        String[] ll = r.q("latlng", "").split(",");
        double lat, lng;
        try { lat = Double.parseDouble(ll[0].trim()); lng = Double.parseDouble(ll[1].trim()); }
        catch (RuntimeException e) { throw new ApiError(400, 4011, "BAD_LATLNG", "latlng must be <lat>,<lng>"); }
        City c = nearest(lat, lng, 300);
        if (c == null) throw new ApiError(404, 4005, "OUTSIDE_SERVICE_AREA", "No locality near " + lat + "," + lng);
        return ApiServer.wapi(placeResult(new Where(c, null, lat, lng, placeId(c))), null);
    }

    Object cities(ApiServer.Req r) {
        String id = r.q("placeid", "");
        Where w = byPlaceId(id);
        if (w == null) {
            City c = Data.city(id);
            if (c == null) throw new ApiError(404, 4004, "PLACE_NOT_FOUND", "Unknown place id: " + id);
            w = new Where(c, null, c.lat(), c.lng(), placeId(c));
        }
        City c = w.city();
        return ApiServer.wapi(list(obj("_id", "city-" + c.id(), "city", c.name(), "country", c.country(), "county", c.county(),
            "state", c.state(), "wcityid", c.id(), "timezone", c.tz())), null);
    }

    Object station(String id) {
        Station s = Data.station(id.startsWith("st-") ? id.substring(3) : id);
        if (s == null) throw new ApiError(404, 4012, "STATION_NOT_FOUND", "Unknown station: " + id);
        City c = Data.cityOf(s);
        String utc = ZoneId.of(c.tz()).getRules().getOffset(Instant.now(srv.clock())).getId().replace("Z", "+00:00");
        return ApiServer.wapi(obj("_id", "st-" + s.id(), "loc", obj("lng", s.lng(), "lat", s.lat()), "wcityid", c.id(), "wid", s.id(),
            "name", s.name(), "codes", list(obj("name", "station_code", "value", s.id())),
            "address", obj("city", c.name(), "postal", s.postal(), "state", c.state(), "country", c.country(), "street1", s.street()),
            "timezone", obj("local", c.tz(), "utc", utc), "id", Data.STATIONS.indexOf(s) + 1), null);
    }

    Object carrier(String id) {
        Carrier c = mustCarrier(id);
        Map<String, Object> tripinfo = new LinkedHashMap<>();
        if (!c.fareTitle().isEmpty()) { tripinfo.put("fareTitle", true); tripinfo.put("termsAndConditions", true); }
        List<String> instructions = new ArrayList<>();
        if (c.idRequired()) instructions.add("Bring a photo ID that matches the passenger name.");
        instructions.add(c.print() ? "Print your ticket or show it on your phone." : "Show your e-ticket on your phone when boarding.");
        if (c.willCall()) instructions.add("Tickets can be picked up at the station counter.");
        return ApiServer.wapi(obj("_id", "carrier-" + c.id(), "carrier_id", c.id(), "spider", c.nativeBooking() ? "native" : "web",
            "name", c.name(), "vehicle_type", c.vehicle(), "livecheck", true,
            "supplementalinfo", obj("tripinfo", tripinfo, "itineraryinfo", c.itineraryInfo()), "id", c.id(),
            "book", obj("booking_fee", c.bookingFee().doubleValue(), "instructions", instructions,
                "method", c.nativeBooking() ? "native" : "web", "reservations", true, "seats_max", c.seatsMax(),
                "url", srv.rootUrl() + "carrier/" + c.id() + "/book"),
            "active", obj("booking_ui", c.nativeBooking(), "scrape", !c.nativeBooking(), "ui", true),
            "ticketDelivery", obj("eTicket", c.eTicket(), "exactCCRequiredForWillCall", c.willCall(), "idRequired", c.idRequired(),
                "mobilePass", c.mobilePass(), "passengerList", c.nativeBooking(), "print", c.print(), "ticketNumber", c.eTicket(),
                "willCall", c.willCall()),
            "supported_currencies", c.currencies(), "preferred_currency", c.preferredCurrency()), null);
    }
}
