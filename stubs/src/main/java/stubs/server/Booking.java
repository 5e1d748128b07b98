/*
 * Imitates a booking service in memory: it builds the booking form for the chosen trip legs,
 * checks submitted values against a freshly rebuilt copy of that same form, and turns each booked
 * leg into an order, plus one trip-protection order per booking session when protection is bought.
 * State is shared through the `orders` list, the price tokens stored by `quote` and checked by
 * `book` through `cacheTokens`, and the form currency that `formCombined` records per session for
 * validation requests that name no currency. The expected call order is `formCombined`,
 * `validate`, `book`, then `status` polling. Polling moves an order to confirmed, or to failed for
 * a declined card, on the second poll; a protection order follows the orders it covers. Only
 * confirmed orders appear in `confirmation`, `trips` and `cancel`, which work out refunds from
 * prices kept in USD and converted into each order's currency.
 */
package stubs.server;

import static stubs.server.ApiServer.list;
import static stubs.server.ApiServer.num;
import static stubs.server.ApiServer.obj;
import static stubs.server.ApiServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import stubs.server.Search.Leg;
import stubs.server.Search.Trip;

/** Booking form, validation, orders, My Trips, cancellation and tickets. Orders live in memory. */
final class Booking {
    static final String DECLINED_CARD = "4000000000000002";
    private final ApiServer srv;
    private final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Map<String, String> quotes = new ConcurrentHashMap<>();
    /** Per booking session: the currency its form was made in (validation requests name none). */
    private final Map<String, String> formCurrencies = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger(1000);

    Booking(ApiServer srv) { this.srv = srv; }

    /** One booked leg (or a trip-protection order when insurance is set). */
    static final class Order {
        String id, owner, currency = "USD", email = "", delivery = "", sessionId = "", receipt, jwt, insuranceId;
        Leg leg;
        int seats = 1, polls;
        List<String[]> travelers = new ArrayList<>();
        BigDecimal rate = BigDecimal.ONE, seatUsd = BigDecimal.ZERO, feeUsd = BigDecimal.ZERO, taxUsd = BigDecimal.ZERO, refundFeeUsd;
        Instant created, cancelled;
        volatile String status = "processing";
        boolean insurance, decline;

        BigDecimal totalUsd() { return seatUsd.multiply(BigDecimal.valueOf(seats)).add(feeUsd).add(taxUsd); }
        BigDecimal total() { return Search.convert(totalUsd(), currency); }
        boolean active() { return !"failed".equals(status) && cancelled == null; }
    }

    int count() { return orders.size(); }

    int sold(String service, LocalDate run) {
        return orders.stream().filter(o -> !o.insurance && o.active() && o.leg.svc.code().equals(service) && o.leg.runDate.equals(run))
            .mapToInt(o -> o.seats).sum();
    }

    String quote(Trip t, int seats) {
        String token = "lc_" + srv.hex(8);
        quotes.put(token, t.id() + "|" + seats + "|" + srv.search.seatPriceUsd(t));
        return token;
    }

    /** Points: base points plus 50 per seat travelled (available) or still to travel (pending). */
    int[] points(Data.User u) {
        int available = u.basePoints(), pending = 0;
        Instant now = Instant.now(srv.clock());
        for (Order o : orders)
            if (!o.insurance && u.id().equals(o.owner) && "confirmed".equals(o.status) && o.cancelled == null) {
                if (o.leg.arr.toInstant().isBefore(now)) available += 50 * o.seats; else pending += 50 * o.seats;
            }
        return new int[] {available, pending};
    }

    private static String code(String prefix) {
        StringBuilder b = new StringBuilder(prefix.toUpperCase(Locale.ROOT).substring(0, 2)).append('-');
        for (int i = 0; i < 6; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(ThreadLocalRandom.current().nextInt(32)));
        return b.toString();
    }

    private void confirm(Order o) {
        o.status = "confirmed";
        for (String[] t : o.travelers) if (t.length < 3 || t[2].isEmpty()) t[2] = code(o.insurance ? "TP" : o.leg.carrier.id());
    }

    /** Orders for the users in Data.SEED_ORDERS, dated relative to today. */
    void seed() {
        for (Data.SeedOrder s : Data.SEED_ORDERS) {
            Data.Service svc = Data.service(s.service());
            Data.User u = srv.user(s.userId());
            LocalDate day = srv.today(Search.zone(Data.station(s.from()))).plusDays(s.dayOffset());
            while (!Data.runsOn(svc, day)) day = day.plusDays(1);
            Leg leg = Search.parseLeg(s.from() + "," + s.to() + "," + svc.carrier() + "," + day.format(Search.YMD) + "," + svc.code());
            if (leg == null || u == null) continue;
            Order o = newOrder(u.id(), leg, s.seats());
            for (int i = 0; i < s.seats(); i++) o.travelers.add(new String[] {i == 0 ? u.firstName() : "Guest", i == 0 ? u.lastName() : "Traveler " + i, ""});
            o.email = u.email();
            o.created = leg.dep.toInstant().minus(Duration.ofDays(7)).isBefore(Instant.now(srv.clock()))
                ? leg.dep.toInstant().minus(Duration.ofDays(7)) : Instant.now(srv.clock()).minus(Duration.ofDays(1));
            o.delivery = leg.carrier.eTicket() ? "eticket" : "printathome";
            confirm(o);
        }
    }

