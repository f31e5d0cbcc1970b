/*
 * Groups the video-on-demand content types that routes carry as enum arguments.
 */
package model

class Vod {
    enum class Type { Movies, Series }
}
