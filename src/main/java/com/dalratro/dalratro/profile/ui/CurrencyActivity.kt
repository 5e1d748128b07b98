/*
 * Shows the supported currencies as a sorted vertical list with dividers, under a toolbar whose
 * back icon triggers onBackPressed. onCreate inflates the layout, then sets up the toolbar (title
 * taken from a string resource) and the RecyclerView, and records a screen view.
 */
package com.dalratro.dalratro.profile.ui

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.cache.CurrencyManager
import app.currency.adapter.CurrencyAdapter
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R

class CurrencyActivity : BaseDrawerActivity() {

    /**
     * Assigned in setupRecycler during onCreate, before any other use.
     */
    private lateinit var currencyAdapter: CurrencyAdapter

    private fun setupToolbarTitle() {
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(ViewIds.toolbarTitle).text =
            getString(R.string.profile_currency)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupToolbarTitle()

        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.navigationContentDescription = "back"
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupRecycler() {
        val linearLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(ViewIds.currencyList).layoutManager =
            linearLayoutManager

        val currencies = CurrencyManager.supportedCurrencies
        // Sorts the object that is then handed to CurrencyAdapter, so the adapter receives the
        // entries in their natural order.
        currencies.sort()
        currencyAdapter = CurrencyAdapter(this, currencies)
        findViewById<RecyclerView>(ViewIds.currencyList).adapter = currencyAdapter

        // The divider orientation comes from the layout manager, which is vertical when built with
        // only a context.
        val dividerItemDecoration = DividerItemDecoration(this, linearLayoutManager.orientation)

        findViewById<RecyclerView>(ViewIds.currencyList).addItemDecoration(
            dividerItemDecoration
        )
        // Tells the RecyclerView that item changes will not change its own size.
        findViewById<RecyclerView>(ViewIds.currencyList).setHasFixedSize(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency)
        setupToolbar()
        setupRecycler()
        AnalyticsManager.trackScreenView("Currency Screen")
    }
}
