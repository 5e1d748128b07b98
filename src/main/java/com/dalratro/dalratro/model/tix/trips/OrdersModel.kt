package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

/**
 * Represents a users Booked Orders
 *
 *
 * Example:
 *
 * ```
        {
    "orders": [
        {
            "orderId": "23FE79C",
            "source": "dalratro",
            "cancellation": null,
            "confirmation_id": "201708-TKYMDB6VEXTE23",
            "orderDateTimeUTC": 1501367691100,
            "tickets": [
                {
                    "ticketId": "23FE79C-0",
                    "travelers": [
                        {
                            "passengerType": "adult"
                        }
                    ],
                    "trips": [
                        {
                            "departDateTimeUTC": 1503152400000,
                            "arriveDateTimeUTC": 1503166800000,
                            "departLoc": {
                                "lat": 37.6212,
                                "lng": -122.3790075
                            },
                            "arriveLoc": {
                                "lat": 34.0522,
                                "lng": -118.2437
                            },
                            "departStationName": "MTA SFO & LA",
                            "arriveStationName": "MTA SFO & LA",
                            "departStation": {
                                "loc": {
                                    "lat": 37.6212,
                                    "lng": -122.379
                                },
                                "name": "SFO International Airport",
                                "address": {
                                    "street": "San Francisco Airport",
                                    "city": "San Francisco",
                                    "region": "CA",
                                    "postalCode": "94128",
                                    "countryCode": "US"
                                },
                                "mapsLink": "https://maps.google.com?q=37.6212,-122.379"
                            },
                            "arriveStation": {
                                "loc": {
                                    "lat": 34.0522,
                                    "lng": -118.2437
                                },
                                "name": "SFO International Airport",
                                "address": {
                                    "street": "763 Aviation H",
                                    "city": "San Francisco",
                                    "region": "CA",
                                    "postalCode": "94102",
                                    "countryCode": "US"
                                },
                                "mapsLink": "https://maps.google.com?q=34.0522,-118.2437"
                            },
                            "operator": {
                                "name": "MTA SFO & LA",
                                "id": 1
                            },
                            "mode": "air",
                            "deliveryInstructions": {
                                "type": "WILL_CALL",
                                "idRequired": true
                            },
                            "tripId": "23FE79C-0-0"
                        }
                    ],
                    "tickets": [
                        {
                            "fareAmount": 30,
                            "deliveryFeeAmount": 5,
                            "netFareAmount": 35,
                            "amount": 35,
                            "currency": "USD",
                            "passengerType": "adult"
                        }
                    ],
                    "totalTicketAmount": 35
                }
            ],
            "googlePayJwt": "openssl enc -base64 -in  redeem_params -out out.txt"
        }
    ]
}
 * ```
 */

data class OrdersModel(
    val orders: List<OrderModel>) : Serializable
