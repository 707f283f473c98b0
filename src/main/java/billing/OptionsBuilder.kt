package billing

/**
 * Options of a request; the app sets none, so every request takes the defaults.
 */
class OptionsBuilder
