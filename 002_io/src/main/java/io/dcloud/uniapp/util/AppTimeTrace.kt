/*
 * Collects startup and page timing values per app id and per page id; entries are created on first
 * lookup and kept until cleared. getAppTimeInfo returns the AppTimeInfo for an app, and that
 * object hands out a PageTimeInfo per page through getPageTimeInfo. Callers fill the fields
 * themselves. recordTimeMethod measures a block only when isRecordMethod is on.
 */
package io.dcloud.uniapp.util

class AppTimeTrace {
    companion object {
        private val timeInfos = mutableMapOf<String, AppTimeInfo>()
        private fun initAppTimeInfo(appid: String): AppTimeInfo {
            val timeInfo = AppTimeInfo()
            timeInfos[appid] = timeInfo
            return timeInfo
        }

        public fun getAppTimeInfo(appid: String): AppTimeInfo {
            // A miss creates and stores an empty entry, so a repeated id returns the same object
            // and the result is never null.
            return timeInfos[appid] ?: initAppTimeInfo(appid)
        }

        public fun clearTimeInfo(appid: String) {
            timeInfos.remove(appid)
        }

        //=========引入APK时间信息
        public var apkStartTime: Long = 0

        public var apkInitStartTime: Long = 0

        public var apkInitAfterTime: Long = 0

        //========性能检测配置
        public var isRecordMethod: Boolean = false
        public fun getTimeMillis(): Long {
            return System.currentTimeMillis()
        }

        public fun getNanoTime(): Long {
            return System.nanoTime()
        }

        public fun recordTimeMethod(function: () -> Unit): Double {
            // The block runs in both branches; only the measurement depends on isRecordMethod.
            if (isRecordMethod) {
                val startTime = getNanoTime()
                function.invoke()
                val endTime = getNanoTime()
                // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5.
                return (endTime - startTime) * 0.000001
            } else {
                function.invoke()
                // 0.0 means timing was off, not that the block took no time.
                return 0.0;
            }
        }
    }

    class PageTimeInfo(var pageId: String) {
        var pageCreateTime: Long = 0;
        var pageCreateAfterTime: Long = 0;
        var pageFirstRenderFinshTime: Long = 0;
        var pageBatchTime: Long = 0; // 生命周期统计
        var pageBatchCount: Int = 0;
        var pageRenderTime: Long = 0; // 生命周期统计
        var pageRenderCount: Int = 0;
        var startRenderTime: Long = 0;
        var firstPageRenderTime: Long = 0;
        var firstPageBatchTime: Long = 0;
        var firstRenderStartTime: Long = 0;
        var firstLayoutStartTime: Long = 0;
    }

    class AppTimeInfo() {
        var appActivityInitStartTime: Long = 0;
        var appActivityInitAfterTime: Long = 0;
        var appEngineInitStartTime: Long = 0;
        var appEngineInitAfterTime: Long = 0;
        var uniFrameWorkInitStartTime: Long = 0;
        var uniFrameWorkInitAfterTime: Long = 0;
        var uniAppOnLaunchStartTime: Long = 0;
        /**
         * Page entries live inside each app's entry, so clearTimeInfo for an app drops its pages
         * with it.
         */
        private val timeInfos = mutableMapOf<String, PageTimeInfo>()
        private fun initPageTimeInfo(pageId: String): PageTimeInfo {
            val timeInfo = PageTimeInfo(pageId)
            timeInfos[pageId] = timeInfo
            return timeInfo
        }

        public fun getPageTimeInfo(pageId: String): PageTimeInfo {
            return timeInfos[pageId] ?: initPageTimeInfo(pageId);
        }

        public fun clearPageTimeInfo(pageId: String) {
            timeInfos.remove(pageId);
        }
    }

}
