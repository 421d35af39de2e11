package tools.amply.sdk.content

/** One message received over the content bridge. */
internal sealed class BridgeMessage {
    /** Page reports its content rendered. */
    data object Ready : BridgeMessage()

    /** Page reports the runtime API installed. */
    data object BridgeInstalled : BridgeMessage()

    /**
     * reason is optional; result is always present.
     */
    internal data class Resolve(val result: String, val reason: String?) : BridgeMessage()

    internal data class Track(val event: String, val props: Map<String, Any>) : BridgeMessage()

    internal data class OpenDeepLink(val url: String) : BridgeMessage()

    data object RequestClose : BridgeMessage()

    /**
     * Values are held as Kotlin values rather than JSON elements.
     */
    internal data class SetProperties(val properties: Map<String, Any>) : BridgeMessage()

    data object RequestReview : BridgeMessage()

    /**
     * Carries the content style together with whether the bar is hidden.
     */
    internal data class StatusBar(val content: StatusBarContent, val hidden: Boolean) : BridgeMessage()

    /** A refused message, carrying one of the [BridgeRefusal] reason codes. */
    internal data class Rejected(val reason: String) : BridgeMessage()
}
