/*
 * A Keyed value that carries a string label and redeclares hashCode.
 */
package properties

interface Labeled<out T> : Keyed {

    val label: String

    override fun hashCode(): Int

}
