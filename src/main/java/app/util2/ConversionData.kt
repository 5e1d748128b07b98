package app.util2

/**
 * AppsFlyer conversion (install attribution) data, posted on EventBus by AppInit and read by the
 * search screen: keys such as is_first_launch, date, opid, dpid, hide_signup_screen and
 * perform_search.
 */
class ConversionData(val data: Map<String, Any?>)
