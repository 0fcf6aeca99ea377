/*
 * Builds the dropdown entries for one group member, showing each only when the viewer's rights
 * mask allows it. Every entry first clears menuFor, then opens a chat, hands the member to
 * granting, or launches a network call in scope. On success a call bumps version; on failure it
 * writes a note. groupAction maps action strings onto Net calls for the admin and mute entries.
 */
package com.fenterio.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.GroupPaneMenuContent(
  store: Store,
  id: String,
  m: MemberView,
  mine: Int,
  scope: CoroutineScope,
  note: MutableState<String?>,
  version: MutableIntState,
  menuFor: MutableState<String?>,
  granting: MutableState<MemberView?>,
  onOpenChat: (String) -> Unit,
) {
  DropdownMenuItem(
    text = { Text(tr("Написать")) },
    onClick =
      remember(onOpenChat, m) {
        {
          menuFor.value = null
          onOpenChat(m.nick)
        }
      },
  )
  // The label depends on m.rights, with 0 meaning no admin rights, but both labels lead to the
  // same granting state.
  if (can(mine, Rights.ADMINS)) {
    DropdownMenuItem(
      text = { Text(if (m.rights == 0) tr("Назначить админом…") else tr("Динамические права…")) },
      onClick =
        remember(m) {
          {
            menuFor.value = null
            granting.value = m
          }
        },
    )
    if (m.rights != 0) {
      DropdownMenuItem(
        text = { Text(tr("Снять админа")) },
        onClick =
          remember(scope, id, m) {
            {
              menuFor.value = null
              scope.launch { groupAction(id, m, "ungrant", version, note) }
            }
          },
      )
    }
  }
  // Mute is offered only for members with no rights, and mute versus unmute is chosen from
  // m.muted.
  if (can(mine, Rights.BAN) && m.rights == 0) {
    DropdownMenuItem(
      text = { Text(if (m.muted != 0) tr("Снять мут") else tr("Мут")) },
      onClick =
        remember(scope, id, m) {
          {
            menuFor.value = null
            scope.launch { groupAction(id, m, if (m.muted != 0) "unmute" else "mute", version, note) }
          }
        },
    )
  }
  // Kick is hidden for admins unless the viewer's mask equals Rights.ALL exactly.
  if (can(mine, Rights.BAN) && (m.rights == 0 || mine == Rights.ALL)) {
    DropdownMenuItem(
      text = { Text(tr("Кикнуть")) },
      onClick =
        remember(scope, id, m, store) {
          {
            menuFor.value = null
            scope.launch {
              if (Net.groupKick(id, m.nick)) {
                // Success refreshes store before bumping version.
                store.refresh()
                version.intValue += 1
              } else note.value = tr("Не хватает прав")
            }
          }
        },
    )
  }
  if (can(mine, Rights.BAN) && (m.rights == 0 || mine == Rights.ALL)) {
    DropdownMenuItem(
      text = { Text(tr("Забанить")) },
      onClick =
        remember(scope, id, m, store) {
          {
            menuFor.value = null
            scope.launch {
              if (Net.groupBan(id, m.nick, true)) {
                store.refresh()
                version.intValue += 1
                note.value = tr("Заблокирован")
              } else note.value = tr("Не хватает прав")
            }
          }
        },
    )
  }
}

/** Whether the [mine] rights mask holds [bit]. */
internal fun can(mine: Int, bit: Int): Boolean = mine and bit != 0

/** Grants or takes admin rights, mutes or unmutes [m]; refreshes the pane as a kick does. */
internal suspend fun groupAction(
  id: String,
  m: MemberView,
  action: String,
  version: MutableIntState,
  note: MutableState<String?>,
) {
  // Any action string other than these four yields false, so it ends in the same not-enough-rights
  // note.
  val ok = when (action) {
    "grant" -> Net.groupAdmin(id, m.nick, Rights.ADMIN)
    "ungrant" -> Net.groupAdmin(id, m.nick, 0)
    "mute" -> Net.groupMute(id, m.nick, 1)
    "unmute" -> Net.groupMute(id, m.nick, 0)
    else -> false
  }
  // Success bumps only version; store is not refreshed here.
  if (ok) version.intValue += 1 else note.value = tr("Не хватает прав")
}
