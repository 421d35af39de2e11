@file:JvmName("PackageDescriptorKt")

package tools.amply.sdk.content

/**
 * Whether [path] is an allowed package member: a required package file, or a file directly
 * under `assets/` whose name uses only safe characters and is neither `.` nor `..`.
 */
internal fun isAllowedPackagePath(path: String): Boolean {
    // Required files match by exact name and need no `assets/` prefix.
    if (path in REQUIRED_PACKAGE_FILES) return true
    val prefix = "assets/"
    if (!path.startsWith(prefix)) return false
    val rest = path.substring(prefix.length)
    // `/` is not a safe character, so only one level under `assets/` is allowed. Names like `...`
    // still pass.
    return rest.isNotEmpty() && rest != "." && rest != ".." && rest.all { it.isSafePathChar() }
}

private fun Char.isSafePathChar(): Boolean =
    this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '.' || this == '_' || this == '-'
