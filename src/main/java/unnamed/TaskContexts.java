package unnamed;

/** The kind of work a task does: DEFAULT is non-blocking work. */
public enum TaskContexts {
    DEFAULT
}
