package tools.amply.sdk.actions

import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

/**
 * Rate-review action: asks Google Play for an in-app review over the foreground activity known to
 * the [PlatformSessionTracker]. A failure is logged; the action ends either way.
 */
internal class PlatformRateReviewAction(
    override val id: String,
    override val rules: RuleInterface?,
    dataSetsDependencies: List<DataSetType>,
    actionData: Map<String, Any>,
    private val sessionTracker: PlatformSessionTracker,
    private val context: Context,
) : Action {

    override val type: ActionType = ActionType.RATE_REVIEW
    override val dataSets: List<DataSetType> = dataSetsDependencies
    override val data: Map<String, Any> = actionData

    /** Rate-review actions never carry a URL. */
    override val url: String? = null

    override fun execute(context: ActionContext) {
        val activity = sessionTracker.foregroundActivity
        if (activity == null) {
            Logger.warn("campaign", "In-app review for campaign ${context.campaignId} skipped: no foreground activity")
            return
        }
        try {
            val reviewManager = ReviewManagerFactory.create(this.context)
            // Task listeners run on the main thread, where the review flow is launched.
            reviewManager.requestReviewFlow().addOnCompleteListener { request ->
                if (!request.isSuccessful) {
                    Logger.error("campaign", "In-app review request failed: ${request.exception?.message}")
                    return@addOnCompleteListener
                }
                reviewManager.launchReviewFlow(activity, request.result).addOnCompleteListener { flow ->
                    if (flow.isSuccessful) {
                        Logger.debug("campaign", "In-app review flow finished")
                    } else {
                        Logger.error("campaign", "In-app review flow failed: ${flow.exception?.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("campaign", "In-app review failed: ${e.message}")
        }
    }
}
