package unnamed;

/**
 * Returns every payload unchanged, null included.
 */
public final class PassThroughContentReceiver implements ReceiveContentListener {
    @Override
    public final ContentPayload onReceiveContent(ContentPayload payload) {
        return payload;
    }
}
