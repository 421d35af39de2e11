package tools.amply.sdk.content

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The data-only record that describes a prepared package: its identity, the files it
 * contains with their digests and sizes, and what it requires from the host.
 */
class PackageDescriptor private constructor(
    val documentId: String,
    val documentVersion: Int,
    val projectId: String,
    /** The manifest file entries. */
    val files: List<PackageFile>,
    val totalBytes: Long,
    val capabilities: List<String>,
    val bridgeProtocol: Int,
    val schemaVersion: Int,
    val runtimeSemver: String,
    val publishedAt: String,
) {
    /** The SHA-256 of `document.json`, or an empty string if it isn't declared. */
    val docDigest: String
        get() = fileFor(PACKAGE_FILE_DOCUMENT)?.sha256 ?: ""

    /** The manifest entry for [path], or `null` if no such file is declared. */
    fun fileFor(path: String): PackageFile? = files.firstOrNull { it.path == path }

    /** The set of object digests this package references. */
    fun objectDigests(): Set<String> = files.map { it.sha256 }.toSet()

    override fun toString(): String =
        "PackageDescriptor(documentId=$documentId, v=$documentVersion, files=${files.size}, bytes=$totalBytes)"

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses a descriptor from its base64 wire form, validating schema, digests, size caps
         * and capability/bridge acceptance in one step. [trust] supplies the supported
         * capability set and bridge protocols.
         */
        internal fun fromBase64(descriptorB64: String, trust: ContentTrust): DescriptorResult {
            // The limit counts base64 characters, not decoded bytes, and is checked before
            // decoding so oversized input is refused without allocating its decoded form.
            if (descriptorB64.length > MAX_DESCRIPTOR_B64_BYTES) {
                return DescriptorResult.Invalid(DescriptorRefusal.TOO_LARGE)
            }
            val bytes = ContentBase64.decode(descriptorB64) ?: return DescriptorResult.Invalid(DescriptorRefusal.BASE64)
            return parse(bytes, trust)
        }

        /** Parses a descriptor from its raw UTF-8 JSON bytes. */
        internal fun parse(bytes: ByteArray, trust: ContentTrust): DescriptorResult {
            val root = parseJson(bytes) ?: return DescriptorResult.Invalid(DescriptorRefusal.JSON)
            val version = int(root, "v") ?: return DescriptorResult.Invalid(DescriptorRefusal.JSON)
            // A missing or non-integer `v` reports "json"; only a readable integer other than 1
            // reports "version".
            if (version != DESCRIPTOR_VERSION) {
                return DescriptorResult.Invalid(DescriptorRefusal.VERSION)
            }
            val documentId = string(root, "documentId") ?: return jsonRefusal()
            val documentVersion = int(root, "documentVersion") ?: return jsonRefusal()
            val projectId = string(root, "projectId") ?: return jsonRefusal()
            val schemaVersion = int(root, "schemaVersion") ?: return jsonRefusal()
            val bridgeProtocol = int(root, "bridgeProtocol") ?: return jsonRefusal()
            val runtimeSemver = string(root, "runtimeSemver") ?: return jsonRefusal()
            val publishedAt = string(root, "publishedAt") ?: return jsonRefusal()
            val totalBytes = long(root, "totalBytes") ?: return jsonRefusal()
            val capabilitiesArray = root["capabilities"] as? JsonArray ?: return jsonRefusal()
            // `map` is inline, so this `return` leaves `parse`: one non-string capability refuses
            // the whole descriptor rather than being skipped.
            val capabilities = capabilitiesArray.map {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return jsonRefusal()
            }
            val filesArray = root["files"] as? JsonArray ?: return jsonRefusal()
            val files = ArrayList<PackageFile>(filesArray.size)
            for (element in filesArray) {
                val obj = element as? JsonObject ?: return jsonRefusal()
                files += PackageFile(
                    path = string(obj, "path") ?: return jsonRefusal(),
                    sha256 = string(obj, "sha256") ?: return jsonRefusal(),
                    bytes = long(obj, "bytes") ?: return jsonRefusal(),
                )
            }
            // Structural checks run only after every field parsed, so a descriptor that is
            // malformed and also over a cap reports "json".
            structuralRefusal(files, totalBytes, capabilities, bridgeProtocol, trust)?.let {
                return DescriptorResult.Invalid(it)
            }
            // `toList()` copies, so the descriptor does not share the builder list.
            return DescriptorResult.Valid(
                PackageDescriptor(
                    documentId, documentVersion, projectId, files.toList(), totalBytes,
                    capabilities, bridgeProtocol, schemaVersion, runtimeSemver, publishedAt,
                ),
            )
        }

        private fun structuralRefusal(
            files: List<PackageFile>,
            totalBytes: Long,
            capabilities: List<String>,
            bridgeProtocol: Int,
            trust: ContentTrust,
        ): String? {
            val paths = files.map { it.path }
            // Duplicates are refused because `fileFor` returns only the first entry with a path,
            // which would hide later ones.
            if (paths.size != paths.toSet().size) return DescriptorRefusal.DUPLICATE_PATH
            if (!paths.containsAll(REQUIRED_PACKAGE_FILES)) return DescriptorRefusal.MISSING_REQUIRED_FILE
            for (file in files) {
                if (!isAllowedPackagePath(file.path)) return DescriptorRefusal.PATH
                if (!isSha256Hex(file.sha256)) return DescriptorRefusal.DIGEST
                if (file.bytes < 0L || file.bytes > MAX_PACKAGE_FILE_BYTES) return DescriptorRefusal.FILE_CAP
            }
            // Per-file caps have already passed, so each term is at most 4 MiB. The match must be
            // exact: files of 100 and 200 bytes need `totalBytes` of 300.
            if (files.sumOf { it.bytes } != totalBytes) return DescriptorRefusal.TOTAL_BYTES
            // Checked after the sum matches, so this also bounds the real content.
            if (totalBytes > MAX_PACKAGE_BYTES) return DescriptorRefusal.PACKAGE_CAP
            // An empty capability list always passes.
            if (!trust.supportedCapabilities.containsAll(capabilities)) return DescriptorRefusal.CAPABILITY
            if (bridgeProtocol !in trust.supportedBridgeProtocols) return DescriptorRefusal.BRIDGE_PROTOCOL
            return null
        }

        private fun jsonRefusal(): DescriptorResult.Invalid = DescriptorResult.Invalid(DescriptorRefusal.JSON)

        /**
         * A root that is not an object, or malformed JSON, gives `null`.
         */
        private fun parseJson(bytes: ByteArray): JsonObject? =
            runCatching { json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()

        /** The string value at [key], or `null` if it is missing or not a JSON string. */
        private fun string(obj: JsonObject, key: String): String? =
            runCatching { obj[key]?.jsonPrimitive?.takeIf { it.isString }?.content }.getOrNull()

        /**
         * A nested object or array makes `jsonPrimitive` throw, and `runCatching` turns that into
         * `null`. A value outside `Int` range also gives `null`.
         */
        private fun int(obj: JsonObject, key: String): Int? =
            runCatching { obj[key]?.jsonPrimitive?.intOrNull }.getOrNull()

        private fun long(obj: JsonObject, key: String): Long? =
            runCatching { obj[key]?.jsonPrimitive?.longOrNull }.getOrNull()

        private fun jsonArrayOrNull(obj: JsonObject, key: String): JsonArray? =
            runCatching { obj[key]?.jsonArray }.getOrNull()
    }
}

/**
 * Whether [path] is an allowed package member: a required package file, or a file directly
 * under `assets/` whose name uses only safe characters and is neither `.` nor `..`.
 */
internal fun isAllowedPackagePath(path: String): Boolean {
    // Required files match by exact name and need no `assets/` prefix.
    if (path in REQUIRED_PACKAGE_FILES) return true
    if (!path.startsWith(PACKAGE_ASSETS_PREFIX)) return false
    val rest = path.substring(PACKAGE_ASSETS_PREFIX.length)
    // `/` is not a safe character, so only one level under `assets/` is allowed. Names like `...`
    // still pass.
    return rest.isNotEmpty() && rest != "." && rest != ".." && rest.all { it.isSafePathChar() }
}

private fun Char.isSafePathChar(): Boolean =
    this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '.' || this == '_' || this == '-'
