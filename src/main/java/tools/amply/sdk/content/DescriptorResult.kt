package tools.amply.sdk.content

/**
 * The outcome of validating a decoded descriptor.
 */
sealed class DescriptorResult {
    /** The descriptor passed every refusal clause; the payload is the decoded doc. */
    data class Valid(val descriptor: PackageDescriptor) : DescriptorResult()

    /** The descriptor violated a refusal clause. [reason] is the exact refusal string. */
    data class Invalid(val reason: String) : DescriptorResult()
}
