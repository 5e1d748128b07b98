package booking

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One booking made in the app: a row of the Room table "Booking" (BookingRoomDatabase, schema
 * checked in BookingRoomDatabase_Impl). Times are epoch seconds, the offset hours from UTC.
 * The live-link response is kept as JSON so My Trips can read the vehicle type back.
 */
@Entity(tableName = "Booking")
data class TripRecord(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long,
    @ColumnInfo(name = "confirmationNumber")
    val confirmationNumber: String,
    @ColumnInfo(name = "dateTimeBookedUTC")
    val purchaseDate: Long,
    @ColumnInfo(name = "ticketDelivery")
    val ticketDelivery: Int,
    @ColumnInfo(name = "departDateTimeUTC")
    val startDatetime: Long,
    @ColumnInfo(name = "departTimeZoneOffset")
    val startTimezoneOffset: Double,
    @ColumnInfo(name = "departCityname")
    val startCityName: String,
    @ColumnInfo(name = "arriveCityname")
    val endCityName: String,
    @ColumnInfo(name = "tripID")
    val tripId: String,
    @ColumnInfo(name = "tripLinkResponse")
    val rawLivelinkResponse: String,
    @ColumnInfo(name = "bookingConfirmationResponse")
    val rawFormSubmission: String?
) {
    /** The stored live-link response (LinkResponseModel JSON). */
    val linkResponseJson: String
        get() = rawLivelinkResponse
}
