package app.util2

import java.math.BigDecimal

/** The sum of [selector] over the elements; zero for none. */
inline fun <T> Iterable<T>.sumBigDecimals(selector: (T) -> BigDecimal): BigDecimal =
        fold(BigDecimal.ZERO) { sum, element -> sum.add(selector(element)) }
