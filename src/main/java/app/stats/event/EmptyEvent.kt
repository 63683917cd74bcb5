/*
 * Event carrying only its given source number and an initially empty map.
 */
package app.stats.event

class EmptyEvent(source: Int) : BaseEvent(source)
