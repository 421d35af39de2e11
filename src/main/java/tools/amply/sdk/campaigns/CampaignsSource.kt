package tools.amply.sdk.campaigns

/**
 * Where the campaign config comes from.
 */
interface CampaignsSource {
    /** Fetches the config from the server, falling back to the cached copy. */
    suspend fun loadCampaigns(): CampaignsConfig

    /** Reads the cached config only, without a network request. */
    suspend fun loadCachedCampaigns(): CampaignsConfig
}
