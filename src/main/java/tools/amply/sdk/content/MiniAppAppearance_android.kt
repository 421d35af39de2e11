package tools.amply.sdk.content

/** The device's current color scheme, read from the configuration the root Context reports. */
internal fun deviceColorScheme(): String {
    // Without a root Context the scheme defaults to light.
    val context = ContentStorageContext.get() ?: return COLOR_SCHEME_LIGHT
    // Masking keeps only the night bits; an undefined night mode counts as light.
    val mode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
    return if (mode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
        COLOR_SCHEME_DARK
    } else {
        COLOR_SCHEME_LIGHT
    }
}
