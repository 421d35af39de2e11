package tools.amply.sdk.content

import tools.amply.sdk.core.InitLock
import tools.amply.sdk.utils.PlatformUtils

/**
 * Content-addressed byte cache for native-content packages over a platform-injected
 * [ContentFileSystem].
 *
 * Objects are staged by their SHA-256, pinned while a package is open for a presentation,
 * kept while referenced by the current manifest or by a campaign's previous package, and swept
 * once unreferenced, all within a byte budget.
 *
 * Concurrency: every mutating operation (stage / reconcile / drop / open / close / rebuild) runs
 * under one lock.
 */
class ContentCache(
    private val fs: ContentFileSystem,
    private val budgetBytes: Long = CONTENT_CACHE_BUDGET_BYTES,
    private val now: () -> Long = { PlatformUtils.currentTimeMillis() },
) {
    private val lock = InitLock()

    private var loadedIndex: CacheIndex? = null
    private var indexWasReadable = false

    private var stageAttempts = 0L // keeps temp-file names unique within this instance

    /** Pins held by open presentations, per package key; never persisted. */
    private val sessionPins = mutableMapOf<String, Int>()

    private val index: CacheIndex
        get() {
            if (loadedIndex == null) {
                loadIndex()
            }
            return loadedIndex!!
        }

    private fun loadIndex() {
        // When decode yields null, an empty index is used and indexWasReadable stays false, so
        // rebuildIndexIfNeeded rebuilds from disk.
        val decoded = CacheIndex.decode(fs.read(CONTENT_INDEX_PATH))
        indexWasReadable = decoded != null
        loadedIndex = decoded ?: CacheIndex()
    }

    /** Whether the object is present on disk. */
    fun has(sha256: String): Boolean =
        fs.exists(objectPath(sha256))

    /** Whether every descriptor object is present. */
    fun hasObjects(descriptor: PackageDescriptor): Boolean =
        descriptor.objectDigests().all { has(it) }

    /** A present object's bytes. */
    internal fun readObject(sha256: String): ByteArray? =
        fs.read(objectPath(sha256))

    /**
     * Stage bytes under their content hash. The bytes are written to a unique temporary file,
     * the temporary file is read back and digest-verified, and only then is it renamed to the
     * content-addressed path, so the final path never holds unverified bytes. Already-present
     * content is only touched, never rewritten. Bytes above the per-file cap are rejected.
     */
    fun stage(sha256: String, bytes: ByteArray): StageResult = lock.withLock {
        if (bytes.size > MAX_PACKAGE_FILE_BYTES) {
            return@withLock StageResult.Rejected("fileCap")
        }
        if (has(sha256)) {
            // Only last use and size change in memory. They reach disk on the next persist.
            touchObject(sha256, bytes.size.toLong())
            return@withLock StageResult.AlreadyPresent
        }
        val nowMs = now()
        // The counter keeps two stages of the same digest in the same millisecond from sharing a
        // temp file.
        val stagingPath = "$CONTENT_TEMP_DIR/$sha256.$nowMs.${stageAttempts++}"
        if (!fs.write(stagingPath, bytes)) {
            return@withLock StageResult.Rejected("io")
        }
        val staged = fs.read(stagingPath)
        // Reading the file back catches a write that reported success but stored other bytes.
        if (staged == null || sha256Hex(staged) != sha256) {
            fs.delete(stagingPath)
            return@withLock StageResult.Rejected("digest")
        }
        if (!fs.rename(stagingPath, objectPath(sha256))) {
            fs.delete(stagingPath)
            return@withLock StageResult.Rejected("io")
        }
        touchObject(sha256, bytes.size.toLong())
        persist()
        StageResult.Stored
    }

    /**
     * Verify and pin a package's objects for the duration of one presentation and return a
     * handle to it. Returns null when any object is missing or no longer matches its digest.
     */
    fun openPackage(campaignId: String, descriptor: PackageDescriptor): PackageHandle? =
        lock.withLock {
            if (!verifyObjects(descriptor)) {
                return@withLock null
            }
            val deterministicKey = descriptor.packageKey()
            // Pins are counted, so the same package opened twice needs two closes before its
            // objects can be swept.
            sessionPins[deterministicKey] = (sessionPins[deterministicKey] ?: 0) + 1
            // Records the package's digest list so a later sweep knows which objects it
            // references.
            loadedIndex = index.copy(
                packages = index.packages + (deterministicKey to descriptor.files.map { it.sha256 }),
                packageLastUseMs = index.packageLastUseMs + (deterministicKey to now()),
                objects = index.objects.mapValues { (digest, cached) ->
                    if (digest in descriptor.objectDigests()) cached.copy(lastUseMs = now()) else cached
                },
            )
            persist()
            PackageHandle(campaignId, descriptor, this)
        }

    /** Release an open package's pin; after a successful render the package becomes the
     *  campaign's previous package. */
    fun closePackage(handle: PackageHandle, renderedOk: Boolean) = lock.withLock<Unit> {
        // A close with no matching open just removes the key; the count never goes negative.
        val remaining = (sessionPins[handle.packageKey] ?: 0) - 1
        if (remaining > 0) {
            sessionPins[handle.packageKey] = remaining
        } else {
            sessionPins.remove(handle.packageKey)
        }
        // A successful render replaces the campaign's earlier previous package, which then loses
        // that reference at the next sweep.
        if (renderedOk) {
            loadedIndex = index.copy(
                previousByCampaign = index.previousByCampaign + (handle.campaignId to handle.packageKey),
                packageLastUseMs = index.packageLastUseMs + (handle.packageKey to now()),
            )
            persist()
        }
    }

    /**
     * Reconcile against a manifest: admit packages in manifest order while the pinned and
     * admitted objects fit the budget; the first package that does not fit and every package
     * after it are overflowed. The admitted packages become the current manifest, unreferenced
     * objects are swept, and while still over budget the least recently used previous packages
     * that are neither pinned nor admitted are released and swept.
     */
    fun reconcile(manifestPackages: List<PackageDescriptor>): ReconcileResult = lock.withLock {
        val admitted = mutableListOf<String>()
        val deferredKeys = mutableListOf<String>()

        val protectedDigests = mutableMapOf<String, Long>() // digest → bytes
        sessionPins.keys.forEach { key ->
            index.packages[key]?.forEach { digest ->
                index.objects[digest]?.let { protectedDigests[digest] = it.bytes }
            }
        }

        var budgetExhausted = false
        for (packageDescriptor in manifestPackages) {
            val deterministicKey = packageDescriptor.packageKey()
            // Once one package overflows, every later one is deferred even if it would fit, so
            // manifest order decides priority.
            if (budgetExhausted) {
                deferredKeys += deterministicKey
                continue
            }

            // Digests already counted are skipped, so objects shared with pinned or earlier
            // admitted packages are not charged twice.
            val newFiles = packageDescriptor.files
                .filter { it.sha256 !in protectedDigests }
            // Pinned bytes and bytes of packages already admitted are counted first. With the
            // default 52_428_800-byte budget (50 MiB), 10 MiB pinned plus 45 MiB of new files is
            // 55 MiB, so this package overflows.
            val candidateBytes = protectedDigests.values.sum() + newFiles.sumOf { it.bytes }
            if (candidateBytes > budgetBytes) {
                budgetExhausted = true
                deferredKeys += deterministicKey
                continue
            }
            newFiles.forEach { protectedDigests[it.sha256] = it.bytes }
            admitted += deterministicKey
        }

        val admittedDescriptors = manifestPackages.filter { it.packageKey() in admitted }
        loadedIndex = index.copy(
            packages = index.packages + admittedDescriptors.associate { admittedPackage ->
                admittedPackage.packageKey() to admittedPackage.files.map { it.sha256 }
            },
            currentManifest = admitted.toList(),
            packageLastUseMs = index.packageLastUseMs + admitted.associateWith { now() },
        )

        var sweptEntries = 0
        var sweptBytes = 0L
        // Unreferenced objects go first, so previous packages are released only if that alone does
        // not bring the cache under budget.
        val firstSweep = sweepUnreferenced()
        sweptEntries += firstSweep.first
        sweptBytes += firstSweep.second

        // While still over budget, release the least recently used previous package that is
        // neither pinned nor admitted, and sweep again.
        while (index.totalBytes > budgetBytes) {
            // Each pass removes one previous-package entry, so the loop ends. When only pinned or
            // admitted packages remain, it breaks and the cache may stay over budget.
            val droppable = index.previousByCampaign.entries
                .filter { it.value !in sessionPins && it.value !in admitted }
                .minByOrNull { index.packageLastUseMs[it.value] ?: 0L }
                ?: break
            loadedIndex = index.copy(previousByCampaign = index.previousByCampaign - droppable.key)
            val swept = sweepUnreferenced()
            sweptEntries += swept.first
            sweptBytes += swept.second
        }

        persist()
        ReconcileResult(admitted, deferredKeys, sweptEntries, sweptBytes)
    }

    /**
     * Drop a package: the previous / current references and the package's last-use entry are
     * released, then the unreferenced are swept. A pinned package keeps its index entry, so its
     * objects survive while it is pinned.
     */
    fun dropPackage(descriptor: PackageDescriptor) = lock.withLock {
        val deterministicKey = descriptor.packageKey()
        // A pinned key keeps its package entry because the sweep finds a pinned package's objects
        // through index.packages.
        val pinned = (sessionPins[deterministicKey] ?: 0) > 0
        loadedIndex = index.copy(
            packages = if (pinned) index.packages else index.packages - deterministicKey,
            previousByCampaign = index.previousByCampaign.filterValues { it != deterministicKey },
            currentManifest = index.currentManifest - deterministicKey,
            packageLastUseMs = index.packageLastUseMs - deterministicKey,
        )
        sweepUnreferenced()
        persist()
    }

    /**
     * Removes stale temp files. When the persisted index could not be read, rebuilds it from the
     * SHA-256-named objects on disk, using their current size and the current time as last use.
     */
    fun rebuildIndexIfNeeded() = lock.withLock<Unit> {
        // Leftovers from stages interrupted before rename are removed on every call.
        fs.list(CONTENT_TEMP_DIR).forEach { fs.delete("$CONTENT_TEMP_DIR/$it") }
        index // loads the index, which sets indexWasReadable
        if (indexWasReadable) {
            return@withLock // the index is the truth about references; nothing else to reconcile
        }
        val nowMs = now()
        // Names that are not SHA-256 hex are ignored. The rebuilt index has no packages, so the
        // next sweep removes objects that no package references again.
        val trustedObjects = fs.list(CONTENT_OBJ_DIR)
            .filter { isSha256Hex(it) }
            .associateWith { digest -> CachedObject(digest, fs.size(objectPath(digest)), nowMs) }
        loadedIndex = CacheIndex(objects = trustedObjects)
        indexWasReadable = true
        persist()
    }

    /** Every object verified present-and-matching; a present object that no longer matches its
     *  hash is deleted and removed from the index rather than trusted. */
    private fun verifyObjects(descriptor: PackageDescriptor): Boolean {
        var allPresentAndMatching = true
        for (objectRef in descriptor.objectDigests()) {
            val objectBytes = fs.read(objectPath(objectRef))
            if (objectBytes == null) {
                allPresentAndMatching = false
                continue
            }
            // A mismatching object is deleted, so the next stage of that digest writes fresh
            // bytes.
            if (sha256Hex(objectBytes) != objectRef) {
                fs.delete(objectPath(objectRef))
                loadedIndex = index.copy(objects = index.objects - objectRef)
                allPresentAndMatching = false
            }
        }
        // Persists whenever any object was missing or corrupt.
        if (!allPresentAndMatching) {
            persist()
        }
        return allPresentAndMatching
    }

    private fun objectPath(sha256: String) = "$CONTENT_OBJ_DIR/$sha256"

    private fun touchObject(sha256: String, bytes: Long) {
        loadedIndex = index.copy(
            objects = index.objects + (sha256 to CachedObject(sha256, bytes, now())),
        )
    }

    private fun sweepUnreferenced(): Pair<Int, Long> {
        val retained = buildSet {
            addAll(sessionPins.keys)
            addAll(index.currentManifest)
            addAll(index.previousByCampaign.values)
        }
        val referenced = retained
            .flatMap { index.packages[it].orEmpty() }
            .toSet()
        var entries = 0
        var bytes = 0L
        val kept = index.objects.toMutableMap()
        for ((digest, cached) in index.objects) {
            if (digest !in referenced) {
                fs.delete(objectPath(digest))
                kept.remove(digest)
                entries++
                bytes += cached.bytes
            }
        }
        // Package entries that are no longer retained are dropped with their objects.
        loadedIndex = index.copy(
            objects = kept,
            packages = index.packages.filterKeys { it in retained },
        )
        return entries to bytes
    }

    /** Writes the index to a temp file, then renames it to the final name. */
    private fun persist() {
        // Writing to a temp name and renaming means an interrupted write leaves the old index
        // intact. If the write fails, disk keeps the old index while memory holds the new one.
        val tmpPath = "$CONTENT_INDEX_PATH.tmp"
        if (fs.write(tmpPath, CacheIndex.encode(index))) {
            fs.rename(tmpPath, CONTENT_INDEX_PATH)
        }
    }
}

