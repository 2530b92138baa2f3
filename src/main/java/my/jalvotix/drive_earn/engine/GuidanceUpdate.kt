/*
 * Carries one guidance snapshot (position, speed, remaining route, next maneuver, display strings
 * and optional curve, camera, rest, incident, lane and exit details) between the engine and the
 * platform side. Its companion fromList decodes a positional list and toList encodes one, and both
 * use the same 42 slots in declaration order, so a field can only be added, removed or moved by
 * changing both together. equals and hashCode replace the data-class versions and run over the
 * same fields, so they must also change whenever the field list does.
 */
package my.jalvotix.drive_earn.engine

/**
 * One guidance update exchanged with the engine over Pigeon, serialized as a flat
 * list in field order.
 */
data class GuidanceUpdate (
  val lat: Double,
  val lon: Double,
  val heading: Double? = null,
  val speedKmh: Double,
  val state: String,
  val remainingMeters: Double,
  val remainingSeconds: Double,
  val metersToNext: Double,
  val nextType: Long? = null,
  val nextStreet: String,
  val progress: Double,
  val weakSignal: Boolean,
  val nextText: String,
  val nextIcon: String,
  val toNextText: String,
  val timeText: String,
  val distanceText: String,
  val nextExit: Long? = null,
  val limitKph: Long? = null,
  val overLimit: Boolean? = null,
  val curveText: String? = null,
  val curveMeters: Long? = null,
  val curveAdvisoryKmh: Long? = null,
  val curveLevel: String? = null,
  val cameraMeters: Long? = null,
  val nextRestName: String? = null,
  val nextRestMeters: Long? = null,
  val incidentText: String? = null,
  val incidentKind: String? = null,
  val incidentMeters: Long? = null,
  val promptIncidentId: String? = null,
  val promptText: String? = null,
  val junctionSide: String? = null,
  val junctionLadder: List<String>? = null,
  val lanes: List<String>? = null,
  val pictureKind: String? = null,
  val pictureSide: String? = null,
  val pictureLanes: List<String>? = null,
  val exitNumber: String? = null,
  val exitRoad: String? = null,
  val exitToward: String? = null,
  val camPath: List<Double>? = null
) {
  /**
   * Decoding lives in the companion so the receiving side can build an instance straight from the
   * raw list without having one already.
   */
  companion object {
    /**
     * The list must have at least 42 entries, or indexing throws IndexOutOfBoundsException, and
     * entries past index 41 are never read; each slot is cast to the type its field declares, so a
     * wrong type or order fails here rather than later.
     */
    fun fromList(pigeonVar_list: List<Any?>): GuidanceUpdate {
      // A non-null cast such as `as Double` throws if the slot holds null, so slots 0, 1, 3 to 7
      // and 9 to 16 must always be filled by the sender.
      val lat = pigeonVar_list[0] as Double
      val lon = pigeonVar_list[1] as Double
      // A nullable cast accepts null or a Double, so a missing heading becomes null; any other
      // type in the slot still throws ClassCastException.
      val heading = pigeonVar_list[2] as Double?
      val speedKmh = pigeonVar_list[3] as Double
      val state = pigeonVar_list[4] as String
      val remainingMeters = pigeonVar_list[5] as Double
      val remainingSeconds = pigeonVar_list[6] as Double
      val metersToNext = pigeonVar_list[7] as Double
      val nextType = pigeonVar_list[8] as Long?
      val nextStreet = pigeonVar_list[9] as String
      val progress = pigeonVar_list[10] as Double
      // The signal flag is required, so a null here fails the decode even though overLimit at slot
      // 19 may be null.
      val weakSignal = pigeonVar_list[11] as Boolean
      val nextText = pigeonVar_list[12] as String
      val nextIcon = pigeonVar_list[13] as String
      val toNextText = pigeonVar_list[14] as String
      val timeText = pigeonVar_list[15] as String
      val distanceText = pigeonVar_list[16] as String
      // From here on every slot is nullable; `as Long?` accepts null or a Long but not a boxed
      // Int, so integral values must arrive as Long.
      val nextExit = pigeonVar_list[17] as Long?
      val limitKph = pigeonVar_list[18] as Long?
      val overLimit = pigeonVar_list[19] as Boolean?
      val curveText = pigeonVar_list[20] as String?
      val curveMeters = pigeonVar_list[21] as Long?
      val curveAdvisoryKmh = pigeonVar_list[22] as Long?
      val curveLevel = pigeonVar_list[23] as String?
      val cameraMeters = pigeonVar_list[24] as Long?
      val nextRestName = pigeonVar_list[25] as String?
      val nextRestMeters = pigeonVar_list[26] as Long?
      val incidentText = pigeonVar_list[27] as String?
      val incidentKind = pigeonVar_list[28] as String?
      val incidentMeters = pigeonVar_list[29] as Long?
      val promptIncidentId = pigeonVar_list[30] as String?
      val promptText = pigeonVar_list[31] as String?
      val junctionSide = pigeonVar_list[32] as String?
      val junctionLadder = pigeonVar_list[33] as List<String>?
      val lanes = pigeonVar_list[34] as List<String>?
      val pictureKind = pigeonVar_list[35] as String?
      val pictureSide = pigeonVar_list[36] as String?
      val pictureLanes = pigeonVar_list[37] as List<String>?
      val exitNumber = pigeonVar_list[38] as String?
      val exitRoad = pigeonVar_list[39] as String?
      val exitToward = pigeonVar_list[40] as String?
      val camPath = pigeonVar_list[41] as List<Double>?
      return GuidanceUpdate(lat, lon, heading, speedKmh, state, remainingMeters, remainingSeconds, metersToNext, nextType, nextStreet, progress, weakSignal, nextText, nextIcon, toNextText, timeText, distanceText, nextExit, limitKph, overLimit, curveText, curveMeters, curveAdvisoryKmh, curveLevel, cameraMeters, nextRestName, nextRestMeters, incidentText, incidentKind, incidentMeters, promptIncidentId, promptText, junctionSide, junctionLadder, lanes, pictureKind, pictureSide, pictureLanes, exitNumber, exitRoad, exitToward, camPath)
    }
  }
  /**
   * Writes the fields in the exact index order fromList reads, so for a list built here,
   * fromList(x.toList()) rebuilds an object equal to x.
   */
  fun toList(): List<Any?> {
    // listOf keeps null entries in place, so absent optional values still hold their slot and the
    // list always has 42 entries.
    return listOf(
      lat,
      lon,
      heading,
      speedKmh,
      state,
      remainingMeters,
      remainingSeconds,
      metersToNext,
      nextType,
      nextStreet,
      progress,
      weakSignal,
      nextText,
      nextIcon,
      toNextText,
      timeText,
      distanceText,
      nextExit,
      limitKph,
      overLimit,
      curveText,
      curveMeters,
      curveAdvisoryKmh,
      curveLevel,
      cameraMeters,
      nextRestName,
      nextRestMeters,
      incidentText,
      incidentKind,
      incidentMeters,
      promptIncidentId,
      promptText,
      junctionSide,
      junctionLadder,
      lanes,
      pictureKind,
      pictureSide,
      pictureLanes,
      exitNumber,
      exitRoad,
      exitToward,
      camPath,
    )
  }
  /**
   * Compares every one of the 42 fields through EngineApiPigeonUtils.deepEquals instead of plain
   * ==, in the same order that hashCode folds them.
   */
  override fun equals(other: Any?): Boolean {
    // Comparing javaClass rejects null and any object of another runtime class before the cast on
    // the next statement, so that cast cannot fail.
    if (other == null || other?.javaClass != javaClass) {
      return false
    }
    // The identity check comes only after the class check, and an object is always equal to
    // itself.
    if (this === other) {
      return true
    }
    // The && chain stops at the first field that differs, so a mismatch in lat skips the remaining
    // 41 comparisons.
    return EngineApiPigeonUtils.deepEquals(lat, (other as GuidanceUpdate).lat) && EngineApiPigeonUtils.deepEquals(lon, other.lon) && EngineApiPigeonUtils.deepEquals(heading, other.heading) && EngineApiPigeonUtils.deepEquals(speedKmh, other.speedKmh) && EngineApiPigeonUtils.deepEquals(state, other.state) && EngineApiPigeonUtils.deepEquals(remainingMeters, other.remainingMeters) && EngineApiPigeonUtils.deepEquals(remainingSeconds, other.remainingSeconds) && EngineApiPigeonUtils.deepEquals(metersToNext, other.metersToNext) && EngineApiPigeonUtils.deepEquals(nextType, other.nextType) && EngineApiPigeonUtils.deepEquals(nextStreet, other.nextStreet) && EngineApiPigeonUtils.deepEquals(progress, other.progress) && EngineApiPigeonUtils.deepEquals(weakSignal, other.weakSignal) && EngineApiPigeonUtils.deepEquals(nextText, other.nextText) && EngineApiPigeonUtils.deepEquals(nextIcon, other.nextIcon) && EngineApiPigeonUtils.deepEquals(toNextText, other.toNextText) && EngineApiPigeonUtils.deepEquals(timeText, other.timeText) && EngineApiPigeonUtils.deepEquals(distanceText, other.distanceText) && EngineApiPigeonUtils.deepEquals(nextExit, other.nextExit) && EngineApiPigeonUtils.deepEquals(limitKph, other.limitKph) && EngineApiPigeonUtils.deepEquals(overLimit, other.overLimit) && EngineApiPigeonUtils.deepEquals(curveText, other.curveText) && EngineApiPigeonUtils.deepEquals(curveMeters, other.curveMeters) && EngineApiPigeonUtils.deepEquals(curveAdvisoryKmh, other.curveAdvisoryKmh) && EngineApiPigeonUtils.deepEquals(curveLevel, other.curveLevel) && EngineApiPigeonUtils.deepEquals(cameraMeters, other.cameraMeters) && EngineApiPigeonUtils.deepEquals(nextRestName, other.nextRestName) && EngineApiPigeonUtils.deepEquals(nextRestMeters, other.nextRestMeters) && EngineApiPigeonUtils.deepEquals(incidentText, other.incidentText) && EngineApiPigeonUtils.deepEquals(incidentKind, other.incidentKind) && EngineApiPigeonUtils.deepEquals(incidentMeters, other.incidentMeters) && EngineApiPigeonUtils.deepEquals(promptIncidentId, other.promptIncidentId) && EngineApiPigeonUtils.deepEquals(promptText, other.promptText) && EngineApiPigeonUtils.deepEquals(junctionSide, other.junctionSide) && EngineApiPigeonUtils.deepEquals(junctionLadder, other.junctionLadder) && EngineApiPigeonUtils.deepEquals(lanes, other.lanes) && EngineApiPigeonUtils.deepEquals(pictureKind, other.pictureKind) && EngineApiPigeonUtils.deepEquals(pictureSide, other.pictureSide) && EngineApiPigeonUtils.deepEquals(pictureLanes, other.pictureLanes) && EngineApiPigeonUtils.deepEquals(exitNumber, other.exitNumber) && EngineApiPigeonUtils.deepEquals(exitRoad, other.exitRoad) && EngineApiPigeonUtils.deepEquals(exitToward, other.exitToward) && EngineApiPigeonUtils.deepEquals(camPath, other.camPath)
  }

  /**
   * Built from the same fields as equals so that equal objects give equal hashes; it must be kept
   * in step with equals when fields change.
   */
  override fun hashCode(): Int {
    // Seeding with the class hash means two types whose fields hash the same still start from
    // different values.
    var result = javaClass.hashCode()
    // Each step computes 31 times the running value plus the field's hash, with Int overflow
    // wrapping silently; for example a running value of 10 and a field hash of 5 gives 315.
    result = 31 * result + EngineApiPigeonUtils.deepHash(lat)
    result = 31 * result + EngineApiPigeonUtils.deepHash(lon)
    result = 31 * result + EngineApiPigeonUtils.deepHash(heading)
    result = 31 * result + EngineApiPigeonUtils.deepHash(speedKmh)
    result = 31 * result + EngineApiPigeonUtils.deepHash(state)
    result = 31 * result + EngineApiPigeonUtils.deepHash(remainingMeters)
    result = 31 * result + EngineApiPigeonUtils.deepHash(remainingSeconds)
    result = 31 * result + EngineApiPigeonUtils.deepHash(metersToNext)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextType)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextStreet)
    result = 31 * result + EngineApiPigeonUtils.deepHash(progress)
    result = 31 * result + EngineApiPigeonUtils.deepHash(weakSignal)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextIcon)
    result = 31 * result + EngineApiPigeonUtils.deepHash(toNextText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(timeText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(distanceText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextExit)
    result = 31 * result + EngineApiPigeonUtils.deepHash(limitKph)
    result = 31 * result + EngineApiPigeonUtils.deepHash(overLimit)
    result = 31 * result + EngineApiPigeonUtils.deepHash(curveText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(curveMeters)
    result = 31 * result + EngineApiPigeonUtils.deepHash(curveAdvisoryKmh)
    result = 31 * result + EngineApiPigeonUtils.deepHash(curveLevel)
    result = 31 * result + EngineApiPigeonUtils.deepHash(cameraMeters)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextRestName)
    result = 31 * result + EngineApiPigeonUtils.deepHash(nextRestMeters)
    result = 31 * result + EngineApiPigeonUtils.deepHash(incidentText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(incidentKind)
    result = 31 * result + EngineApiPigeonUtils.deepHash(incidentMeters)
    result = 31 * result + EngineApiPigeonUtils.deepHash(promptIncidentId)
    result = 31 * result + EngineApiPigeonUtils.deepHash(promptText)
    result = 31 * result + EngineApiPigeonUtils.deepHash(junctionSide)
    result = 31 * result + EngineApiPigeonUtils.deepHash(junctionLadder)
    result = 31 * result + EngineApiPigeonUtils.deepHash(lanes)
    result = 31 * result + EngineApiPigeonUtils.deepHash(pictureKind)
    result = 31 * result + EngineApiPigeonUtils.deepHash(pictureSide)
    result = 31 * result + EngineApiPigeonUtils.deepHash(pictureLanes)
    result = 31 * result + EngineApiPigeonUtils.deepHash(exitNumber)
    result = 31 * result + EngineApiPigeonUtils.deepHash(exitRoad)
    result = 31 * result + EngineApiPigeonUtils.deepHash(exitToward)
    // camPath is folded last, matching its final place in the constructor, in toList and in
    // equals.
    result = 31 * result + EngineApiPigeonUtils.deepHash(camPath)
    // The result depends on field order, so reordering these lines changes every hash without
    // breaking equals.
    return result
  }
}
