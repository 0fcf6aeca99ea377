/*
 * Supplies the app's color theme, a few display formatters and a parser for bot button rows. Three
 * fixed palettes feed pick, which blends Dark toward Light by MeowPalette.mix and then toward
 * NewYear by MeowPalette.festiveMix. The Meow* getters expose the blended result one color at a
 * time. MeowTheme animates both blend factors when the light or festive flags change, and maps the
 * blended colors into a Material color scheme. The remaining functions are standalone helpers for
 * times, presence, nicknames and button JSON.
 */
package com.fenterio.desktop

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Calendar
import java.util.Date
import androidx.compose.ui.graphics.lerp

/**
 * pick returns Dark's colors when mix is 0 or below, and Light's colors when mix is 1 or above.
 */
private val Dark = Palette(
    Color(0xFF0B0B0B), Color(0xFF141414), Color(0xFF1E1E1E), Color(0xFF2A2A2A),
    Color(0xFFE8B923), Color(0xFFFFD54F), Color(0xFFB8860B), Color(0xFF1A1400),
    Color(0xFFF2F2F2), Color(0xFF9A9A9A), Color(0xFF6A6A6A), Color(0xFFFF5A5A),
    Color(0xFF4CD964), Color(0xFF8E1A1A),
)
private val Light = Palette(
    Color(0xFFFFFFFF), Color(0xFFF3F3F6), Color(0xFFFFFFFF), Color(0xFFE2E2E8),
    Color(0xFFF57C00), Color(0xFFFF9E40), Color(0xFFD95F00), Color(0xFFFFFFFF),
    Color(0xFF141414), Color(0xFF6E6E76), Color(0xFFA3A3AA), Color(0xFFE5484D),
    Color(0xFF2FB84F), Color(0xFFFFE1E1), Color(0xFFECECF1), Color(0x1A000000),
)

private val NewYear = Palette(                       // festive palette
    Color(0xFF0A1426), Color(0xFF101E36), Color(0xFF172A4A), Color(0xFF213A60),
    Color(0xFFE8394F), Color(0xFFFF6E80), Color(0xFFB71E36), Color(0xFFFFFFFF),
    Color(0xFFF3F6FF), Color(0xFFA2B3D1), Color(0xFF6E81A3), Color(0xFFFF6B6B),
    Color(0xFF5BE38A), Color(0xFF8E1A1A), Color(0xFF1B2E50),
)

/** Base palette with festive override mixed in smoothly by festiveMix. */
private inline fun pick(f: (Palette) -> Color): Color {
    val mix = MeowPalette.mix
    // Exact endpoints skip lerp; at mix 0.25 each color sits a quarter of the way from Dark to
    // Light.
    val base = when {
        mix <= 0f -> f(Dark)
        mix >= 1f -> f(Light)
        else -> lerp(f(Dark), f(Light), mix)
    }
    val festiveMix = MeowPalette.festiveMix
    // The festive blend is applied on top of the already blended base, so at festiveMix 1 NewYear
    // replaces whatever Dark/Light mix is in effect.
    return when {
        festiveMix <= 0f -> base
        festiveMix >= 1f -> f(NewYear)
        else -> lerp(base, f(NewYear), festiveMix)
    }
}

// Mixing Dark ↔ Light by MeowPalette.mix lets the theme fade instead of snap.
val MeowBlack     get() = pick { it.black }
/**
 * Each of these getters runs pick on every read, so callers get the color for the current mix
 * values rather than a stored one.
 */
val MeowSurface   get() = pick { it.surface }
val MeowSurfaceHi get() = pick { it.surfaceHi }
val MeowDivider   get() = pick { it.divider }
val MeowGold      get() = pick { it.gold }
val MeowGoldBright get() = pick { it.goldBright }
val MeowGoldDeep  get() = pick { it.goldDeep }
val MeowOnGold    get() = pick { it.onGold }
val MeowText      get() = pick { it.text }
val MeowTextDim   get() = pick { it.textDim }
val MeowTextFaint get() = pick { it.textFaint }
val MeowDanger    get() = pick { it.danger }
val MeowOnline    get() = pick { it.online }
val MeowFail      get() = pick { it.fail }
val MeowBubbleIn  get() = pick { it.bubble }
val MeowBubbleEdge get() = pick { it.edge }

