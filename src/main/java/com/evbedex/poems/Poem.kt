package com.evbedex.poems

/** 一首诗 */
data class Poem(
    val id: Int,
    val grade: Int,
    val vol: String,
    val seq: Int,
    val unit: String,
    val title: String,
    val author: String,
    val dynasty: String,
    val lines: List<String>
)
