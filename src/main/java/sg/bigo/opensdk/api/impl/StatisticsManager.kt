package sg.bigo.opensdk.api.impl

/**
 * Log tag for statistics code in this package.
 */
const val TAG = "StatisticsManager"
