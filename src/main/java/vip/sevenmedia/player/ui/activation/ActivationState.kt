package vip.sevenmedia.player.ui.activation

/** What the activation screen shows; ERROR means the panel could not be reached. */
enum class ActivationState { LOADING, NEED_PLAYLIST, EXPIRED, BLOCKED, ERROR }