    private Order newOrder(String owner, Leg leg, int seats) {
        Order o = new Order();
        o.id = "ORD" + seq.incrementAndGet();
        o.owner = owner; o.leg = leg; o.seats = seats;
        o.seatUsd = srv.search.seatPriceUsd(leg);
        o.feeUsd = leg.carrier.bookingFee().multiply(BigDecimal.valueOf(seats));
        o.taxUsd = o.seatUsd.multiply(BigDecimal.valueOf(seats)).multiply(leg.carrier.taxRate()).setScale(2, RoundingMode.HALF_UP);
        o.created = Instant.now(srv.clock());
        orders.add(o);
        return o;
    }

    private Order owned(ApiServer.Req r, String id) {
        String owner = r.need().owner();
        return orders.stream().filter(o -> o.id.equals(id) && o.owner.equals(owner)).findFirst()
            .orElseThrow(() -> new ApiError(404, 4020, "ORDER_NOT_FOUND", "No order " + id + " for this account"));
    }

    // ================================ form ================================

    private static Map<String, Object> field(String id, String type, String label, boolean required, int max, boolean digits) {
        Map<String, Object> m = obj("id", id, "type", type, "label", label, "placeholder", "",
            "validation", obj("serverSide", true, "isRequired", required, "maxLength", max, "digitsOnly", digits),
            "values", null, "styles", list(), "options", null, "fields", null, "helptext", "", "sensitive", false,
            "actions", null, "value", null, "data", null, "source", null);
        return m;
    }

    private static Map<String, Object> group(String id, String label, List<Map<String, Object>> children) {
        Map<String, Object> g = field(id, "group", label, false, 0, false);
        g.put("fields", new ArrayList<>(children));
        return g;
    }

