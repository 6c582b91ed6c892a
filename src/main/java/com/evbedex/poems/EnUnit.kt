package com.evbedex.poems

/** 一个英语单元：含单词列表 */
data class EnUnit(
    val grade: Int,
    val vol: String,
    val module: Int?,
    val unitNo: Int,
    val unit: String,
    val unitName: String,
    val words: List<Word>
)
