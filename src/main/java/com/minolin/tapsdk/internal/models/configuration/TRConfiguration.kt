/*
 * Nests the page's presentation settings: the web view's frame, scrolling and corner radius; the
 * navigation bar with its abandon button and confirm modal; and the view's alpha and touch
 * passthrough. Every field is nullable with a null default, so any subset of keys decodes.
 * SerialName maps the snake_case JSON keys.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the page's content is presented. */
@Serializable
data class TRConfiguration(
    val webview: WebViewConfiguration? = null,
    @SerialName("navigation_bar")
    val navigationBar: NavigationBar? = null,
    val view: ViewConfiguration? = null
)

@Serializable
data class WebViewConfiguration(
    val frame: Frame? = null,
    val scrolling: Int? = null,
    val layer: Layer? = null
)

/**
 * The fields are var, so a decoded frame can be changed in place. TRDialogActivity reads frame.y
 * as the dialog's frameScale.
 */
@Serializable
data class Frame(
    var x: Float? = null,
    var y: Float? = null,
    var width: Float? = null,
    var height: Float? = null
)

@Serializable
data class Layer(
    @SerialName("corner_radius")
    val cornerRadius: Int? = null
)

/**
 * show, scrolling and allows_touch_passthrough decode as Int, so a JSON boolean in any of these
 * keys fails to decode.
 */
@Serializable
data class NavigationBar(
    val show: Int? = null,
    val title: String? = null,
    @SerialName("background_color")
    val backgroundColor: String? = null,
    @SerialName("abandon_nav_item")
    val abandonNavItem: AbandonNavItem? = null
)

@Serializable
data class AbandonNavItem(
    val title: String? = null,
    @SerialName("abandon_modal")
    val abandonModal: AbandonModal? = null
)

@Serializable
data class AbandonModal(
    val message: String? = null,
    @SerialName("action_title")
    val actionTitle: String? = null,
    @SerialName("dismiss_title")
    val dismissTitle: String? = null
)

@Serializable
data class ViewConfiguration(
    @SerialName("allows_touch_passthrough")
    val allowsTouchPassthrough: Int? = null,
    val alpha: Float? = null
)
