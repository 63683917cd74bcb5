/*
 * Limits, delays, cache file names and the log tag shared by StatisticReporter.
 */
@file:JvmName("StatisticReporterKt")

package sg.bigo.opensdk.libreport.statistic

const val DEF_INTERVAL = 3000L
const val TAG = "StatisticReporter"
const val CacheName = "lorlelia_cache"
const val OLD_CACHE = "lorlelia_cache_old"
const val CUR_CACHE = "lorlelia_cache_cur"
const val MAX_SIZE = 100000L
const val MAX_COUNT = 500
const val TASK_INTERVAL = 500L
