/*
 * Fixed in-memory tables of cities, stations, carriers, timetables, currencies, alerts, countries,
 * users and seed orders, read through linear look-ups by id that give null when nothing matches
 * (currency and country ignore case). runsOn checks whether the date's ISO weekday digit appears
 * in a service's day string. alertActive reads a from date later than its to date as a range that
 * wraps past the end of the year. km applies the haversine formula with an earth radius of 6371
 * km.
 */
package stubs.server;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's own small world: cities and stations (coordinates, time zones), carriers,
 * timetables, currencies, travel alerts, countries and users. Every answer is computed from these.
 */
final class Data {
    private Data() {}

    record City(String id, String name, String state, String country, String county, String tz,
                double lat, double lng, String... aliases) {}

    record Station(String id, String cityId, String name, String street, String postal, double lat, double lng) {}

    /** print/willCall/eTicket/... are the ticket delivery flags; cancelFee < 0 = not refundable. */
    record Carrier(String id, String name, String vehicle, boolean nativeBooking, BigDecimal bookingFee,
                   BigDecimal taxRate, int seatsMax, boolean eTicket, boolean print, boolean willCall,
                   boolean mobilePass, boolean idRequired, double rating, int reviewCount,
                   String preferredCurrency, List<String> currencies, BigDecimal cancelFee,
                   boolean itineraryInfo, String fareTitle, String terms, List<String> features) {}

    /** One stop of a service: station and minutes after the service's first departure. */
    record Stop(String station, int minutes) {}

    /** A timetable entry: runs on the ISO weekdays in days ("1234567"), first departure at time. */
    record Service(String code, String carrier, String time, String days, BigDecimal fare, int capacity, List<Stop> stops) {}

    record Currency(String code, BigDecimal rate, int decimals) {}

    record Alert(String id, MonthDay from, MonthDay to, String url, boolean dismissable, Map<String, String> text) {}

    record Country(String id, Map<String, String> names, List<String[]> states) {}

    record User(String id, String email, String firstName, String lastName, String password, boolean verified,
                int basePoints, String referralCode, int referrals) {}

    /** Orders made at start-up for the listed users (so My Trips has history): user, from, to, service, day offset, seats. */
    record SeedOrder(String userId, String from, String to, String service, int dayOffset, int seats) {}

    static final List<City> CITIES = List.of(
        new City("NYC", "New York", "NY", "US", "New York County", "America/New_York", 40.7128, -74.0060, "nyc", "manhattan"),
        new City("BOS", "Boston", "MA", "US", "Suffolk County", "America/New_York", 42.3601, -71.0589),
        new City("PHL", "Philadelphia", "PA", "US", "Philadelphia County", "America/New_York", 39.9526, -75.1652, "philly"),
        new City("WAS", "Washington", "DC", "US", "District of Columbia", "America/New_York", 38.9072, -77.0369, "dc"),
        new City("MTL", "Montreal", "QC", "CA", "Montreal", "America/Toronto", 45.5017, -73.5673, "montréal"),
        new City("LAX", "Los Angeles", "CA", "US", "Los Angeles County", "America/Los_Angeles", 34.0522, -118.2437, "la"),
        new City("SFO", "San Francisco", "CA", "US", "San Francisco County", "America/Los_Angeles", 37.7749, -122.4194, "sf"),
        new City("LAS", "Las Vegas", "NV", "US", "Clark County", "America/Los_Angeles", 36.1699, -115.1398, "vegas"),
        new City("PHX", "Phoenix", "AZ", "US", "Maricopa County", "America/Phoenix", 33.4484, -112.0740));

    static final List<Station> STATIONS = List.of(
        new Station("NYP", "NYC", "Penn Station", "8th Ave & 31st St", "10001", 40.7506, -73.9935),
        new Station("NYA", "NYC", "Port Authority Bus Terminal", "625 8th Ave", "10018", 40.7570, -73.9903),
        new Station("BOS", "BOS", "South Station", "700 Atlantic Ave", "02110", 42.3519, -71.0552),
        new Station("PHL", "PHL", "30th Street Station", "2955 Market St", "19104", 39.9557, -75.1820),
        new Station("WAS", "WAS", "Union Station", "50 Massachusetts Ave NE", "20002", 38.8973, -77.0063),
        new Station("MTL", "MTL", "Gare Centrale", "895 Rue de la Gauchetiere O", "H3B 4G1", 45.4998, -73.5664),
        new Station("LAU", "LAX", "Union Station", "800 N Alameda St", "90012", 34.0562, -118.2365),
        new Station("SFT", "SFO", "Salesforce Transit Center", "425 Mission St", "94105", 37.7897, -122.3972),
        new Station("LVS", "LAS", "South Strip Transfer Terminal", "6675 Gilespie St", "89119", 36.0660, -115.1701),
        new Station("PHC", "PHX", "Central Station", "300 N Central Ave", "85004", 33.4515, -112.0735));

