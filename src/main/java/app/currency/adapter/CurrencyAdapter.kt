/*
 * Shows each currency code as a row with its display name and code, its symbol, and a check icon
 * when it matches CurrencyManager's active currency. Tapping a row sends an analytics event only
 * if the code differs from the active one, then stores it as the active currency and closes the
 * hosting activity, so the list is a one-shot picker.
 */
package app.currency.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsManager
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import app.util2.CurrencyFormatter
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.profile.ui.CurrencyActivity

class CurrencyAdapter(
    private val activity: CurrencyActivity,
    private val currencyList: List<String>
) : RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder>() {

    // Sends the currency selection as an analytics event
    private fun saveCurrency(currencyCode: String) {
        // For a code such as "EUR", Gson turns this single-entry map into {"currency":"EUR"},
        // which becomes the event's last argument.
        val propData = HashMap<String, String>()
        propData["currency"] = currencyCode

        AnalyticsManager
            .trackStructuredEvent(
                "currency",
                "select",
                "select_currency",
                Gson().toJson(propData)
            )
    }

    private fun onCurrencyClicked(
        currencyCode: String,
        adapter: CurrencyAdapter,
        view: View
    ) {
        // Checked before setActiveCurrency is called, so reselecting the already active code sends
        // no event.
        if (CurrencyManager.activeCurrency != currencyCode)
            adapter.saveCurrency(currencyCode)

        CurrencyManager.setActiveCurrency(view.context, currencyCode)
        // The activity finishes after every tap, whether or not the currency changed.
        adapter.activity.finish()
    }

    override fun onBindViewHolder(holder: CurrencyViewHolder, position: Int) {
        val currencyFormatter = CurrencyFormatter()

        val currencyCode = currencyList[position]

        holder.symbolCode.text = "${currencyFormatter.getCurrencyDisplayName(currencyCode)} ($currencyCode)"

        holder.nameText.text = currencyFormatter.getCurrencySymbol(currencyCode)

        // Reset first because a recycled holder may still show the icon from an earlier row.
        holder.activeIcon.visibility = View.GONE

        if (currencyCode == CurrencyManager.activeCurrency)
            holder.activeIcon.visibility = View.VISIBLE

        // Set again on every bind so the listener uses this position's code rather than one left
        // over from recycling.
        holder.container.setOnClickListener {
            onCurrencyClicked(currencyCode, this, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_currency, parent, false)
        return CurrencyViewHolder(view)
    }

    override fun getItemCount() = currencyList.size

    class CurrencyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbolCode: TextView = view.findViewById(ViewIds.currencySymbolCode)
        val nameText: TextView = view.findViewById(ViewIds.currencyName)
        val activeIcon: ImageView = view.findViewById(ViewIds.activeCurrency)
        val container: ConstraintLayout = view.findViewById(ViewIds.container)
    }
}
