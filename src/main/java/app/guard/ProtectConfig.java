package app.guard;

/**
 * The listener type the detectors are built with; the core's CoreHandler is the one it hands them.
 */
interface ProtectConfig extends ProtectionListener {
}
