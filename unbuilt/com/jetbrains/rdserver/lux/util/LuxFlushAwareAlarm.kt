/*
 * Watches a window adapter for draw operations that pile up without a flush, and on a timer logs
 * its rendering state, tries to repair it and forces a flush. The alarm reschedules its own
 * inspect step, so one periodic loop runs per instance, tied to the adapter's disposable. Callers
 * report flushes through notifyFlush, which updates the shared timestamp that each inspection
 * compares against. Setting names and many literals are stored in packed form in the companion and
 * decoded lazily through decrypt, which relies on the packed table being built first.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.lang.reflect.InvocationTargetException
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class LuxFlushAwareAlarm(
  private val adapter: LuxComponentAdapter
) : Alarm(adapter.disposable) {

  /**
   * Starts at construction time, so the first inspection measures from creation until notifyFlush
   * is called.
   */
  private var lastFlushTime: Instant = Instant.now()

  init {
    // a non-null guard value prevents the first scheduling
    if (flowGuard() == null && flushAwareEnabled) {
      // The first check waits the longer initial delay (2000 ms by default) before switching to
      // the regular interval.
      schedule(flushAwareFirstFlushDelayMs)
    }
  }

  /**
   * Must be called on every real flush; otherwise inspect sees a growing gap and treats collected
   * operations as stale.
   */
  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  private fun inspect() {
    val guard = flowGuard()
    val now = Instant.now()
    // Example: a flush 350 ms ago gives 350, which exceeds the default 100 ms interval and lets
    // the recovery branch run.
    val millisSinceLastFlush = now.toEpochMilli() - lastFlushTime.toEpochMilli()
    val drawOperationsCollected = adapter.drawOperationsCollected()
    val bound = adapter.isBound
    // with a guard value set, only an unbound adapter is rescheduled
    if (guard != null) {
      if (!bound) {
        schedule(flushAwareIntervalMs)
      }
      // Returns before the inspection below, so nothing is logged, repaired or flushed while a
      // guard value exists.
      return
    }

    // All three conditions are needed: a bound adapter, pending draw operations, and a gap longer
    // than one interval since the last flush.
    if (bound && drawOperationsCollected > 0 && millisSinceLastFlush > flushAwareIntervalMs) {
      val window = adapter.window
      val rootPane = (window as RootPaneContainer).getRootPane()
      val mgr = RepaintManager.currentManager(window)!!
      val managerPropertyName = decrypt(41747991, -41755274, INSPECT_KEY.toInt())
      // The property is looked up by name on the runtime class of the repaint manager, and
      // isAccessible opens it for reading.
      val managerProperty = mgr::class.memberProperties.firstOrNull { it.name == managerPropertyName }
      managerProperty?.isAccessible = true
      // The double-bang throws if the property is not found or holds null.
      val managerPropertyValue = (managerProperty as KProperty1<Any, *>?)?.get(mgr)!!
      // Only the simple class name is kept; it is logged and compared against an expected name
      // before the manager's field is replaced.
      val valueClassName = managerPropertyValue::class.java.name.split(".").last()
      val bs = window.bufferStrategy
      val vsync = SwingUtilities3.isVsyncRequested(window)
      // Null when there is no root pane, the property is missing, or its value is not a Boolean,
      // and a null here later skips the root pane repair.
      val rootPaneFlag = (rootPane?.let {
        val flagName = decrypt(41747985, 41767295, INSPECT_KEY.toInt())
        ((it::class.memberProperties.firstOrNull { property -> property.name == flagName }
          .also { property -> property?.isAccessible = true }) as KProperty1<Any, *>?)?.get(it) as? Boolean
      })

      if (flushAwareInformEnabled) {
        // The extra text appears in the message only when a forced flush will follow.
        val forceFlushText = if (flushAwareForceFlush) decrypt(41747984, 41750716, INSPECT_KEY.toInt()) else ""
        val msg = (decrypt(41747987, 41769291, INSPECT_KEY.toInt()) + millisSinceLastFlush +
          decrypt(41747986, -41758773, INSPECT_KEY.toInt()) + drawOperationsCollected +
          decrypt(41747997, -41772725, INSPECT_KEY.toInt()) + forceFlushText +
          decrypt(41747996, -41764768, INSPECT_KEY.toInt()) + valueClassName +
          decrypt(41747999, 41751298, INSPECT_KEY.toInt()) + bs +
          decrypt(41747998, 41761495, INSPECT_KEY.toInt()) + vsync +
          decrypt(41747993, -41768564, INSPECT_KEY.toInt()) + rootPaneFlag +
          decrypt(41747992, 41777530, INSPECT_KEY.toInt())).trimIndent()
        Companion.logger.warn(msg)
      }
      // Each repair step is logged before its condition is checked, and the three checks run
      // independently in a fixed order.
      if (flushAwareAutoRecovery) {
        Companion.logger.info(decrypt(41747995, -41758724, INSPECT_KEY.toInt()))
        Companion.logger.info(decrypt(41747994, 41773380, INSPECT_KEY.toInt()))
        if (valueClassName != decrypt(41747973, 41769873, INSPECT_KEY.toInt())) {
          Companion.logger.info(decrypt(41747972, -41757710, INSPECT_KEY.toInt()))
          // A no-argument declared constructor of a class named at run time is fetched, then
          // passed to two reflected methods in turn.
          val constructor = Class.forName(decrypt(41747975, -41767905, INSPECT_KEY.toInt())).getDeclaredConstructor()
          val preparingArguments = MethodLookup.arguments(true)
          val preparingMethod = MethodLookup.method(8311903991037055136L, INSPECT_KEY)
          try {
            preparingMethod.invoke(constructor, *preparingArguments)
          } catch (e: InvocationTargetException) {
            // Rethrowing the wrapped cause makes the caller see the real exception instead of the
            // reflection wrapper.
            throw e.targetException
          }
          val creatingArguments = MethodLookup.arguments(*emptyArray<Any>())
          val creatingMethod = MethodLookup.method(8337101732342359865L, INSPECT_KEY)
          val createdObject = try {
            creatingMethod.invoke(constructor, *creatingArguments)
          } catch (e: InvocationTargetException) {
            throw e.targetException
          }
          // The object produced by the second reflected call replaces a field of the repaint
          // manager.
          setField(mgr, decrypt(41747974, 41764130, INSPECT_KEY.toInt()), createdObject)
        }
        Companion.logger.info(decrypt(41747969, -41765226, INSPECT_KEY.toInt()))
        if (bs == null) {
          Companion.logger.info(decrypt(41747968, 41778227, INSPECT_KEY.toInt()))
          // Two buffers give the window double buffering when it had no buffer strategy.
          window.createBufferStrategy(2)
        }
        Companion.logger.info(decrypt(41747971, 41764730, INSPECT_KEY.toInt()))
        if (!vsync) {
          Companion.logger.info(decrypt(41747970, 41750101, INSPECT_KEY.toInt()))
          SwingUtilities3.setVsyncRequested(window, true)
        }
        Companion.logger.info(decrypt(41747981, -41779078, INSPECT_KEY.toInt()))
        // Only an explicit false triggers the fix, and a null flag leaves the root pane untouched.
        if (rootPaneFlag == false) {
          Companion.logger.info(decrypt(41747980, 41775961, INSPECT_KEY.toInt()))
          setField(rootPane, decrypt(41747983, -41759935, INSPECT_KEY.toInt()), true)
        }
      }
      if (flushAwareForceFlush) {
        // Flushes even when no repair ran, as long as the forced flush setting is on.
        adapter.flush()
      }
    }

    // Rescheduling stops once the alarm is disposed, which ends the periodic loop.
    if (!isDisposed) {
      schedule(flushAwareIntervalMs)
    }
  }

  private fun schedule(delayMillis: Int) {
    // ModalityState.any lets the request run while modal dialogs are open.
    this.addRequest(this::inspect, delayMillis, ModalityState.any())
  }

  companion object {
    private const val STATIC_KEY = 132001264221283L
    private const val INSPECT_KEY = 133801157947837L

    // masks applied to the characters of each packed chunk, by position
    private val CHUNK_MASKS = intArrayOf(89, 47, 113, 51, 19, 83, 32)

    // seed per first character of a packed string
    private val SEED_TABLE = intArrayOf(
      231, 162, 168, 68, 172, 144, 214, 248, 177, 221, 235, 139, 82, 39, 122, 133,
      131, 106, 145, 159, 48, 229, 71, 124, 150, 3, 23, 238, 252, 94, 161, 84,
      174, 153, 184, 246, 115, 196, 75, 102, 203, 80, 11, 193, 151, 239, 197, 93,
      30, 189, 247, 140, 20, 78, 61, 83, 255, 208, 222, 111, 24, 6, 134, 19,
      178, 57, 50, 173, 28, 64, 200, 170, 41, 117, 123, 25, 207, 148, 10, 242,
      205, 2, 17, 194, 91, 127, 202, 154, 210, 67, 160, 86, 42, 62, 137, 73,
      89, 234, 183, 223, 212, 32, 245, 107, 206, 218, 35, 143, 192, 204, 128, 18,
      51, 152, 38, 129, 147, 63, 164, 0, 109, 249, 176, 179, 201, 77, 100, 66,
      187, 52, 36, 29, 213, 76, 120, 142, 240, 228, 253, 241, 166, 26, 95, 4,
      33, 114, 175, 70, 195, 237, 85, 105, 215, 191, 104, 236, 136, 27, 37, 230,
      244, 53, 47, 155, 9, 92, 72, 126, 110, 88, 220, 217, 15, 108, 112, 130,
      209, 138, 181, 60, 56, 225, 146, 199, 254, 34, 226, 171, 44, 8, 13, 135,
      243, 180, 45, 216, 141, 125, 58, 182, 118, 103, 7, 5, 1, 79, 224, 233,
      46, 116, 250, 149, 167, 232, 113, 97, 163, 16, 74, 81, 157, 198, 211, 119,
      132, 49, 43, 12, 165, 31, 227, 219, 190, 40, 101, 22, 21, 121, 90, 98,
      55, 156, 99, 69, 96, 186, 169, 14, 185, 87, 65, 188, 54, 59, 251, 158
    )

    /**
     * Must be initialized before any decrypt call, because the key and setting fields below decode
     * from this table during companion initialization.
     */
    private val packedStrings: Array<String?> = unpackStrings()
    /**
     * Caches decoded values by slot, so each packed string is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    private val FLUSH_AWARE_ENABLED_KEY = decrypt(-260650007, 260660094, STATIC_KEY.toInt())
    private val FLUSH_AWARE_INFORM_KEY = decrypt(-260650008, -260648618, STATIC_KEY.toInt())
    private val FLUSH_AWARE_INTERVAL_KEY = decrypt(-260650001, -260664778, STATIC_KEY.toInt())
    private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decrypt(-260650002, -260652695, STATIC_KEY.toInt())
    private val FLUSH_AWARE_FORCE_FLUSH_KEY = decrypt(-260650003, 260648095, STATIC_KEY.toInt())
    private val FLUSH_AWARE_AUTO_RECOVERY = decrypt(-260650004, 260655862, STATIC_KEY.toInt())

    /**
     * A missing setting falls back to true, and a present value that is not "true" (ignoring case)
     * turns the feature off.
     */
    private val flushAwareEnabled =
      lookupSetting(decrypt(-260650032, -260668209, STATIC_KEY.toInt()))?.toBoolean() ?: true
    private val flushAwareInformEnabled =
      lookupSetting(decrypt(-260650025, 260640904, STATIC_KEY.toInt()))?.toBoolean() ?: true
    /**
     * A non-numeric value falls back to 100 ms, as with the initial delay default of 2000 ms
     * below.
     */
    private val flushAwareIntervalMs =
      lookupSetting(decrypt(-260650026, 260667627, STATIC_KEY.toInt()))?.toIntOrNull() ?: 100
    private val flushAwareFirstFlushDelayMs =
      lookupSetting(decrypt(-260650027, -260641577, STATIC_KEY.toInt()))?.toIntOrNull() ?: 2000
    private val flushAwareForceFlush =
      lookupSetting(decrypt(-260650028, 260640382, STATIC_KEY.toInt()))?.toBoolean() ?: true
    private val flushAwareAutoRecovery =
      lookupSetting(decrypt(-260650005, -260664863, STATIC_KEY.toInt()))?.toBoolean() ?: true

    private val logger: Logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)

    // reads a setting value through the reflective method table
    private fun lookupSetting(name: String): String? {
      val arguments = MethodLookup.arguments(name)
      // Invoking with a null receiver requires the looked-up method to be static.
      val method = MethodLookup.method(-4779908829030718529L, STATIC_KEY)
      try {
        return method.invoke(null, *arguments) as String?
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // splits the two packed blobs into length-prefixed chunks and unmasks each one
    private fun unpackStrings(): Array<String?> {
      // Holds up to 40 entries, matching the cache size used by decrypt.
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var blob = ""
      var key = 29
      var chunkLength = 7
      var position = -1
      var secondBlob = false
      while (true) {
        position++
        strings[count++] = unmask(blob.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position < blob.length) {
          // The character right after a chunk holds the length of the next chunk.
          chunkLength = blob[position].code
        } else if (!secondBlob) {
          secondBlob = true
          blob = ""
          key = 95
          chunkLength = 25
          position = -1
        } else {
          return strings
        }
      }
    }

    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        // The mask for each character combines the blob key with a position mask that repeats
        // every seven characters.
        chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }

    // decodes a packed string once and caches the result
    private fun decrypt(index: Int, salt: Int, key: Int): String {
      // The slot must fall between 0 and 39, or the array access throws.
      val slot = (index xor key xor 0x77a8) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = packedStrings[slot]!!.toCharArray()
        // The seed depends only on the low byte of the first packed character.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = salt xor key
        // Adding 256 keeps the mask in 0..255, for example 10 - 200 = -190 becomes 66.
        var evenMask = (mixed and 0xff) - seed
        if (evenMask < 0) {
          evenMask += 256
        }
        // The odd mask starts from the second byte of the mixed value, so even and odd positions
        // are unmasked by separate streams.
        var oddMask = ((mixed and 0xffff) ushr 8) - seed
        if (oddMask < 0) {
          oddMask += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenMask).toChar()
            // Each decoded character feeds back into the next mask through a 3-bit rotation, so
            // every position depends on the ones before it of the same parity.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Storing the interned result means later calls with the same slot skip decoding and
        // return the same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
