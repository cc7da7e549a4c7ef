/*
 * Holds the scheme, host and path constants for widget deep-link URIs and joins them at compile
 * time into full URI strings.
 */
package com.seldanor.widget.util

/**
 * Widget 跳转 URI：统一 scheme + host。
 */
object WidgetConstants {
    const val SCHEME = "seldanor"
    const val HOST = "widget"
    const val PATH_DETAIL = "/detail"
    const val PATH_LOGIN = "/login"
    const val PATH_VIP = "/vip"
    const val PATH_MY_RESERVATION = "/my_reservation"
    const val PATH_CALENDAR = "/calendar"
    const val PATH_THEATER = "/theater"
    const val PATH_CHOOSE_STAFF = "/choose_staff"
    const val PATH_TICKET = "/ticket"
    const val PATH_TICKET_RELEASE = "/ticket_release"
    const val PATH_POSTER = "/poster"
    const val PATH_SEARCH = "/search"
    const val PATH_DISCOUNT = "/discount"
    const val PATH_NAVIGATION = "/navigation"
    const val PATH_VIEW_FIELD = "/view_field"
    const val PATH_SHOW_CALENDAR = "/show_calendar"

    const val SCHEME_BASE = "$SCHEME://$HOST"
    const val URI_DETAIL = SCHEME_BASE + PATH_DETAIL
    const val URI_LOGIN = SCHEME_BASE + PATH_LOGIN
    const val URI_VIP = SCHEME_BASE + PATH_VIP
    const val URI_MY_RESERVATION = SCHEME_BASE + PATH_MY_RESERVATION
    const val URI_CALENDAR = SCHEME_BASE + PATH_CALENDAR
    const val URI_THEATER = SCHEME_BASE + PATH_THEATER
    const val URI_CHOOSE_STAFF = SCHEME_BASE + PATH_CHOOSE_STAFF
    const val URI_TICKET = SCHEME_BASE + PATH_TICKET
    const val URI_TICKET_RELEASE = SCHEME_BASE + PATH_TICKET_RELEASE
    const val URI_POSTER = SCHEME_BASE + PATH_POSTER
    const val URI_SEARCH = SCHEME_BASE + PATH_SEARCH
    const val URI_DISCOUNT = SCHEME_BASE + PATH_DISCOUNT
    const val URI_NAVIGATION = SCHEME_BASE + PATH_NAVIGATION
    const val URI_VIEW_FIELD = SCHEME_BASE + PATH_VIEW_FIELD
    const val URI_SHOW_CALENDAR = SCHEME_BASE + PATH_SHOW_CALENDAR
}
