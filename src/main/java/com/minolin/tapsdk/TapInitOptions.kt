package com.minolin.tapsdk

/**
 * Options for [MinoLin.initialize]: user attributes sent once the page is ready to initialize.
 */
public class TapInitOptions(
    public val userAttributes: HashMap<String, Any>? = null,
    public val clearPreviousAttributes: Boolean? = false
)
