/*
 * Joins Emitter and c_2 under one interface for element type R.
 */
package properties

import zh.c_2

interface Channel<R> : Emitter<R>, c_2<R>