    private static Map<String, Object> choice(String id, String label, String... idLabel) {
        Map<String, Object> f = field(id, "multiplechoice", label, true, 0, false);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < idLabel.length; i += 2) values.add(obj("id", idLabel[i], "label", idLabel[i + 1], "placeholder", null, "postButtonText", null));
        f.put("values", values);
        return f;
    }

    private static Map<String, Object> with(Map<String, Object> f, String k, Object v) { f.put(k, v); return f; }

    /** The expiry years a card may have, this year first (ids are four-digit years). */
    private List<Object> cardYears() {
        List<Object> years = new ArrayList<>();
        int now = YearMonth.now(srv.clock()).getYear();
        for (int y = now; y <= now + 15; y++) years.add(obj("id", String.valueOf(y), "label", String.valueOf(y), "placeholder", null, "postButtonText", null));
        return years;
    }

    /** The card brands the payment provider takes (id = the app's card type name, label shown). */
    private static final List<Object> CARD_TYPES = list(
        obj("id", "visa", "label", "Visa", "placeholder", null, "postButtonText", null),
        obj("id", "mastercard", "label", "Mastercard", "placeholder", null, "postButtonText", null),
        obj("id", "amex", "label", "American Express", "placeholder", null, "postButtonText", null),
        obj("id", "discover", "label", "Discover", "placeholder", null, "postButtonText", null));

    static boolean insuranceOffered(String currency) { return "USD".equalsIgnoreCase(currency) || "CAD".equalsIgnoreCase(currency); }

    /** As the form shows it: only for a billing country paying in its own currency (US/USD, CA/CAD), US territories aside. */
    static boolean insuranceOffered(String currency, Map<String, String> vals) {
        String country = vals.getOrDefault("country", ""), state = vals.getOrDefault("state", "");
        if (country.isEmpty()) return insuranceOffered(currency);
        for (Map.Entry<String, String> e : Data.stateNames(country).entrySet()) if (e.getValue().equalsIgnoreCase(state)) state = e.getKey();
        return "US".equalsIgnoreCase(country) && "USD".equalsIgnoreCase(currency)
                && !Set.of("AS", "GU", "MP", "PR", "UM", "VI").contains(state.toUpperCase(Locale.ROOT))
            || "CA".equalsIgnoreCase(country) && "CAD".equalsIgnoreCase(currency);
    }

    BigDecimal insuranceUsd(List<Leg> legs, int passengers) {
        BigDecimal sum = legs.stream().map(srv.search::seatPriceUsd).reduce(BigDecimal.ZERO, BigDecimal::add).multiply(BigDecimal.valueOf(passengers));
        return sum.multiply(new BigDecimal("0.06")).max(new BigDecimal("4.00")).setScale(2, RoundingMode.HALF_UP);
    }

    /** The first passenger's section and fields carry the ids the app knows ("primaryPassengerSection.primaryPassengerFirstName"). */
    static String paxGroup(int p) { return p == 1 ? "primaryPassengerSection" : "passenger_" + p; }

    static String paxField(int p, String name) {
        return p == 1 ? "primaryPassengerSection.primaryPassenger" + name : "passenger_" + p + "." + Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The form definition for the legs and passengers. */
    List<Map<String, Object>> form(List<Leg> legs, int passengers, int wheelchairs, boolean insurance, boolean adyen) {
        List<Map<String, Object>> pax = new ArrayList<>();
        for (int p = 1; p <= passengers; p++)
            pax.add(group(paxGroup(p), "Passenger " + p, List.of(
                field(paxField(p, "FirstName"), "text", "First name", true, 50, false),
                field(paxField(p, "LastName"), "text", "Last name", true, 50, false))));
        if (wheelchairs > 0)
            pax.add(group("SpecialNeedsSection", "Accessibility", List.of(
                with(field("HasSpecialNeedWheelchair", "boolean", "Wheelchair space needed (" + wheelchairs + ")", false, 0, false), "value", true),
                field("SpecialNeedNotes", "text", "Notes for the carrier", false, 200, false))));
        Map<String, Object> card = adyen
            ? group("encryptedCardSection", "Card", List.of(field("encryptedCardNumber", "token", "Card number", true, 0, false),
                field("encryptedExpiryMonth", "token", "Expiry month", true, 0, false), field("encryptedExpiryYear", "token", "Expiry year", true, 0, false),
                field("encryptedSecurityCode", "token", "Security code", true, 0, false)))
            : group("creditCardSection", "Card", List.of(with(field("cardNumber", "creditcardnumber", "Card number", true, 19, true), "sensitive", true),
                with(field("cardType", "token", "Card type", false, 0, false), "values", CARD_TYPES), with(field("expiryMonth", "integer", "MM", true, 2, true), "placeholder", "MM"),
                with(with(field("expiryYear", "integer", "YY", true, 4, true), "placeholder", "YY"), "values", cardYears()), with(field("cvv", "integer", "CVV", true, 4, true), "sensitive", true)));
        List<Map<String, Object>> root = new ArrayList<>();
        root.add(group("generalForm", "", List.of(
            group("passengersSection", "Passengers", pax),
            group("contactInfoSection", "Contact information", List.of(field("email", "email", "E-mail", true, 100, false),
                field("confirmEmail", "email", "Confirm e-mail", true, 100, false), field("phone", "phone", "Phone", false, 15, true))),
            group("billingSection", "Billing", List.of(field("firstName", "text", "First name", true, 50, false),
                field("lastName", "text", "Last name", true, 50, false), field("address1", "text", "Address", true, 100, false),
                field("city", "text", "City", true, 50, false), with(field("country", "country", "Country", true, 0, false), "value", "US"),
                field("state", "state", "State", true, 0, false), field("zip", "text", "ZIP / postal code", true, 10, false),
                with(field("paymentSelection", "token", "Payment", true, 0, false), "value", "CREDIT_CARD"), card)))));
        for (Leg l : legs) {
            List<String> opts = new ArrayList<>();
            if (l.carrier.eTicket()) { opts.add("eticket"); opts.add("E-ticket on your phone"); }
            if (l.carrier.print()) { opts.add("printathome"); opts.add("Print at home"); }
            if (l.carrier.willCall()) { opts.add("pickup"); opts.add("Pick up at the station"); }
            List<Map<String, Object>> kids = new ArrayList<>(List.of(choice(l.id() + ".ticketDelivery", "Ticket delivery", opts.toArray(String[]::new))));
            if (l.carrier.idRequired()) kids.add(field(l.id() + ".idNotice", "plaintextcontent", "Every traveler needs a photo ID that matches the ticket.", false, 0, false));
            root.add(group(l.id(), l.carrier.name() + ": " + Data.cityOf(l.from).name() + " to " + Data.cityOf(l.to).name(), kids));
        }
        if (insurance) {
            String price = "$" + insuranceUsd(legs, passengers);
            root.add(group("insuranceGroup", "Trip protection", List.of(
                field("travelInsuranceHeader", "plaintextcontent", "Protect your trip", false, 0, false),
                field("travelInsuranceIntro", "richtextcontent", "<p>Get refunds for covered cancellations and delays for <b>" + price + "</b>.</p>", false, 0, false),
                choice("travelInsuranceSelection", "Add trip protection?", "Purchase", "Yes, protect my trip for " + price, "Decline", "No, thanks"),
                field("travelInsuranceDisclaimer", "richtextcontent", "<p>Trip protection is optional and sold separately.</p>", false, 0, false))));
        }
        root.add(group("footNotes", "", List.of(field("termsAndConditions", "richtextcontent",
            "By booking you accept the <a href=\"" + srv.rootUrl() + "terms\">terms and conditions</a>.", false, 0, false))));
        return root;
    }

    private List<Leg> legs(List<String> ids) {
        if (ids.isEmpty()) throw new ApiError(400, 4021, "NO_TRIPS", "trip_ids is empty");
        List<Leg> legs = new ArrayList<>();
        for (String id : ids) {
            Trip t = Search.parseTrip(id);
            if (t == null) throw new ApiError(404, 4010, "TRIP_NOT_FOUND", "Unknown trip: " + id);
            legs.addAll(t.legs);
        }
        return legs;
    }

    private void bookable(List<Leg> legs, int passengers) {
        for (Leg l : legs) {
            if (!l.carrier.nativeBooking()) throw new ApiError(400, 4022, "NATIVE_BOOKING_UNAVAILABLE", l.carrier.name() + " is booked on its own site");
            if (passengers < 1 || passengers > l.carrier.seatsMax())
                throw new ApiError(400, 4023, "BAD_PASSENGERS", l.carrier.name() + " books 1 to " + l.carrier.seatsMax() + " passengers");
            if (l.dep.toInstant().isBefore(Instant.now(srv.clock())) || srv.search.seatsLeft(l) < passengers)
                throw new ApiError(409, 3101, "TRIP_UNAVAILABLE", l.carrier.name() + " " + l.svc.code() + " is no longer available");
        }
    }

    private static int wheelchairs(JsonObject b) {
        return b.has("accessibility") && b.get("accessibility").isJsonObject() ? num(b.getAsJsonObject("accessibility"), "wheelchairs", 0) : 0;
    }

    /** POST book/form/combined. */
    Object formCombined(ApiServer.Req r) {
        r.need();
        JsonObject b = r.json();
        List<Leg> legs = legs(Search.ids(b));
        int pax = num(b, "passengers", 1);
        bookable(legs, pax);
        String cur = str(b, "currency", "USD").toUpperCase(Locale.ROOT);
        if (Data.currency(cur) == null) throw new ApiError(400, 4003, "UNSUPPORTED_CURRENCY", "Unsupported currency: " + cur);
        formCurrencies.put(str(b, "booking_session_id", ""), cur);
        String version = System.getProperty("stubs.server.formVersion", "2.3.0");
        List<Object> trips = new ArrayList<>();
        for (Leg l : legs) {
            BigDecimal seat = srv.search.seatPriceUsd(l), n = BigDecimal.valueOf(pax);
            List<Object> items = new ArrayList<>();
            BigDecimal fee = l.carrier.bookingFee().multiply(n), tax = seat.multiply(n).multiply(l.carrier.taxRate()).setScale(2, RoundingMode.HALF_UP);
            if (fee.signum() > 0) items.add(obj("id", "dalratro_booking_fee", "label", "Booking fee", "type", "fee", "pricing", Search.moneyMap(fee)));
            if (tax.signum() > 0) items.add(obj("id", "taxes", "label", "Taxes", "type", "tax", "pricing", Search.moneyMap(tax)));
            List<Object> notices = new ArrayList<>();
            if (l.carrier.idRequired()) notices.add(obj("label", "Photo ID required at boarding.", "type", "info"));
            notices.add(l.carrier.cancelFee().signum() < 0 ? obj("label", "Non-refundable.", "type", "warning")
                : obj("label", "Refundable until 24 hours before departure, less a $" + l.carrier.cancelFee() + " fee.", "type", "info"));
            trips.add(obj("id", l.id(), "promos", list(), "lineItems", items, "notices", notices));
        }
        List<Object> insurance = null;
        if (insuranceOffered(cur)) {
            insurance = list(obj("id", "travel_protection", "quoteId", "Q-" + Math.abs((r.need().sessionId() + legs).hashCode()),
                "productId", "trip-protection-basic", "pricing", Search.moneyMap(insuranceUsd(legs, pax))));
        }
        String locale = str(b, "locale", "en-US");
        return obj("result", obj("form", obj("fields", form(legs, pax, wheelchairs(b), insuranceOffered(cur), "2.4.0".equals(version))),
                "summary", obj("trips", trips, "travelInsurance", insurance)),
            "error", null,
            "meta", obj("dataSources", obj("localities", srv.rootUrl() + "s3/data/" + locale + "/locality.json"), "formVersion", version));
    }

    // ================================ validation ================================

    private static void flatten(JsonElement fields, Map<String, String> out) {
        if (fields == null || !fields.isJsonArray()) return;
        for (JsonElement e : fields.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject f = e.getAsJsonObject();
            String id = str(f, "id", "");
            if (f.has("fields")) flatten(f.get("fields"), out);
            else out.put(id, f.has("value") && !f.get("value").isJsonNull() ? str(f, "value", "").trim() : "");
        }
    }

    static Map<String, String> submitted(JsonObject b) {
        Map<String, String> vals = new LinkedHashMap<>();
        JsonElement fs = b.get("form_submission");
        if (fs != null && fs.isJsonObject()) flatten(fs.getAsJsonObject().get("fields"), vals);
        else flatten(fs, vals);
        return vals;
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** "" when the value is acceptable, else the message the app shows under the field. */
    @SuppressWarnings("unchecked")
    private String check(Map<String, Object> f, String v, Map<String, String> all) {
        String id = (String) f.get("id"), type = (String) f.get("type");
        Map<String, Object> val = (Map<String, Object>) f.get("validation");
        Map<String, String> states = Data.stateNames(all.getOrDefault("country", "US"));
        boolean required = (Boolean) val.get("isRequired") && !("state".equals(type) && states.isEmpty());
        if (v.isEmpty()) return required ? "This field is required." : "";
        int max = (Integer) val.get("maxLength");
        if (max > 0 && v.length() > max) return "Use at most " + max + " characters.";
        if ((Boolean) val.get("digitsOnly") && !v.replace(" ", "").matches("\\d+")) return "Use digits only.";
        if ("email".equals(type) && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Enter a valid e-mail address.";
        if ("confirmEmail".equals(id) && !v.equalsIgnoreCase(all.getOrDefault("email", ""))) return "The e-mail addresses do not match.";
        if ("creditcardnumber".equals(type)) {
            String n = v.replace(" ", "");
            if (n.length() < 12 || n.length() > 19 || !luhn(n)) return "This card number is not valid.";
        }
        if ("expiryMonth".equals(id) || "expiryYear".equals(id)) {
            String m = all.getOrDefault("expiryMonth", ""), y = all.getOrDefault("expiryYear", "");
            if (m.contains("/")) { y = m.substring(m.indexOf('/') + 1); m = m.substring(0, m.indexOf('/')); }
            try {
                int mm = Integer.parseInt(m.trim()), yy = Integer.parseInt(y.trim());
                if (mm < 1 || mm > 12) return "Enter a month from 01 to 12.";
                if (YearMonth.of(yy < 100 ? 2000 + yy : yy, mm).isBefore(YearMonth.now(srv.clock()))) return "This card has expired.";
            } catch (RuntimeException e) {
                return "Enter the expiry date as MM/YY.";
            }
        }
        if ("cvv".equals(id) && !v.matches("\\d{3,4}")) return "Enter the 3 or 4 digit security code.";
        if ("country".equals(type) && Data.country(v) == null) return "Choose a country from the list.";
        if ("state".equals(type) && !states.containsKey(v.toUpperCase(Locale.ROOT)) && !states.containsValue(v)) return "Choose a state from the list.";
        if (f.get("values") != null && ((List<Map<String, Object>>) f.get("values")).stream().noneMatch(x -> x.get("id").equals(v)))
            return "Choose one of the options.";
        return "";
    }

    /** Mirrors the definition: groups carry their children's results, leaves carry no "fields" key. */
    @SuppressWarnings("unchecked")
    private List<Object> walk(List<Map<String, Object>> defs, Map<String, String> vals, boolean[] ok) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : defs) {
            if (f.get("fields") != null) {
                boolean[] sub = {true};
                List<Object> kids = walk((List<Map<String, Object>>) f.get("fields"), vals, sub);
                ok[0] &= sub[0];
                out.add(obj("id", f.get("id"), "isValid", sub[0], "errorMessage", sub[0] ? "" : "Please correct the fields below.", "fields", kids));
            } else {
                String v = vals.containsKey(f.get("id")) ? vals.get(f.get("id")) : f.get("value") == null ? "" : String.valueOf(f.get("value"));
                String msg = String.valueOf(f.get("type")).endsWith("content") ? "" : check(f, v, vals);
                ok[0] &= msg.isEmpty();
                out.add(obj("id", f.get("id"), "isValid", msg.isEmpty(), "errorMessage", msg));
            }
        }
        return out;
    }

    private List<Object> validateFields(JsonObject b, List<Leg> legs, Map<String, String> vals, boolean[] ok) {
        JsonObject md = b.has("metadata") && b.get("metadata").isJsonObject() ? b.getAsJsonObject("metadata") : new JsonObject();
        String cur = str(b, "currency", str(md, "currency", formCurrencies.getOrDefault(str(b, "booking_session_id", ""), "")));
        boolean insurance = cur.isEmpty() ? vals.containsKey("travelInsuranceSelection") : insuranceOffered(cur, vals);
        boolean adyen = vals.keySet().stream().anyMatch(k -> k.startsWith("encrypted"));
        return walk(form(legs, num(b, "passengers", 1), wheelchairs(b), insurance, adyen), vals, ok);
    }

    /** POST book/form/validate. */
    Object validate(ApiServer.Req r) {
        r.need();
        JsonObject b = r.json();
        List<Leg> legs = legs(Search.ids(b));
        boolean[] ok = {true};
        List<Object> fields = validateFields(b, legs, submitted(b), ok);
        return obj("result", obj("fields", fields, "validationResult", obj("fields", fields), "isValid", ok[0]), "error", null);
    }

    // ================================ orders ================================

    private Object submissionError(int http, int code, String name, String msg, Object trip, List<Object> fields, String tripId) {
        return ApiServer.Res.json(http, obj("error", obj("name", name, "message", msg, "code", code, "trip", trip, "safe", 0, "maxRetry", 0,
                "validationResult", obj("validationResultElements", obj("fields", fields)), "orderId", "", "insuranceOrderId", null),
            "result", obj("orderId", "", "insuranceOrderId", null), "trip_id", tripId));
    }

    /** POST book: one order per trip leg, checked against the form, availability and the quoted price. */
    Object book(ApiServer.Req r) {
        ApiServer.Session s = r.need();
        JsonObject b = r.json();
        String tripId = str(b, "trip_id", "");
        Leg leg = Search.parseLeg(tripId);
        if (leg == null) return submissionError(404, 4010, "TripNotFound", "Unknown trip: " + tripId, srv.search.emptyTrip(tripId), list(), tripId);
        int pax = num(b, "passengers", 1);
        Trip trip = new Trip(List.of(leg));
        try { bookable(List.of(leg), pax); }
        catch (ApiError e) { return submissionError(e.status, e.code, e.codeKey, e.getMessage(), srv.search.tripJson(trip, pax), list(), tripId); }
        Map<String, String> vals = submitted(b);
        boolean[] ok = {true};
        List<Object> fields = validateFields(b, List.of(leg), vals, ok);
        if (!ok[0]) return submissionError(400, 1100, "ValidationError", "Some fields need attention.", srv.search.tripJson(trip, pax), fields, tripId);
        JsonObject md = b.has("metadata") && b.get("metadata").isJsonObject() ? b.getAsJsonObject("metadata") : new JsonObject();
        String cur = str(md, "currency", str(b, "currency", "USD")).toUpperCase(Locale.ROOT);
        if (Data.currency(cur) == null) cur = "USD";
        BigDecimal seat = Search.convert(srv.search.seatPriceUsd(leg), cur), total = seat.multiply(BigDecimal.valueOf(pax));
        // pricing is {price} or, as the app sends it, {CUR: {price}}: a price the client has seen.
        JsonObject pricing = b.has("pricing") && b.get("pricing").isJsonObject() ? b.getAsJsonObject("pricing") : null;
        if (pricing != null && !pricing.has("price") && pricing.has(cur) && pricing.get(cur).isJsonObject()) pricing = pricing.getAsJsonObject(cur);
        if (pricing != null && pricing.has("price")) {
            BigDecimal asked = pricing.get("price").getAsBigDecimal();
            if (asked.subtract(seat).abs().compareTo(new BigDecimal("0.01")) > 0 && asked.subtract(total).abs().compareTo(new BigDecimal("0.01")) > 0)
                return submissionError(409, 3102, "PriceChanged", "The price changed from " + asked + " to " + seat + " " + cur + " per seat.",
                    srv.search.tripJson(trip, pax), list(), tripId);
        }
        // Without a seen price, the live check's quote token tells whether the price moved since.
        else if (b.has("cacheTokens") && b.get("cacheTokens").isJsonArray())
            for (JsonElement t : b.getAsJsonArray("cacheTokens")) {
                String[] q = quotes.getOrDefault(t.getAsString(), "||").split("\\|");
                if (q.length == 3 && q[0].equals(tripId) && new BigDecimal(q[2]).compareTo(srv.search.seatPriceUsd(leg)) != 0)
                    return submissionError(409, 3102, "PriceChanged", "The price changed since the live check: " + Search.convert(new BigDecimal(q[2]), cur)
                        + " -> " + seat + " " + cur + " per seat.", srv.search.tripJson(trip, pax), list(), tripId);
            }
        Order o = newOrder(s.owner(), leg, pax);
        o.currency = cur;
        o.rate = Data.currency(cur).rate();
        o.email = vals.getOrDefault("email", "");
        o.delivery = vals.getOrDefault(leg.id() + ".ticketDelivery", "");
        o.sessionId = str(b, "booking_session_id", "");
        for (int p = 1; p <= pax; p++)
            o.travelers.add(new String[] {vals.getOrDefault(paxField(p, "FirstName"), ""), vals.getOrDefault(paxField(p, "LastName"), ""), ""});
        o.decline = DECLINED_CARD.equals(vals.getOrDefault("cardNumber", "").replace(" ", ""))
            || vals.getOrDefault("encryptedCardNumber", "").toLowerCase(Locale.ROOT).contains("decline");
        String insuranceId = null;
        if ("Purchase".equals(vals.get("travelInsuranceSelection")) && insuranceOffered(cur, vals)) {
            Order existing = orders.stream().filter(x -> x.insurance && x.owner.equals(o.owner) && !o.sessionId.isEmpty()
                && x.sessionId.equals(o.sessionId)).findFirst().orElse(null);
            if (existing == null) {
                Order ins = newOrder(o.owner, leg, pax);
                ins.insurance = true; ins.email = o.email; ins.currency = cur; ins.rate = o.rate; ins.sessionId = o.sessionId;
                ins.seatUsd = insuranceUsd(List.of(leg), pax).divide(BigDecimal.valueOf(pax), 2, RoundingMode.HALF_UP);
                ins.feeUsd = BigDecimal.ZERO; ins.taxUsd = BigDecimal.ZERO;
                ins.travelers.addAll(o.travelers.stream().map(t -> new String[] {t[0], t[1], ""}).toList());
                insuranceId = ins.id;
            } else insuranceId = existing.id;
            o.insuranceId = insuranceId;
        }
        return obj("error", null, "result", obj("orderId", o.id, "insuranceOrderId", insuranceId), "trip_id", tripId);
    }

    /** GET book/status: processing on the first poll, then confirmed (1000) or declined (402). */
    Object status(ApiServer.Req r) {
        String id = r.q("order_id", "");
        Order o;
        try { o = owned(r, id); }
        catch (ApiError e) { return ApiServer.Res.json(404, obj("result", null, "orderId", id, "error", e.model())); }
        synchronized (o) {
            o.polls++;
            if ("processing".equals(o.status) && o.insurance) {
                List<Order> covered = orders.stream().filter(x -> o.id.equals(x.insuranceId)).toList();
                if (covered.stream().anyMatch(x -> "confirmed".equals(x.status))) confirm(o);
                else if (covered.stream().noneMatch(x -> "processing".equals(x.status))) o.status = "failed";
            } else if ("processing".equals(o.status) && o.polls >= 2) {
                if (o.decline) o.status = "failed"; else confirm(o);
            }
        }
        int code = switch (o.status) { case "confirmed" -> 1000; case "failed" -> 402; default -> 200; };
        String msg = switch (o.status) {
            case "confirmed" -> o.insurance ? "Trip protection confirmed." : "Your booking is confirmed.";
            case "failed" -> o.insurance ? "Trip protection was not purchased because the booking failed." : "Your card was declined. Please use another card.";
            default -> "Your booking is being processed.";
        };
        return obj("result", obj("status", o.status, "statusCode", code, "message", msg,
            "trip", srv.search.tripJson(new Trip(List.of(o.leg)), o.seats), "safe", 1, "maxRetry", 30), "orderId", o.id);
    }

    /** GET book/confirmation: confirmation numbers and notes of the confirmed orders asked for. */
    Object confirmation(ApiServer.Req r) {
        String owner = r.need().owner();
        Set<String> ids = new java.util.HashSet<>(List.of(r.q("order_ids", r.q("order_id", "")).split(",")));
        List<Object> out = new ArrayList<>();
        for (Order o : orders) {
            if (!ids.contains(o.id) || !o.owner.equals(owner) || !"confirmed".equals(o.status)) continue;
            List<Object> travelers = travelers(o);
            List<Object> callouts = new ArrayList<>();
            if (o.insurance) callouts.add("Your trip protection policy was sent to " + (o.email.isEmpty() ? "your e-mail" : o.email) + ".");
            else {
                callouts.add(deliveryText(o));
                if (o.leg.carrier.idRequired()) callouts.add("Bring a photo ID for every traveler.");
                callouts.add("Arrive at " + o.leg.from.name() + " 30 minutes before departure.");
            }
            out.add(obj("id", o.id, "tripId", o.insurance ? "insurance" : o.leg.id(), "travelers", travelers, "callouts", callouts));
        }
        if (out.isEmpty()) throw new ApiError(404, 4020, "ORDER_NOT_FOUND", "No confirmed order among " + ids).with("result", obj("orders", list()));
        return ApiServer.tix(obj("orders", out), null);
    }

    /** The order's travelers with their confirmation numbers. */
    private static List<Object> travelers(Order o) {
        List<Object> travelers = new ArrayList<>();
        for (String[] t : o.travelers) travelers.add(obj("firstName", t[0], "lastName", t[1], "confirmationNumber", t[2]));
        return travelers;
    }

    private static String deliveryType(Order o) {
        return switch (o.delivery) {
            case "printathome" -> "PRINT_OUT";
            case "pickup" -> "WILL_CALL";
            case "eticket" -> "ETICKET";
            default -> o.leg.carrier.eTicket() ? "ETICKET" : o.leg.carrier.print() ? "PRINT_OUT" : o.leg.carrier.willCall() ? "WILL_CALL" : "CONFIRMATION_NUMBER";
        };
    }

    private static String deliveryText(Order o) {
        return switch (deliveryType(o)) {
            case "PRINT_OUT" -> "Print your ticket and bring it on board.";
            case "WILL_CALL" -> "Pick up your ticket at the station counter.";
            case "ETICKET" -> "Show your e-ticket on your phone when boarding.";
            default -> "Give your confirmation number when boarding.";
        };
    }

    // ================================ My Trips ================================

    private static String offset(ZonedDateTime t) { return t.getOffset() == ZoneOffset.UTC ? "+00:00" : t.getOffset().getId(); }

    private static Map<String, Object> station(Data.Station s) {
        Data.City c = Data.cityOf(s);
        return obj("loc", obj("lng", s.lng(), "lat", s.lat()), "name", s.name(),
            "address", obj("city", c.name(), "postal", s.postal(), "state", c.state(), "country", c.country(), "street1", s.street()),
            "mapsLink", "https://maps.google.com?q=" + s.lat() + "," + s.lng());
    }

    /** Cancellation state: CANCELLED, REFUNDABLE (fee as a reduction) or NONREFUNDABLE. */
    private Map<String, Object> cancellation(Order o) {
        BigDecimal fee = o.cancelled != null ? o.refundFeeUsd : o.leg.carrier.cancelFee();
        boolean refundable = o.cancelled != null
            || (fee.signum() >= 0 && o.leg.dep.toInstant().isAfter(Instant.now(srv.clock()).plus(Duration.ofHours(24))));
        if (!refundable) return obj("status", "NONREFUNDABLE", "refund", null, "requiresCancelCheck", false, "cancelDateTimeUTC", 0L);
        BigDecimal feeCur = Search.convert(fee, o.currency);
        Map<String, Object> refund = obj("reductions", list(obj("amount", feeCur, "type", "TYPE_CANCELLATION_FEE", "translationKey", "cancellation_fee")),
            "currency", o.currency, "amount", o.total().subtract(feeCur).max(BigDecimal.ZERO), "receipt_id", o.receipt);
        return obj("status", o.cancelled != null ? "CANCELLED" : "REFUNDABLE", "refund", refund, "requiresCancelCheck", false,
            "cancelDateTimeUTC", o.cancelled == null ? 0L : o.cancelled.getEpochSecond());
    }

    Map<String, Object> orderJson(Order o) {
        Leg l = o.leg;
        ZonedDateTime booked = o.created.atZone(ZoneOffset.UTC);
        Map<String, Object> trip = obj("tripId", l.id(), "features", new ArrayList<>(l.carrier.features()), "carrierId", l.carrier.id(),
            "carrierName", l.carrier.name(), "totalCharge", obj("amount", o.total(), "currency", o.currency, "exchangeRate", o.rate),
            "vehicleTypes", list(l.carrier.vehicle()), "arriveStation", station(l.to), "departStation", station(l.from),
            "arriveDateTime", l.arr.format(Search.LOCAL), "arriveTimezone", Data.cityOf(l.to).tz(),
            "dateTimeBooked", booked.format(Search.LOCAL), "departDateTime", l.dep.format(Search.LOCAL), "departTimezone", Data.cityOf(l.from).tz(),
            "arriveDateTimeUTC", l.arr.toEpochSecond(), "dateTimeBookedUTC", o.created.getEpochSecond(), "departDateTimeUTC", l.dep.toEpochSecond(),
            "durationInMinutes", l.minutes(), "arriveTimezoneOffset", offset(l.arr), "departTimezoneOffset", offset(l.dep));
        List<Object> travelers = travelers(o);
        Map<String, Object> ticket = obj("type", deliveryType(o), "createdAt", o.created.toString(),
            "status", o.cancelled != null ? "CANCELLED" : "ISSUED", "url", srv.tixUrl() + "tickets/" + o.id,
            "deliveryInstructions", obj("type", deliveryType(o), "idRequired", l.carrier.idRequired()));
        String tag = o.cancelled != null ? "cancelled" : l.arr.toInstant().isBefore(Instant.now(srv.clock())) ? "past" : "upcoming";
        return obj("orderId", o.id, "confirmation_id", booked.getYear() + String.format("%02d", booked.getMonthValue()) + "-" + o.id,
            "source", "dalratro", "cancellation", cancellation(o), "tickets", list(obj("ticket", ticket, "travelers", travelers, "trips", list(trip))),
            "googlePayJwt", o.jwt, "tag", tag, "orderDateTimeUTC", o.created.getEpochSecond());
    }

    /** GET trips?offset=: the signed-in user's confirmed orders, newest first, 10 a page. */
    Object trips(ApiServer.Req r) {
        String owner = r.need().owner();
        int offset;
        try { offset = Math.max(0, Integer.parseInt(r.q("offset", "0"))); }
        catch (NumberFormatException e) { throw new ApiError(400, 4000, "BAD_NUMBER", "offset must be a number").with("result", obj("orders", list())); }
        List<Order> mine = orders.stream().filter(o -> !o.insurance && o.owner.equals(owner) && "confirmed".equals(o.status))
            .sorted(Comparator.comparing((Order o) -> o.created).reversed()).toList();
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(mine.size(), offset + 10); i++) page.add(orderJson(mine.get(i)));
        return ApiServer.tix(obj("orders", page), obj("offset", offset, "limit", 10, "count", page.size()));
    }

    /** POST trips/cancel (doIt) or GET trips/cancel/check. */
    Object cancel(ApiServer.Req r, boolean doIt) {
        String id = doIt ? str(r.json(), "order_id", "") : r.q("order_id", "");
        Order o = owned(r, id);
        if (o.insurance || !"confirmed".equals(o.status)) throw new ApiError(404, 4020, "ORDER_NOT_FOUND", "No booked trip " + id);
        synchronized (o) {
            if (o.cancelled != null) throw new ApiError(409, 4024, "ALREADY_CANCELLED", "Order " + id + " is already cancelled").with("result", orderJson(o));
            Map<String, Object> c = cancellation(o);
            if (!"REFUNDABLE".equals(c.get("status")))
                throw new ApiError(409, 4025, "NOT_REFUNDABLE", "Order " + id + " can no longer be cancelled").with("result", orderJson(o));
            if (doIt) {
                o.refundFeeUsd = o.leg.carrier.cancelFee();
                o.cancelled = Instant.now(srv.clock());
                o.receipt = "RF-" + o.id + "-" + o.cancelled.getEpochSecond();
            }
        }
        return ApiServer.tix(orderJson(o), null);
    }

    /** POST trips/generateTransitPass: a pass token for the order. */
    Object transitPass(ApiServer.Req r) {
        Order o = owned(r, str(r.json(), "order_id", ""));
        String payload = ApiServer.GSON.toJson(obj("iss", "dalratro-stub", "orderId", o.id, "trip", o.leg.id(),
            "travelers", o.travelers.stream().map(t -> t[0] + " " + t[1]).toList(), "iat", Instant.now(srv.clock()).getEpochSecond()));
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        o.jwt = enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
        return obj("success", "true", "result", obj("googlePayJwt", o.jwt), "meta", ApiServer.meta(), "error", null);
    }

    /** The ticket base (tix_api_url without version): trips/ticket/{order} info and tickets/{order} documents. */
    Object ticketBase(ApiServer.Req r) {
        java.util.regex.Matcher m;
        String e = r.endpoint.replaceAll("/+$", "");
        if ((m = java.util.regex.Pattern.compile("^(?:v\\d+/)?trips/ticket/([^/]+)$").matcher(e)).matches()) {
            Order o = owned(r, m.group(1));
            return obj("version", "1", "error", null, "result", obj("status", o.cancelled != null ? "CANCELLED" : "READY",
                "s3", obj("key", "tickets/" + o.id + ".html", "bucket", "dalratro-tickets")),
                "meta", obj("offset", 0, "limit", 1, "count", 1, "origin_radius", 0.0, "destination_radius", 0.0));
        }
        if ((m = java.util.regex.Pattern.compile("^(?:v\\d+/)?tickets/([^/]+?)(?:\\.html)?$").matcher(e)).matches()) {
            String id = m.group(1);
            Order o = orders.stream().filter(x -> x.id.equals(id) && !x.insurance).findFirst()
                .orElseThrow(() -> new ApiError(404, 4020, "ORDER_NOT_FOUND", "No ticket " + id));
            StringBuilder h = new StringBuilder("<html><body><h1>" + o.leg.carrier.name() + " ticket " + o.id + "</h1>");
            h.append("<p>").append(o.leg.from.name()).append(" ").append(o.leg.dep.format(Search.LOCAL)).append(" &rarr; ")
                .append(o.leg.to.name()).append(" ").append(o.leg.arr.format(Search.LOCAL)).append("</p><ul>");
            for (String[] t : o.travelers) h.append("<li>").append(t[0]).append(' ').append(t[1]).append(": ").append(t[2]).append("</li>");
            h.append("</ul><p>").append(o.cancelled != null ? "CANCELLED" : deliveryText(o)).append("</p></body></html>");
            return new ApiServer.Res(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
        }
        throw new ApiError(404, 4040, "NOT_FOUND", "No tix endpoint " + r.method + " " + r.endpoint);
    }

    /** The carrier's own booking page that live/link points web-booked carriers at. */
    Object carrierPage(String carrierId, ApiServer.Req r) {
        Data.Carrier c = Search.mustCarrier(carrierId);
        Leg l = Search.parseLeg(r.q("trip_id", ""));
        String body = "<html><body><h1>" + c.name() + "</h1>"
            + (l == null ? "<p>Choose a trip.</p>" : "<p>" + l.from.name() + " &rarr; " + l.to.name() + ", " + l.dep.format(Search.LOCAL)
                + ", " + r.q("seats", "1") + " seat(s), " + Search.convert(srv.search.seatPriceUsd(l), r.q("currency", "USD")) + " " + r.q("currency", "USD") + " each</p>")
            + "<form><input id=\"firstName\"><input id=\"lastName\"><input id=\"email\"><button>Book</button></form>"
            + "<div id=\"confirmation-number\"></div></body></html>";
        return new ApiServer.Res(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
