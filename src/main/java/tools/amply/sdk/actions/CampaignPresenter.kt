package tools.amply.sdk.actions

import tools.amply.sdk.core.ResolutionCoordinator

/**
 * Implemented by the app to present the campaigns of a registered gate.
 *
 * Both calls arrive on the main thread.
 */
interface CampaignPresenter {
    /**
     * Presents the matched campaign.
     *
     * @param params The query parameters of the campaign action's URL.
     * @param info The campaign and triggering-event info (see [buildDeepLinkInfo]).
     * @param coordinator Report the campaign's outcome here with [ResolutionCoordinator.resolve]; the
     *   first outcome decides the gate, later ones are ignored.
     */
    fun present(params: Map<String, String>, info: Map<String, Any>, coordinator: ResolutionCoordinator)

    /** Takes the presentation down; called when the caller awaiting the gate is cancelled. */
    fun dismiss()
}
