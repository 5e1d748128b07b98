/*
 * Builds the carrier blocks of the order confirmation page, with departure legs first and then
 * return legs. populate clears the layout and stores the itinerary and session ids. It then hands
 * each leg to renderLeg. renderLeg inflates one block, titles it with the cached carrier name and
 * the leg's position, loads the carrier icon with Picasso, and walks that leg's field tree from
 * the generation result into the block body. A multi-legged trip gets one block for each
 * non-connection leg; any other trip is a single block.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.cache.CarrierCache
import app.trips.FieldViewFactory
import com.squareup.picasso.Picasso
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel
import com.dalratro.dalratro.model.psearch.MultiTripModel

/**
 * Lays out the carrier fields for the carrier section in the order confirmation page
 * for a departure trip or return trip.
 */
class CarrierSection @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attrs, defStyle) {
    private val tag = CarrierSection::class.java.simpleName
    /**
     * Both ids are lateinit and are set only by populate. Any field rendering that happens before
     * populate would throw UninitializedPropertyAccessException.
     */
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    /**
     * index is the zero-based position among the rendered legs of one trip, and total is how many
     * legs that trip renders. The title shows index + 1, so the second of three legs reads as leg
     * 2.
     */
    private fun renderLeg(tripGeneration: GenerationResultModel?, triplegX: MultiTripModel, index: Int, total: Int, departure: Boolean) {
        val carrierSectionView = View.inflate(context, R.layout.field_carrier_section, null) as LinearLayout

        val tvCarrierName = carrierSectionView.findViewById<TextView>(R.id.tv_carrier_name)
        val ivCarrierLogo = carrierSectionView.findViewById<ImageView>(R.id.iv_carrier_logo)
        val llCarrierBody = carrierSectionView.findViewById<LinearLayout>(R.id.ll_carrier_body)

        val separator = carrierSectionView.findViewById<View>(R.id.seperator_top)
        if (index == 0 && departure) {
            // Only the first section of a departure trip shows the top separator
            separator.visibility = View.VISIBLE
        } else {
            separator.visibility = View.GONE
        }

        // Blocks are appended in call order, so the departure blocks always sit above the return
        // blocks.
        addView(carrierSectionView)

        val carrierText = CarrierCache.getCarrierName(triplegX.carrier)

        // The numbered string is used only when the trip has more than one rendered leg. For
        // example, total 2 and index 1 formats as leg 2 with the carrier name, while total 1 gets
        // only the carrier name.
        if (total > 1) {
            if (departure) {
                tvCarrierName.text = String.format(context.getString(R.string.nativebooking_order_departure_confirmationnumbers_leg), index + 1, carrierText)
            } else {
                tvCarrierName.text = String.format(context.getString(R.string.nativebooking_order_return_confirmationnumbers_leg), index + 1, carrierText)
            }
        } else {
            if (departure) {
                tvCarrierName.text = String.format(context.getString(R.string.nativebooking_order_departure_confirmationnumbers), carrierText)
            } else {
                tvCarrierName.text = String.format(context.getString(R.string.nativebooking_order_return_confirmationnumbers), carrierText)
            }
        }

        // This is null when the cache has no carrier entry, and it is still passed to Picasso.
        val carrierImgUrl: String? = CarrierCache.getCarrier(triplegX.carrier)?.getCarrierIconURL()

        Picasso.get().load(carrierImgUrl).into(ivCarrierLogo)

        // Dynamically render the carrier model fields
        val carrierModel: FieldModel? = tripGeneration?.getRootFieldById(triplegX.trip_id)
        // The field tree is looked up by this leg's trip_id. It renders only when the root has
        // children, so a null generation result, an unmatched id or a childless root leaves the
        // body empty.
        carrierModel?.also {
            if (it.fields != null && it.fields.isNotEmpty()) {
                renderFields(llCarrierBody, it, 0)
            }
        }
    }

    /**
     * Depth-first walk. A node with children adds a heading at indent and its children at indent +
     * 1; a node with null or empty children is a leaf field. Views are added to
     * llFieldsContainer.
     */
    private fun renderFields(llFieldsContainer: LinearLayout, fieldParent: FieldModel, indent: Int) {
        if (fieldParent.fields != null && fieldParent.fields.isNotEmpty()) {
            "section: ${fieldParent.label}"
            // A null heading adds nothing, but the children are still rendered below it.
            val headingView: View? = FieldViewFactory.createHeading(context, fieldParent, indent)
            headingView?.also {
                llFieldsContainer.addView(it)
            }

            // Indent grows by one per level. The root from renderLeg starts at 0, so its headings
            // sit at 0, its child sections at 1, and so on.
            fieldParent.fields.forEach { innerFieldChild ->
                renderFields(llFieldsContainer, innerFieldChild, indent + 1)
            }
        } else {
            "field: ${fieldParent.label}"
            // Only leaves receive the itinerary and session ids.
            val fieldView: View? = FieldViewFactory.createFieldView(context, fieldParent, itineraryId, bookingSessionId)
            fieldView?.also {
                llFieldsContainer.addView(it)
            }
        }
    }

    private fun renderDepartureLegs(tripGen: GenerationResultModel?, departureTrip: MultiTripModel) {
        if (departureTrip.isMultiLegged) {
            // Connection legs are dropped before counting. With triplegs [A, connection, B], A is
            // leg 1 of 2 and B is leg 2 of 2, and only A shows the separator. Null triplegs render
            // no departure block.
            var validLegs: List<MultiTripModel>? = departureTrip.triplegs?.filter { tripleg ->
                !tripleg.isConnection
            }

            val departureTripSize = validLegs?.size ?: 0

            validLegs?.forEachIndexed { index, tripleg ->
                renderLeg(tripGen, tripleg, index, departureTripSize, true)
            }
        } else {
            // A single-legged trip is rendered as itself at index 0 of 1, so it gets the top
            // separator and the unnumbered title.
            renderLeg(tripGen, departureTrip, 0, 1, true)
        }
    }

    private fun renderReturnLegs(tripGen: GenerationResultModel?, returnTrip: MultiTripModel?) {
        // A null return trip adds no blocks.
        if (returnTrip == null) {
            return
        }

        if (returnTrip.isMultiLegged) {
            var validLegs: List<MultiTripModel>? = returnTrip.triplegs?.filter { tripleg ->
                !tripleg.isConnection
            }

            val returnTripSize: Int = validLegs?.size ?: 0

            validLegs?.forEachIndexed { index, tripleg ->
                renderLeg(tripGen, tripleg, index, returnTripSize, false)
            }
        } else {
            // departure is false here, so this block hides the separator and uses the return
            // title.
            renderLeg(tripGen, returnTrip, 0, 1, false)
        }
    }

    /**
     * There is a trip model for the departure and return which are used to determine the number of carrier sections
     * that need to be rendered.
     */
    fun populate(tripGeneration: GenerationResultModel?, departureTrip: MultiTripModel, returnTrip: MultiTripModel?, itineraryId: String, bookingSessionId: String) {
        // Clearing first keeps a repeated populate from stacking duplicate blocks.
        removeAllViews()

        // The ids must be assigned before the render calls below, because the field views read
        // them.
        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId

        renderDepartureLegs(tripGeneration, departureTrip)
        renderReturnLegs(tripGeneration, returnTrip)
    }

}
