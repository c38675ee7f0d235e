package store

/** The state a store keeps once its scope has failed with [cause]. */
data class FinalState(val cause: Throwable)
