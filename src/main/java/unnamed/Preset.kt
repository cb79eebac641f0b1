package unnamed

/** The base of PresetOption's constant states. */
abstract class Preset : BalanceState
