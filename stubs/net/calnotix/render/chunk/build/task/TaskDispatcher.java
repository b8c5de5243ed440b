// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.build.task.TaskDispatcher (not rebuilt): only what CalnoTix calls.
// Nothing is built here, so no task is ever queued.
package net.calnotix.render.chunk.build.task;

public class TaskDispatcher {
    public boolean hasPendingWork() {
        return false;
    }
}
