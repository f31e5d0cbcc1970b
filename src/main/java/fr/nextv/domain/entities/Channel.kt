/*
 * A channel as the resolvers hold it: its id and display name.
 */
package fr.nextv.domain.entities

data class Channel(val id: Long, val name: String)
