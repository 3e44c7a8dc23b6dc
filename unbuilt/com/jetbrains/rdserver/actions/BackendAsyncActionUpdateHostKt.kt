/*
 * Turns the cached results of a suspending action update session into models for the frontend. It
 * builds three lists: action presentations, the children of each group, and the inline actions
 * that a presentation carries. Each cached entry gets a string id, and the kind of the cache key
 * decides which list the entry goes into. Groups whose children were cached but whose presentation
 * was not get their presentation computed afterwards, concurrently. An optional check on the
 * target group then logs an error when nothing came out or when a requested group has no cached
 * children.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Masks applied in turn by character position modulo 7, each XORed with the mask of the whole
 * table.
 */
private val unpackMasks: IntArray = intArrayOf(114, 78, 38, 117, 93, 21, 8)

// Splits a packed table into length-prefixed entries and unmasks each of them
private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
  // The first entry's length is passed in, and each later entry's length is the character just
  // before it; the returned index is the next free slot, so a second table can continue filling
  // the same array.
  var index = start
  var length = firstLength
  var pos = 0
  while (true) {
    val chars = packed.substring(pos, pos + length).toCharArray()
    for (i in chars.indices) {
      // The position i restarts at zero for every entry, so the mask cycle restarts with it.
      chars[i] = (chars[i].code xor (mask xor unpackMasks[i % 7])).toChar()
    }
    target[index++] = String(chars).intern()
    pos += length
    if (pos >= packed.length) return index
    length = packed[pos].code
    pos++
  }
}

/**
 * Seventeen slots, filled by two tables; the second call starts at the count returned by the
 * first.
 */
private val strings: Array<String?> = arrayOfNulls<String?>(17).also {
  val count = unpackStrings("", 'W'.code, 119, it, 0)
  unpackStrings("", 0x1a, 87, it, count)
}
/**
 * Same size as strings and indexed by the same computed slot.
 */
private val stringCache: Array<String?> = arrayOfNulls<String?>(17)
private fun decodeString(x: Int, y: Int, z: Int): String {
    // The slot comes from x, z and a fixed constant, cut to 16 bits; it must land in 0..16 for
    // both arrays.
    val hash = (x xor z xor 0xfffff961.toInt()) and 0xffff
    stringCache[hash]?.let { return it }
    val b = strings[hash]!!.toCharArray()
    // The low byte of the entry's first character picks a key from decodeKeys, with 38 used when
    // that index is outside the table.
    val hash_cd = (if (b[0].code and 0xff < decodeKeys.size) decodeKeys[b[0].code and 0xff] else 38)
    // Two running keys come from the low and second bytes of y xor z, minus the picked key, and
    // are wrapped into 0..255; for example, a low byte of 10 with a key of 20 gives -10, which
    // becomes 246.
    var d0 = (((y xor z) and 0xFF) - hash_cd).let { if (it >= 0) it else it + 256 }
    var d1 = ((((y xor z) and 0xFFFF) ushr 8) - hash_cd).let { if (it >= 0) it else it + 256 }
    for (i in b.indices) {
        var c = b[i]
        if (i % 2 == 0) { // odd symbol (counting from 1)
            b[i] = (c.code xor d0).toChar()
            c = b[i]
            // Rotates the 8-bit key right by 3 and XORs in the decoded character, so each key
            // depends on the previous decoded character at the same parity.
            d0 = (((d0 ushr 3) or (d0 shl 5)) xor c.code) and 0xFF
        } else { // even symbol
            b[i] = (c.code xor d1).toChar()
            c = b[i]
            d1 = (((d1 ushr 3) or (d1 shl 5)) xor c.code) and 0xFF
        }
    }
    val result = String(b).intern()
    // Later calls that reach the same slot return the cached value at once, so y and z only matter
    // on the first call for that slot.
    stringCache[hash] = result
    return result
}

private val decodeKeys: IntArray = intArrayOf(189, 21, 29, 253, 135, 241, 62, 226, 11, 139, 57, 10, 128, 136, 179, 83, 146, 162, 194, 234, 134, 2, 208, 30, 251, 172, 123, 46, 163, 56, 228, 111, 149, 222, 41, 150, 99, 132, 155, 124, 68, 160, 144, 82, 120, 14, 180, 252, 109, 45, 131, 137, 213, 105, 138, 87, 161, 145, 157, 50, 0, 207, 4, 36, 221, 70, 5, 89, 169, 80, 53, 88, 42, 22, 178, 60, 64, 206, 203, 49, 51, 37, 164, 1, 3, 212, 39, 158, 239, 167, 31, 191, 230, 248, 130, 44, 69, 13, 243, 223, 102, 140, 96, 215, 122, 159, 66, 74, 78, 156, 165, 77, 85, 187, 35, 15, 108, 186, 12, 174, 198, 7, 97, 142, 219, 254, 185, 25, 255, 27, 211, 170, 188, 47, 171, 201, 121, 52, 95, 106, 33, 216, 225, 168, 100, 184, 209, 71, 91, 195, 114, 75, 244, 72, 133, 81, 143, 141, 176, 182, 129, 34, 24, 43, 166, 23, 202, 6, 116, 183, 118, 229, 196, 84, 220, 236, 65, 246, 76, 112, 210, 48, 240, 245, 67, 197, 92, 101, 153, 28, 94, 54, 90, 249, 231, 242, 98, 17, 233, 151, 217, 110, 199, 61, 193, 58, 147, 55, 117, 103, 232, 177, 224, 175, 107, 218, 250, 115, 192, 113, 86, 125, 8, 104, 204, 9, 238, 173, 181, 227, 214, 205, 19, 237, 127, 79, 148, 63, 119, 154, 126, 59, 235, 16, 32, 18, 40, 152, 190, 200, 73, 93, 20, 26, 247)

