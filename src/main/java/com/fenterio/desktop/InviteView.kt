package com.fenterio.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `in` — ключевое слово Kotlin, поэтому в модели поле `inGroup` с `@SerialName("in")`. */
@Serializable
data class InviteView(
    val id: String,
    val title: String = "",
    val about: String = "",
    val members: Int = 0,
    val avatar: Boolean = false,
    @SerialName("in") val inGroup: Boolean = false,
    val channel: Boolean = false,
)
