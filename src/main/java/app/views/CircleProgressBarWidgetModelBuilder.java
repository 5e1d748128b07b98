/*
 * Declares the chained setters that fill a CircleProgressBarWidgetModel, each returning the
 * builder for further calls.
 */
package app.views;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface CircleProgressBarWidgetModelBuilder {
    CircleProgressBarWidgetModelBuilder key(CharSequence key);
    CircleProgressBarWidgetModelBuilder state(Pair<Integer, Integer> state);
    CircleProgressBarWidgetModelBuilder onInfoPressed(Function0<Unit> onInfoPressed);
}
