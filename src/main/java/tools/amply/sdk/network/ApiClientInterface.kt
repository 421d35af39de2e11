package tools.amply.sdk.network

import tools.amply.sdk.session.remote.SessionRequestDto

/**
 * Interface for API client to enable dependency injection and testing.
 */
interface ApiClientInterface {
    /**
     * Sends session data to the backend endpoint.
     * @return [UpdateSessionResult.Success] carrying the server-time clock
     *   reading when the ack came back 2xx, [UpdateSessionResult.Error]
     *   otherwise.
     */
    fun updateSession(request: SessionRequestDto): UpdateSessionResult

    /**
     * Fetches campaigns from the config endpoint.
     */
    fun fetchCampaigns(): CampaignsFetchResult
}
