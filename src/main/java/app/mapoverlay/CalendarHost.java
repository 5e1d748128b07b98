/*
 * Contract between the search screen and its places and calendar overlays. The overlays write
 * choices back through the set methods and read them through the getters. The default hooks map
 * overlay open and close onto hideHomeView and showHomeView, so implementers need only those two.
 */
package app.mapoverlay;

import com.dalratro.dalratro.model.places.PlaceModel;

import java.util.Calendar;

/**
 * The screen that hosts the places and calendar overlays (the search screen): it holds the chosen
 * places and dates and hides its own chrome while an overlay is open.
 */
public interface CalendarHost {

    /** The token sent with place predictions and details of one place search. */
    String getSessionToken();

    void setOriginPlace(PlaceModel originPlace);

    void setDestinationPlace(PlaceModel destinationPlace);

    /** Both places and the dates at once; returnDate is null or empty for a one-way trip. */
    void setPlaces(PlaceModel originPlace, PlaceModel destinationPlace, String departDate, String returnDate);

    /** "originCityId_destinationCityId", or null while either city id is unknown. */
    String getRouteKey();

    Calendar getDepartDate();

    /** Null for a one-way trip. */
    Calendar getReturnDate();

    void setDepartDateFromCalendar(Calendar calendar);

    void setReturnDateFromCalendar(Calendar calendar);

    /** Brings the screen's own views back once an overlay has closed. */
    void showHomeView();

    /** Hides the screen's own views while an overlay is open. */
    void hideHomeView();

    /** A recent trip picked in the places overlay. */
    default void saveTrip(PlaceModel originPlace, PlaceModel destinationPlace, String departDate, String returnDate) {
        // Recent trips reuse setPlaces, so places and dates change in one call.
        setPlaces(originPlace, destinationPlace, departDate, returnDate);
    }

    /**
     * Opening the calendar or another overlay hides the home view; the matching close shows it
     * again, so each open needs its close.
     */
    default void onCalendarOpened() {
        hideHomeView();
    }

    default void onCalendarClosed() {
        showHomeView();
    }

    default void onOverlayShown() {
        hideHomeView();
    }

    default void onOverlayHidden() {
        showHomeView();
    }
}
