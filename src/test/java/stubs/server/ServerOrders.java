/*
 * Reaches Booking's private newOrder and confirm by reflection to add confirmed orders. Each order
 * steps back a day and skips days the service does not run; reflection failures become
 * IllegalStateException.
 */
package stubs.server;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;

/**
 * Test data for My Trips: more confirmed orders for a server user, made the way the server's
 * start-up seeding makes them (Booking.seed), so a list can run over more than one page.
 */
public final class ServerOrders {

    private ServerOrders() {
    }

    /**
     * Adds count orders for the user on the service from..to, the first dayOffset days from today
     * (negative: past trips), each a day before the previous one; each order made a week before
     * its departure. Returns the ids.
     */
    public static String[] add(ApiServer server, String userId, String from, String to, String service, int dayOffset, int count) {
        try {
            Booking booking = server.booking;
            Method newOrder = Booking.class.getDeclaredMethod("newOrder", String.class, Search.Leg.class, int.class);
            Method confirm = Booking.class.getDeclaredMethod("confirm", Booking.Order.class);
            newOrder.setAccessible(true);
            confirm.setAccessible(true);
            Data.Service svc = Data.service(service);
            Data.User user = server.user(userId);
            String[] ids = new String[count];
            LocalDate day = server.today(Search.zone(Data.station(from))).plusDays(dayOffset);
            for (int i = 0; i < count; i++) {
                while (!Data.runsOn(svc, day)) day = day.minusDays(1);
                Search.Leg leg = Search.parseLeg(from + "," + to + "," + svc.carrier() + "," + day.format(Search.YMD) + "," + svc.code());
                Booking.Order o = (Booking.Order) newOrder.invoke(booking, userId, leg, 1);
                o.travelers.add(new String[] {user.firstName(), user.lastName(), ""});
                o.email = user.email();
                o.created = leg.dep.toInstant().minus(Duration.ofDays(7));
                o.delivery = "printathome";
                confirm.invoke(booking, o);
                ids[i] = o.id;
                day = day.minusDays(1);
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