    private static BigDecimal d(String s) { return new BigDecimal(s); }

    static final List<Carrier> CARRIERS = List.of(
        new Carrier("northrail", "NorthRail", "train", true, d("2.50"), d("0.00"), 8, true, false, false, true, true,
            4.3, 1280, "USD", List.of("USD", "CAD"), d("5.00"), true, "Flexible Coach",
            "<p>Changes allowed until departure. Cancellations more than 24 hours before departure are refunded less a $5.00 fee.</p>",
            List.of("air_conditioning", "bathroom", "power_outlet", "wifi", "extra_legroom", "snacks")),
        new Carrier("bluecoach", "BlueCoach", "bus", true, d("1.50"), d("0.00"), 6, true, true, false, true, false,
            3.9, 5400, "USD", List.of("USD"), d("3.00"), true, "Standard Seat",
            "<p>Tickets are refundable up to 24 hours before departure, less a $3.00 fee. Print or show on your phone.</p>",
            List.of("air_conditioning", "bathroom", "power_outlet", "usb_power", "wifi")),
        new Carrier("pacificline", "Pacific Line", "bus", false, d("0.00"), d("0.00"), 4, false, true, true, false, false,
            4.0, 890, "USD", List.of("USD"), d("-1"), false, "", "",
            List.of("air_conditioning", "bathroom", "free_water")),
        new Carrier("maplerail", "MapleRail", "train", true, d("2.00"), d("0.05"), 6, true, false, true, true, true,
            4.5, 310, "CAD", List.of("CAD", "USD"), d("10.00"), true, "Economy Escape",
            "<p>Passport required for cross-border travel. Refunds until 24 hours before departure, less a $10.00 fee.</p>",
            List.of("air_conditioning", "bathroom", "beverage", "meal", "power_outlet", "wifi", "green_cert")),
        // the carrier of the developer settings' test trip (BookingScripts.saveTestTrip); it runs no service here
        new Carrier("TMX", "TMX", "bus", false, d("0.00"), d("0.00"), 4, true, false, false, true, false,
            4.0, 120, "USD", List.of("USD"), d("-1"), false, "", "", List.of("air_conditioning", "bathroom")));

    private static Service svc(String code, String carrier, String time, String days, String fare, int cap, Object... stops) {
        List<Stop> list = new ArrayList<>();
        for (int i = 0; i < stops.length; i += 2) list.add(new Stop((String) stops[i], (Integer) stops[i + 1]));
        return new Service(code, carrier, time, days, d(fare), cap, List.copyOf(list));
    }

