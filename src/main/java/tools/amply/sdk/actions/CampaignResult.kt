package tools.amply.sdk.actions

/**
 * Outcome of a presented campaign, recorded by name in the `CampaignResolved` system event.
 */
enum class CampaignResult {
    /** The campaign ran to its end. */
    Completed,
    /** The user closed the campaign. */
    Dismissed,
    /** The campaign could not be shown or was abandoned. */
    Unavailable,
}
