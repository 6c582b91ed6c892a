package com.evbedex.poems

/**
 * 诗词匹配：把孩子语音识别的文字与目标诗句做宽松比对。
 * 策略：转小写、去标点符号空格 → 最长公共子序列相似度 ≥ threshold 判定通过。
 */
object PoemMatcher {

    /**
     * For example, "Hello, World!" becomes "helloworld".
     */
    fun normalize(s: String): String =
        s.lowercase().replace(Regex("[\\p{P}\\p{S}\\s]"), "")

    /** 相似度 = LCS长度 / 目标长度；识别结果包含目标时为 1。返回 [0,1] */
    fun similarity(target: String, recognized: String): Double {
        val t = normalize(target)
        val r = normalize(recognized)
        if (t.isEmpty() || r.isEmpty()) return 0.0
        // Only a result that holds the whole target scores a full match; a part of it is scored by LCS.
        if (r.contains(t)) return 1.0
        val l = lcsLength(t, r)
        // For example, target 床前明月光 and recognized 床前明光 share 4 characters, giving 4/5 = 0.8.
        return l.toDouble() / t.length
    }

    /** 是否算读对。threshold 可调 */
    fun hit(target: String, recognized: String, threshold: Double = 0.7): Boolean {
        val s = similarity(target, recognized)
        if (s >= threshold) return true
        // 目标至少 2 个字且被识别结果完整包含时也放行
        val t = normalize(target); val r = normalize(recognized)
        if (t.length >= 2 && r.contains(t)) return true
        return false
    }

    private fun lcsLength(a: String, b: String): Int {
        val m = a.length; val n = b.length
        val dp = Array(m + 1) { IntArray(n + 1) }
        for (i in 1..m) for (j in 1..n) {
            // dp[i][j] is the LCS length of the first i chars of a and the first j of b.
            dp[i][j] = if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1] + 1
                       else maxOf(dp[i - 1][j], dp[i][j - 1])
        }
        return dp[m][n]
    }
}