    static final List<Service> SERVICES = List.of(
        svc("NR101", "northrail", "06:00", "1234567", "150.00", 300, "WAS", 0, "PHL", 120, "NYP", 200, "BOS", 430),
        svc("NR103", "northrail", "10:00", "1234567", "150.00", 300, "WAS", 0, "PHL", 115, "NYP", 190, "BOS", 420),
        svc("NR105", "northrail", "16:30", "1234567", "165.00", 300, "WAS", 0, "PHL", 120, "NYP", 200, "BOS", 435),
        svc("NR102", "northrail", "06:30", "1234567", "150.00", 300, "BOS", 0, "NYP", 230, "PHL", 315, "WAS", 430),
        svc("NR104", "northrail", "12:00", "1234567", "150.00", 300, "BOS", 0, "NYP", 225, "PHL", 310, "WAS", 425),
        svc("NR106", "northrail", "17:00", "1234567", "165.00", 300, "BOS", 0, "NYP", 235, "PHL", 320, "WAS", 440),
        svc("MR68", "maplerail", "08:15", "1234567", "95.00", 150, "NYP", 0, "MTL", 670),
        svc("MR69", "maplerail", "09:30", "1234567", "95.00", 150, "MTL", 0, "NYP", 675),
        svc("BC10", "bluecoach", "07:30", "1234567", "35.00", 55, "NYA", 0, "BOS", 260),
        svc("BC12", "bluecoach", "13:00", "1234567", "29.00", 55, "NYA", 0, "BOS", 270),
        svc("BC14", "bluecoach", "22:30", "1234567", "25.00", 55, "NYA", 0, "BOS", 250),
        svc("BC11", "bluecoach", "08:00", "1234567", "35.00", 55, "BOS", 0, "NYA", 265),
        svc("BC13", "bluecoach", "15:30", "1234567", "29.00", 55, "BOS", 0, "NYA", 270),
        svc("BC20", "bluecoach", "09:00", "12345", "30.00", 55, "NYA", 0, "PHL", 110, "WAS", 255),
        svc("BC22", "bluecoach", "18:00", "1234567", "27.00", 55, "NYA", 0, "PHL", 115, "WAS", 260),
        svc("BC21", "bluecoach", "07:00", "1234567", "30.00", 55, "WAS", 0, "PHL", 150, "NYA", 265),
        svc("BC30", "bluecoach", "08:00", "1234567", "65.00", 55, "MTL", 0, "BOS", 390),
        svc("BC31", "bluecoach", "10:00", "1234567", "65.00", 55, "BOS", 0, "MTL", 395),
        svc("PL1", "pacificline", "07:00", "1234567", "39.00", 50, "LAU", 0, "LVS", 300),
        svc("PL3", "pacificline", "14:00", "1234567", "35.00", 50, "LAU", 0, "LVS", 310),
        svc("PL5", "pacificline", "17:30", "1234567", "42.00", 50, "LAU", 0, "LVS", 300),
        svc("PL2", "pacificline", "09:00", "1234567", "39.00", 50, "LVS", 0, "LAU", 300),
        svc("PL4", "pacificline", "16:00", "1234567", "35.00", 50, "LVS", 0, "LAU", 305),
        svc("PL10", "pacificline", "06:30", "1234567", "49.00", 50, "SFT", 0, "LAU", 470),
        svc("PL12", "pacificline", "22:00", "1234567", "39.00", 50, "SFT", 0, "LAU", 480),
        svc("PL11", "pacificline", "08:00", "1234567", "49.00", 50, "LAU", 0, "SFT", 465),
        svc("PL20", "pacificline", "06:00", "1234567", "55.00", 50, "LAU", 0, "PHC", 360),
        svc("PL22", "pacificline", "15:00", "5", "45.00", 50, "LAU", 0, "PHC", 365),
        svc("PL21", "pacificline", "12:00", "1234567", "55.00", 50, "PHC", 0, "LAU", 370));

    static final List<Currency> CURRENCIES = List.of(
        new Currency("USD", d("1"), 2), new Currency("EUR", d("0.92"), 2), new Currency("GBP", d("0.79"), 2),
        new Currency("CAD", d("1.36"), 2), new Currency("MXN", d("17.05"), 2));

    /** Country of the Locale header -> suggested currency (ping). */
    static final Map<String, String> COUNTRY_CURRENCY = Map.of("US", "USD", "CA", "CAD", "GB", "GBP", "MX", "MXN",
        "FR", "EUR", "DE", "EUR", "ES", "EUR", "IT", "EUR", "IE", "EUR", "NL", "EUR");

    static final List<Alert> ALERTS = List.of(
        new Alert("winter-weather", MonthDay.of(12, 1), MonthDay.of(3, 15), "https://travel.example/alerts/winter", true,
            Map.of("en", "Winter weather may delay buses and trains in the Northeast. Check your carrier before you travel.",
                   "es", "El clima invernal puede retrasar autobuses y trenes en el noreste. Consulte a su transportista antes de viajar.",
                   "fr", "La météo hivernale peut retarder bus et trains dans le Nord-Est. Vérifiez auprès du transporteur avant de partir.")),
        new Alert("summer-crowds", MonthDay.of(6, 15), MonthDay.of(9, 5), "https://travel.example/alerts/summer", true,
            Map.of("en", "Summer trips sell out quickly. Book early for the best fares.",
                   "es", "Los viajes de verano se agotan rápido. Reserve con antelación.",
                   "fr", "Les trajets d'été partent vite. Réservez tôt pour les meilleurs tarifs.")),
        new Alert("id-required", MonthDay.of(1, 1), MonthDay.of(12, 31), "https://travel.example/alerts/id", false,
            Map.of("en", "Cross-border trains to Montreal require a passport for every traveler.",
                   "es", "Los trenes a Montreal requieren pasaporte para cada viajero.",
                   "fr", "Les trains vers Montréal exigent un passeport pour chaque voyageur.")));