private val LOG: Logger = logger<BackendAsyncActionHost>()

private val CompositeIdWrapperGroupKey: Key<MutableList<AnAction>> = Key.create<MutableList<AnAction>>(decodeString(-425672461, -425665374, 425671069));

/**
 * Casts updateSession to SuspendingUpdateSessionInternal and session to ComponentManagerEx, so any
 * other implementation throws a ClassCastException. Returns the presentations, the group children
 * and the inline groups, in that order.
 */
internal suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  val idsHolder: DynamicActionsIdHolder = (session as ComponentManagerEx).getServiceAsync(DynamicActionsIdHolder::class.java)

  // Ids that already have a cached presentation, so the second pass fills in only the ones that
  // are missing.
  val actionIds = HashSet<String>()

  // Holds only the group entries; it is used to compute missing presentations and by the target
  // group check.
  val idToAction: HashMap<String, AnAction> = HashMap()

  val presentations = ArrayList<ActionIdAndPresentationModel>()
  val groups = ArrayList<GroupIdAndChildrenModel>()
  val inlineGroups = ArrayList<GroupIdAndChildrenModel>()

  (updateSession as SuspendingUpdateSessionInternal).visitCaches { action, key, value ->
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) return@visitCaches

    // Frontend-only actions are dropped here, and they are also filtered out of group children
    // below.
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) {
      return@visitCaches
    }

    // Id precedence is the provider id, then the merge id, then an id created by the holder.
    val actionId = (BackendActionIdProvider.getId(action, session)
                    ?: (action as? ActionWithMergeId)?.mergeId)
                   ?: idsHolder.getOrCreateId(action)

    if (key == decodeString(-1020414401, 1020411820, 1020415829)) {
      value as Presentation
      val presentationModel = value.toModel(action)
      presentations.add(ActionIdAndPresentationModel(actionId, presentationModel))
      actionIds.add(actionId)

      // A presentation without inline actions ends handling of the entry here, after its
      // presentation has been recorded.
      val inlineActions = value.getClientProperty(ActionUtil.INLINE_ACTIONS) as List<AnAction>? ?: return@visitCaches
      // Children for which createModel returns null are left out of the inline group.
      inlineGroups.add(GroupIdAndChildrenModel(actionId, inlineActions.mapNotNull { converter.createModel(it, options) }))
    } else if (key == decodeString(-1020414408, 1020421417, 1020415829)) {
      value as List<AnAction>
      val children = value.mapNotNull {
        if ((it as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) return@mapNotNull null
        converter.createModel(it, options)
      }
      groups.add(GroupIdAndChildrenModel(actionId, children))
      // Each id added to groups is also put here, so the getValue call below finds it.
      idToAction[actionId] = action
    }
  }

  // groups whose presentation is not among the cached ones
  coroutineScope {
    // For every group id without a presentation, asks updateSession for the group's presentation
    // concurrently and appends the results once all of them finish.
    presentations.addAll(groups
      .filter { !actionIds.contains(it.id) }
      .map { model ->
        async {
          val group = idToAction.getValue(model.id)
          ActionIdAndPresentationModel(model.id, updateSession.presentation(group).toModel(group))
        }
      }
      .awaitAll())
  }

  // The check runs only when the caller names a target group.
  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentations, groups, idToAction)
  }

  return Triple(presentations, groups, inlineGroups)
}

private fun checkResultForTargetGroup(
  targetGroup: ActionGroup,
  clientAppSession: ClientAppSession,
  presentations: List<ActionIdAndPresentationModel>,
  groups: List<GroupIdAndChildrenModel>,
  idToAction: HashMap<String, AnAction>,
) {
  // Nothing at all was collected; the log names the group's class and its id, preferring the
  // composite wrapper's own id.
  if (presentations.isEmpty() && groups.isEmpty()) {
    val id = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, clientAppSession)
    LOG.error(decodeString(1974872342, -1974867127, -1974873996) + targetGroup::class.java.name + decodeString(1974872337, -1974881823, -1974873996) + id)
  }
  else {
    ((targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)).asSequence()
      .filterIsInstance<ActionGroup>()
      .mapNotNull {
        val id = BackendActionIdProvider.getId(it, clientAppSession)
        // A group counts as missing when its id has no cached children; a null id also finds no
        // entry, so it maps to null and is dropped.
        if (idToAction[id] == null) return@mapNotNull id
        null
      }
      .joinToString(separator = decodeString(1974872339, 1974880825, -1974873996))
      .takeIf { it.isNotEmpty() }
      ?.run {
        LOG.error(decodeString(1974872338, 1974866686, -1974873996) + this)
      }
  }
}
