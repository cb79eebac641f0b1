package unnamed;

/** The top-up order the server started, as the GreenPay payment screen reads it. */
public record TopUpOrder(String amount) {
}