    private static List<String[]> states(String... idName) {
        List<String[]> l = new ArrayList<>();
        for (int i = 0; i < idName.length; i += 2) l.add(new String[] {idName[i], idName[i + 1]});
        return l;
    }

    static final List<Country> COUNTRIES = List.of(
        new Country("US", Map.of("en", "United States", "es", "Estados Unidos", "fr", "États-Unis"),
            states("AZ", "Arizona", "CA", "California", "CT", "Connecticut", "DC", "District of Columbia", "FL", "Florida",
                "IL", "Illinois", "MA", "Massachusetts", "NV", "Nevada", "NJ", "New Jersey", "NY", "New York",
                "PA", "Pennsylvania", "PR", "Puerto Rico", "TX", "Texas", "WA", "Washington")),
        new Country("CA", Map.of("en", "Canada", "es", "Canadá", "fr", "Canada"),
            states("AB", "Alberta", "BC", "British Columbia", "ON", "Ontario", "QC", "Quebec")),
        new Country("MX", Map.of("en", "Mexico", "es", "México", "fr", "Mexique"),
            states("CMX", "Ciudad de México", "JAL", "Jalisco", "NLE", "Nuevo León")),
        new Country("GB", Map.of("en", "United Kingdom", "es", "Reino Unido", "fr", "Royaume-Uni"), null),
        new Country("FR", Map.of("en", "France", "es", "Francia", "fr", "France"), null),
        new Country("DE", Map.of("en", "Germany", "es", "Alemania", "fr", "Allemagne"), null));

    static final List<User> USERS = List.of(
        new User("u-alice", "alice@example.com", "Alice", "Walker", "alice-pass", true, 1200, "ALICE25", 3),
        new User("u-bob", "bob@example.com", "Bob", "Chen", "bob-pass", true, 0, "BOBC10", 0),
        new User("u-carol", "carol@example.com", "Carol", "Diaz", "carol-pass", false, 0, "CAROL5", 0));

    static final List<SeedOrder> SEED_ORDERS = List.of(
        new SeedOrder("u-alice", "NYP", "BOS", "NR101", -20, 1),
        new SeedOrder("u-alice", "BOS", "NYA", "BC13", 10, 2),
        new SeedOrder("u-bob", "LAU", "LVS", "PL3", 5, 1));

    // ---- look-ups ----

    static City city(String id) { return CITIES.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }
    static Station station(String id) { return STATIONS.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null); }
    static Carrier carrier(String id) { return CARRIERS.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }
    static Service service(String code) { return SERVICES.stream().filter(s -> s.code.equals(code)).findFirst().orElse(null); }
    static Currency currency(String code) {
        return CURRENCIES.stream().filter(c -> c.code.equalsIgnoreCase(code == null ? "" : code)).findFirst().orElse(null);
    }
    static Country country(String id) { return COUNTRIES.stream().filter(c -> c.id.equalsIgnoreCase(id)).findFirst().orElse(null); }
    static City cityOf(Station s) { return city(s.cityId); }
    static List<Station> stationsIn(String cityId) { return STATIONS.stream().filter(s -> s.cityId.equals(cityId)).toList(); }
    /** The ids of the city's stations, in STATIONS order. */
    static Set<String> stationIds(String cityId) {
        Set<String> ids = new LinkedHashSet<>();
        stationsIn(cityId).forEach(s -> ids.add(s.id));
        return ids;
    }

    static boolean runsOn(Service s, LocalDate date) { return s.days.indexOf((char) ('0' + date.getDayOfWeek().getValue())) >= 0; }

    static boolean alertActive(Alert a, LocalDate date) {
        MonthDay md = MonthDay.from(date);
        return a.from.isAfter(a.to) ? !md.isBefore(a.from) || !md.isAfter(a.to) : !md.isBefore(a.from) && !md.isAfter(a.to);
    }

    static Map<String, String> stateNames(String country) {
        Map<String, String> m = new LinkedHashMap<>();
        Country c = country(country);
        if (c != null && c.states != null) for (String[] s : c.states) m.put(s[0], s[1]);
        return m;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.toRadians(lat2 - lat1), g = Math.toRadians(lng2 - lng1);
        double a = Math.sin(r / 2) * Math.sin(r / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(g / 2) * Math.sin(g / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
