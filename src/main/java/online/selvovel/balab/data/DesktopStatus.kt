package online.selvovel.balab.data

/** One poll of a desktop goal: "running" until it ends; output is everything printed so far. */
data class DesktopStatus(val status: String, val output: String, val exitCode: Int?)