@Composable
fun MeowTheme(content: @Composable () -> Unit) {
    // Flipping `light` starts one animation of MeowPalette.mix, so every
    // color in the UI transitions in lockstep.
    val light = MeowPalette.light
    val festive = MeowPalette.festive
    // Keying on festive restarts the effect when the flag changes and cancels any fade in
    // progress. Starting from the current festiveMix lets a reversed toggle continue from where
    // the fade stopped rather than jumping.
    LaunchedEffect(festive) {
        // Festive cross-fade.
        animate(
            MeowPalette.festiveMix, if (festive) 1f else 0f, 0f,
            tween(650)
        ) { v, _ -> MeowPalette.festiveMix = v }
    }
    LaunchedEffect(light) {
        // The light fade uses 650 ms with an explicit cubic easing, while the festive fade uses
        // tween's default easing.
        val spec = tween<Float>(650, 0, CubicBezierEasing(0.4f, 0f, 0.2f, 1f))
        animate(MeowPalette.mix, if (light) 1f else 0f, 0f, spec) { v, _ -> MeowPalette.mix = v }
    }

    // The base scheme switches instantly with light. The slots overridden below follow the
    // animated tokens, and any slot not listed takes the base value at once.
    val base = if (light) lightColorScheme() else darkColorScheme()
    // Animated Material scheme built from the lerped tokens.
    val scheme = base.copy(
        primary = MeowGold, onPrimary = MeowOnGold, secondary = MeowGoldBright,
        background = MeowBlack, onBackground = MeowText,
        surface = MeowSurface, onSurface = MeowText,
        surfaceVariant = MeowSurfaceHi, onSurfaceVariant = MeowTextDim,
        outline = MeowDivider,
        surfaceContainer = MeowSurface, surfaceContainerHigh = MeowSurface,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Non-positive timestamps render as an empty string.
 */
fun clock(ts: Long): String = if (ts <= 0) "" else localizedDate("HH:mm", Date(ts))
/**
 * Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
 */
fun countdown(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/** Russian presence phrasing. */
fun presenceText(online: Boolean, lastSeen: Long): String = when {
    online -> tr("в сети")
    // The sentinels -1 and -2 must be tested before the general non-positive case, which would
    // otherwise swallow them.
    lastSeen == -1L -> tr("был(а) недавно")
    lastSeen == -2L -> tr("был(а) давно")
    lastSeen <= 0L -> tr("не в сети")
    else -> {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = lastSeen }
        val d = Date(lastSeen)
        // Same day means an equal year and day-of-year in the local calendar; a time from
        // yesterday falls to the branch that adds the date.
        val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        if (sameDay) trf("был(а) в %s", localizedDate("HH:mm", d))
        else trf("был(а) %s в %s", localizedDate("d MMM", d), localizedDate("HH:mm", d))
    }
}

/**
 * Only the space character is replaced, after trimming: " a  b " becomes "a__b".
 */
fun handle(nick: String): String = nick.trim().replace(" ", "_")

/** Parse button pairs from a message's `buttons` JSON array,
 *  serialized as [[first, second], ...]. Rows with fewer than two
 *  entries are skipped. */
fun JsonObject.botButtons(): List<Pair<String, String>> {
    // A missing or non-array buttons field yields an empty list.
    val arr = this["buttons"] as? JsonArray ?: return emptyList()
    // Entries that are not arrays are dropped too.
    return arr.mapNotNull { btn ->
        val row = btn as? JsonArray ?: return@mapNotNull null
        if (row.size < 2) return@mapNotNull null
        // Only the first two entries of a row are read, and jsonPrimitive throws if either one is
        // not a primitive.
        row[0].jsonPrimitive.content to row[1].jsonPrimitive.content
    }
}
