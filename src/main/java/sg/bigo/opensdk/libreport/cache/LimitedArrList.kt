package sg.bigo.opensdk.libreport.cache

import app.config.protocol.Marshallable
import java.util.LinkedList

/**
 * This list remove oldest value when the size of list is more than [maxSize].
 *
 * It also support the dispatch of adding action. When item is added to the list, callback
 * will be invoked. Currently the combination list should only be defined as type of [Marshallable].
 */
abstract class LimitedArrList<T : Marshallable> constructor(var maxSize: Int) : LinkedList<T>() {

    init {
        this.maxSize = maxSize
    }

    /**
     * Callback when the list content changes, with a flag that is true for adding and clearing
     * and false for removing.
     *
     * @param report Boolean
     */
    abstract fun notifyDataChanged(report: Boolean)

    /**
     * Override [add] method, adding with notification enabled.
     *
     * @param element T
     * @return Boolean
     */
    override fun add(element: T): Boolean {
        return add(element, true)
    }

    /**
     * Override [remove] method, removing with notification enabled.
     *
     * @param element T
     * @return Boolean
     */
    override fun remove(element: T): Boolean {
        return remove(element, true)
    }

    /**
     * Add [element] to list, limit the list size, then decide whether report to outer with [report].
     *
     * @param element T
     * @param report Boolean
     * @return Boolean
     */
    fun add(element: T, report: Boolean): Boolean {
        // Only one oldest element is dropped per add, so the list stays at most maxSize only if it
        // was within the limit before this call.
        val result = super.add(element)
        // The limit is enforced even when report is false; the removal of the oldest element never
        // triggers notifyDataChanged(false).
        if (size > maxSize) {
            super.removeAt(0)
        }
        // A trim on overflow still reports true, since the net change is an addition.
        if (result && report) {
            notifyDataChanged(true)
        }
        return result
    }

    fun remove(element: T, shouldReport: Boolean): Boolean {
        val result = super.remove(element)
        if (result && shouldReport) {
            notifyDataChanged(false)
        }
        return result
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return this.addAll(elements, true)
    }

    /**
     * Unlike add, this path never trims to maxSize, so a bulk add can leave the list larger than
     * the limit until the next single add, which removes only one element.
     */
    fun addAll(elements: Collection<T>, notify: Boolean): Boolean {
        val result = super.addAll(elements)
        if (result && notify) {
            notifyDataChanged(true)
        }
        return result
    }

    override fun clear() {
        clear(true)
    }

    /**
     * Clearing reports true, the same flag as adding, even when the list was already empty.
     */
    fun clear(notify: Boolean) {
        super.clear()
        if (notify) {
            notifyDataChanged(true)
        }
    }
}
