package com.dalratro.dalratro.tripsummary.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.PromosModel
import com.dalratro.dalratro.model.psearch.PromotionDefinitionModel
import com.dalratro.dalratro.model.psearch.PromotionModel
import java.math.BigDecimal
import java.math.MathContext

class DiscountView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0)
	: ConstraintLayout(context, attrs, defStyleAttr) {
	private val viewCache = mutableMapOf<Int, View>()

	/**
	 * Returns the cached view for id, or finds and caches it. An id not in the hierarchy throws
	 * from the !!.
	 */
	fun <T : View> findCachedView(id: Int): T {
		return viewCache[id] as? T ?: findViewById<T>(id)!!.apply {
			viewCache[id] = this
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()

		val onCloseClicked = View.OnClickListener { hideAnimated(true) }

		findCachedView<DiscountView>(ViewIds.discount_view).setOnClickListener(onCloseClicked)
		findCachedView<ImageView>(ViewIds.close_button).setOnClickListener(onCloseClicked)
	}

	/**
	 * With animate false only this view goes GONE immediately.
	 */
	fun hideAnimated(animate: Boolean) {
		if (!animate) { //hide view immediately
			//Do a full hide
			visibility = View.GONE
			return
		}

		//Fade background out & content down
		findCachedView<DiscountView>(ViewIds.discount_view).apply {
			animate().alpha(0.0f)
					.setDuration(500)
					.setListener(object : AnimatorListenerAdapter() {
						override fun onAnimationEnd(animation: Animator) {
							this@DiscountView.findCachedView<DiscountView>(ViewIds.discount_view).visibility = View.GONE
						}
					})
		}

		//Animate the sliding up panel down
		val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_down)
		animation.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation) {}
			override fun onAnimationRepeat(animation: Animation) {}

			// The end of the slide hides the whole view, not just the panel. Whichever of the two
			// animations ends first makes it GONE.
			override fun onAnimationEnd(animation: Animation) {
				findCachedView<DiscountView>(ViewIds.discount_view).visibility = View.GONE
			}
		})

		findCachedView<ConstraintLayout>(ViewIds.discount_panel).startAnimation(animation)
	}

	companion object {
		/** This method is responsible for adding any automatic promotions onto the given LinearLayout ([parent]) */
		fun addAutoEnabled(context: Context, parent: LinearLayout, promotions : PromotionModel) {
			// Rows follow the order of auto_enabled. A code with no entry in definitions adds
			// nothing.
			promotions.auto_enabled.forEach { code ->
				promotions.definitions[code]?.apply {
					addDiscountViews(context, parent, this)
				}
			}
		}

		/** This method is responsible for adding any entered promos onto the given LinearLayout ([parent]) */
		fun addPromos(context: Context, parent: LinearLayout, promotions: List<PromosModel>) {
			promotions.forEach {
				// Inflating with a null root drops the layout's root params, so each row takes the
				// parent's default layout params.
				LayoutInflater.from(context)
						.inflate(
								R.layout.discount_applied_text_view,
								null
						)
						.apply { findViewById<TextView>(ViewIds.text_view).text = it.label }
						.also { parent.addView(it) }
			}
		}

		/** This method is responsible for taking a [PromotionDefinitionModel] and adding it into the [parent]
		 *  LinearLayout that is passed in. One line is added for its rate and one for its amount, where present */
		private fun addDiscountViews(context: Context, parent: LinearLayout, promotion : PromotionDefinitionModel) {
			// One promotion can add both a rate row and an amount row. A value that formats to an
			// empty string adds no row.
			promotion.discount.rate?.also { rate ->
				formatFixedRate(context, rate)
						.takeIf { it.isNotEmpty() }
						?.also {
							LayoutInflater.from(context)
									.inflate(
											R.layout.discount_applied_text_view,
											null
									)
									.apply { findViewById<TextView>(ViewIds.text_view).text = it }
									.also { parent.addView(it) }
						}
			}
			promotion.discount.amount?.also { amount ->
				formatAmount(context, amount)
						.takeIf { it.isNotEmpty() }
						?.also {
							LayoutInflater.from(context)
									.inflate(
											R.layout.discount_applied_text_view,
											null
									)
									.apply { findViewById<TextView>(ViewIds.text_view).text = it }
									.also { parent.addView(it) }
						}
			}
		}

		/**
		 * Only the first key's value is used. A value of 0.15 becomes "15%", and %.0f rounds half
		 * up, so 0.125 gives "13%". An empty map throws from first().
		 */
		private fun formatFixedRate(context: Context, discount: Map<String, BigDecimal>) : String {
			return discount[discount.keys.first()] ?.let {
				val text = context.getString(R.string.tripsummary_discount_fixed_amount_applied)
				String.format(text,
						String.format("%.0f%%", it.multiply(BigDecimal(100)))
				)
			} ?: ""
		}

		/**
		 * Uses the active-currency value when present. Otherwise it converts the first entry by
		 * dividing by that currency's exchange rate and multiplying by the active rate. The divide
		 * keeps 34 significant digits, so 5 / 2 gives 2.5. An empty map reaches first() and throws.
		 */
		private fun formatAmount(context: Context, discount: Map<String, BigDecimal>) : String {
			val text = context.getString(R.string.tripsummary_discount_fixed_amount_applied)
			return discount[CurrencyManager.activeCurrency
]?.let {
				//Already in the active currency
				String.format(text,
						CurrencyManager.formatPrice(context, it)
				)
			} ?: discount.keys.first().let { currency -> //not present and we need to convert it over
				discount[currency]?.let { amt ->
					amt.divide( //normalize, then convert to active
							CurrencyManager.getExchangeRate(currency), //normalize
							MathContext.DECIMAL128
					)
							.multiply( //convert to active
									CurrencyManager.getActiveExchangeRate()
							)
							.let { converted ->
								CurrencyManager.formatPrice(context, converted)
							}
							.let { price ->
								String.format(text, price)
							}
				} ?: ""
			}
		}
	}
}
