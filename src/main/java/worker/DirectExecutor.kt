package worker

import java.util.concurrent.Executor

/** Runs each command immediately on the calling thread. */
enum class DirectExecutor : Executor {
    INSTANCE;

    /**
     * No queuing or thread switch; exceptions from command reach the caller directly.
     */
    override fun execute(command: Runnable) {
        command.run()
    }

    override fun toString() = "DirectExecutor"
}
