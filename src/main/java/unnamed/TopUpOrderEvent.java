package unnamed;

/** What starting a top-up order led to. */
public abstract class TopUpOrderEvent {
}
