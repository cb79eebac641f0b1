/*
 * Stand-in for the app's backend: the card, payment, application, dealer, route and contact paths
 * of unnamed.ApiService (CardServiceRepository's calls), computed from the request and the Store.
 */
package stubs.server;

import static stubs.server.ApiStandInServer.envelope;
import static stubs.server.ApiStandInServer.ok;
import static stubs.server.Store.array;
import static stubs.server.Store.bool;
import static stubs.server.Store.num;
import static stubs.server.Store.pick;
import static stubs.server.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import stubs.server.ApiStandInServer.ApiError;
import stubs.server.ApiStandInServer.Request;

final class CardApi {

    private static final String[] USER_CARD = {"cardSerial", "mifareId", "alias", "cardType", "balance", "status"};
    private static final String[] ADDRESS = {"id", "type", "title", "description", "latitude", "longitude"};
    private static final String[] CARD_TX = {"id", "cardSerial", "amount", "type", "date"};
    private static final String[] ORDER = {"orderId", "userId", "cardSerial", "storedCardId", "amount", "dayOfMonth"};
    private static final String[] CONTACT = {"id", "type", "subject", "message", "status", "createdDate"};

    private CardApi() {
    }

    static void register(ApiStandInServer s) {
        s.route("GET", "qr/ticket-types", r -> ok(array(r.store.table("qrTicketTypes"))));
        s.route("GET", "qr/tickets/active", r -> qrTickets(r, true));
        s.route("GET", "qr/tickets/passive", r -> qrTickets(r, false));
        s.route("POST", "topup/loading-amounts", CardApi::loadingAmounts);
        s.route("GET", "topup/commissions", r -> ok(array(r.store.table("topUpCommissions"))));
        s.route("POST", "topup/commission-by-balance", CardApi::commissionByBalance);
        s.route("GET", "topup/limit", CardApi::topUpLimit);
        s.route("GET", "screen-issues", r -> ok(array(r.store.where("screenIssues", mine(r.user())), "id", "screenName", "description", "status", "createdDate")));
        s.route("POST", "screen-issues", CardApi::insertScreenIssue);
        s.route("GET", "addresses", r -> ok(array(r.store.where("addresses", mine(r.user(r.param("userId")))), ADDRESS)));
        s.route("POST", "addresses", CardApi::addAddress);
        s.route("POST", "addresses/delete", CardApi::deleteAddress);
        s.route("GET", "cards", r -> {
            String userId = str(r.user(), "userId");
            return ok(array(r.store.where("cards", c -> userId.equals(str(c, "ownerId"))), USER_CARD));
        });
        s.route("POST", "cards/add", CardApi::addCard);
        s.route("POST", "cards/info", CardApi::cardInfo);
        s.route("POST", "cards/transactions", CardApi::userCardTransactions);
        s.route("POST", "visa/details", CardApi::visaDetails);
        s.route("POST", "subscriptions/check", CardApi::checkSubscription);
        s.route("POST", "balance-notifier/check", CardApi::checkNotifier);
        s.route("POST", "balance-notifier", CardApi::setNotifier);
        s.route("POST", "recurring-orders", CardApi::createOrder);
        s.route("GET", "recurring-orders", r -> {
            JsonObject order = r.store.first("recurringOrders", mine(r.user(r.param("userId"))));
            return ok(order == null ? JsonNull.INSTANCE : pick(order, ORDER));
        });
        s.route("POST", "recurring-orders/update", CardApi::updateOrder);
        s.route("POST", "recurring-orders/delete", r -> {
            JsonObject order = order(r);
            r.store.remove("recurringOrders", order);
            return ok(pick(order, ORDER), "Order deleted");
        });
        s.route("POST", "transactions", r -> topUp(r, r.user(), null));
        s.route("POST", "transactions/guest", r -> topUp(r, null, email(r.text("email"))));
        s.route("POST", "transactions/list", r -> {
            String serial = str(card(r, r.text("cardSerial")), "cardSerial");
            return ok(array(r.store.where("payments", p -> serial.equals(str(p, "cardSerial"))),
                "transactionId", "cardSerial", "amount", "commission", "status", "date"));
        });
        s.route("POST", "transactions/receipt", CardApi::receipt);
        s.route("POST", "payment/code-definition", CardApi::codeDefinition);
        s.route("GET", "card-applications/centers", r -> ok(array(r.store.table("applicationCenters"), "id", "name", "address")));
        s.route("GET", "card-applications/card-types", r -> ok(array(r.store.table("applicationCardTypes"))));
        s.route("POST", "card-applications/query", r -> ok(array(r.store.where("cardApplications", a -> r.text("identityNo").equals(str(a, "identityNo"))))));
        s.route("POST", "card-applications/delivery-dates", CardApi::deliveryDates);
        s.route("POST", "card-applications/delivery-times", CardApi::deliveryTimes);
        s.route("POST", "card-applications", CardApi::createApplication);
        s.route("GET", "dealers", r -> ok(array(r.store.table("dealers"))));
        s.route("GET", "dealers/types", r -> ok(array(r.store.table("dealerTypes"))));
        s.route("POST", "routes/schedule", CardApi::routeSchedule);
        s.route("POST", "feedback", r -> contact(r, "FEEDBACK", r.text("subject"), r.text("message")));
        s.route("POST", "lost-stuff", r -> contact(r, "LOST_STUFF", "Line " + r.text("lineNo") + ", " + r.text("date"), r.text("description")));
        s.route("GET", "contacts", r -> ok(array(r.store.where("contacts", mine(r.user())), CONTACT)));
        s.route("GET", "greenpay/operators", r -> ok(array(r.store.table("greenPayOperators"))));
        s.route("POST", "greenpay/top-up-orders", CardApi::startTopUpOrder);
    }

    static Predicate<JsonObject> mine(JsonObject user) {
        String userId = str(user, "userId");
        return row -> userId.equals(str(row, "userId"));
    }

    /** The card whose serial or mifare id is the key. */
    static JsonObject findCard(Request r, String key) {
        return r.store.first("cards", c -> key.equalsIgnoreCase(str(c, "cardSerial")) || key.equalsIgnoreCase(str(c, "mifareId")));
    }

    static JsonObject card(Request r, String key) {
        JsonObject card = findCard(r, key);
        if (card == null) {
            throw new ApiError(404, "Card not found: " + key);
        }
        return card;
    }

    /** A card of the signed-in user. */
    static JsonObject ownCard(Request r, JsonObject user, String key) {
        JsonObject card = card(r, key);
        if (!str(user, "userId").equals(str(card, "ownerId"))) {
            throw new ApiError(403, "Card " + key + " is not on your account");
        }
        return card;
    }

    static double positive(Request r, String key) {
        double value = num(r.body, key);
        if (!(value > 0)) {
            throw new ApiError(400, key + " must be greater than zero");
        }
        return value;
    }

    static String email(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "Invalid e-mail address: " + email);
        }
        return email;
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static double maxBalance(Request r, JsonObject card) {
        return card.has("maxBalance") ? num(card, "maxBalance") : num(r.store.settings(), "maxBalance");
    }

    private static JsonObject qrTickets(Request r, boolean active) {
        String now = Store.now();
        return ok(array(r.store.where("qrTickets", mine(r.user()).and(t ->
            active == (!bool(t, "used") && str(t, "expireDate").compareTo(now) > 0))), "id", "ticketTypeId", "qrCode", "expireDate", "used"));
    }

    private static JsonObject loadingAmounts(Request r) {
        String cardType = str(r.body, "cardType");
        return ok(array(r.store.where("loadingAmounts", a -> cardType == null || cardType.equalsIgnoreCase(str(a, "cardType")))));
    }

    /** The commission for an amount, from the band holding it. */
    static double commission(Request r, double amount) {
        JsonObject band = r.store.first("topUpCommissions", b -> amount >= num(b, "minAmount") && amount <= num(b, "maxAmount"));
        if (band == null) {
            throw new ApiError(400, "No commission band for amount " + amount);
        }
        return round(amount * num(band, "rate") / 100);
    }

    private static JsonObject commissionByBalance(Request r) {
        double amount = positive(r, "amount");
        double commission = commission(r, amount);
        JsonObject reply = envelope(200, "OK");
        reply.addProperty("amount", amount);
        reply.addProperty("commission", commission);
        reply.addProperty("total", round(amount + commission));
        return reply;
    }

    private static JsonObject topUpLimit(Request r) {
        String url = r.param("ticketUrl").replaceAll("[?#].*$", "").replaceAll("/+$", "");
        JsonObject card = findCard(r, url.substring(url.lastIndexOf('/') + 1));
        JsonArray limits = new JsonArray();
        if (card != null) {
            JsonObject limit = pick(card, "cardSerial", "balance");
            limit.addProperty("maxBalance", maxBalance(r, card));
            limit.addProperty("remaining", round(Math.max(0, maxBalance(r, card) - num(card, "balance"))));
            limits.add(limit);
        }
        return ok(limits);
    }

    private static JsonObject insertScreenIssue(Request r) {
        JsonObject issue = new JsonObject();
        issue.addProperty("id", Integer.parseInt(r.store.nextId("I").substring(2)));
        issue.addProperty("userId", str(r.user(), "userId"));
        issue.addProperty("screenName", r.text("screenName"));
        issue.addProperty("description", r.text("description"));
        issue.addProperty("status", "OPEN");
        issue.addProperty("createdDate", Store.now());
        r.store.add("screenIssues", issue);
        return ok(pick(issue, "id", "screenName", "description", "status", "createdDate"), "Issue recorded");
    }

    private static JsonObject addAddress(Request r) {
        JsonObject user = r.user();
        String type = str(r.store.settings().getAsJsonObject("addressTypes"), String.valueOf((int) num(r.body, "addressType")));
        if (type == null) {
            throw new ApiError(400, "Unknown addressType " + r.body.get("addressType"));
        }
        double lat = num(r.body, "latitude");
        double lng = num(r.body, "longitude");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) {
            throw new ApiError(400, "Invalid position " + lat + "," + lng);
        }
        if (!"Other".equals(type) && r.store.first("addresses", mine(user).and(a -> type.equals(str(a, "type")))) != null) {
            throw new ApiError(409, "A " + type + " address exists already");
        }
        JsonObject address = r.body.deepCopy();
        address.addProperty("id", r.store.nextId("A"));
        address.addProperty("userId", str(user, "userId"));
        address.addProperty("type", type);
        address.addProperty("title", str(r.body, "title") == null ? type : str(r.body, "title"));
        address.addProperty("description", r.text("address"));
        r.store.add("addresses", address);
        JsonObject reply = envelope(200, "Address added");
        reply.add("payload", pick(address, ADDRESS));
        return reply;
    }

    private static JsonObject deleteAddress(Request r) {
        JsonObject user = r.user(r.text("userId"));
        String id = r.text("userAddressId");
        JsonObject address = r.store.first("addresses", mine(user).and(a -> id.equals(str(a, "id"))));
        if (address == null) {
            throw new ApiError(404, "No address " + id);
        }
        r.store.remove("addresses", address);
        JsonObject reply = envelope(200, "Address deleted");
        reply.add("payload", pick(address, ADDRESS));
        return reply;
    }

    private static JsonObject addCard(Request r) {
        JsonObject user = r.user(r.text("userId"));
        String userId = str(user, "userId");
        JsonObject card = card(r, r.text("cardSerial"));
        String owner = str(card, "ownerId");
        String status;
        String message;
        if ("BLOCKED".equals(str(card, "status"))) {
            status = "INTERRUPTED";
            message = "The card is blocked";
        } else if (userId.equals(owner)) {
            status = "UPDATED";
            message = "The card is on your account already";
        } else if (owner != null && !bool(r.body, "reserve")) {
            status = "NEED_CONFIRM";
            message = "The card is on another account; confirm to move it to yours";
        } else if (r.store.where("cards", c -> userId.equals(str(c, "ownerId"))).size() >= num(r.store.settings(), "maxCardsPerUser")) {
            status = "MAX_REACHED";
            message = "You have the most cards allowed";
        } else {
            card.addProperty("ownerId", userId);
            status = "ADDED";
            message = "Card added";
        }
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        JsonArray data = new JsonArray();
        data.add(result);
        return ok(data, message);
    }

    private static JsonObject cardInfo(Request r) {
        JsonObject card = findCard(r, r.text("cardSerial"));
        JsonArray data = new JsonArray();
        if (card != null) {
            JsonObject info = pick(card, "cardSerial", "mifareId", "cardType", "balance", "status");
            info.add("transactions", array(transactions(r, List.of(card)), CARD_TX));
            data.add(info);
        }
        return ok(data);
    }

    static List<JsonObject> transactions(Request r, List<JsonObject> cards) {
        List<JsonObject> out = r.store.where("cardTransactions", t -> cards.stream().anyMatch(c -> str(c, "cardSerial").equals(str(t, "cardSerial"))));
        out.sort(Comparator.comparing((JsonObject t) -> str(t, "date")).reversed());
        return out;
    }

    /** A card's visa: the visas due on it, or the addresses it is done through. */
    private static JsonObject visaDetails(Request r) {
        JsonObject card = card(r, r.text("cardSerial"));
        JsonObject visa = new JsonObject();
        if (card.has("visas")) {
            visa.add("visas", card.get("visas").deepCopy());
        }
        if (card.has("visaEmails")) {
            visa.add("emails", card.get("visaEmails").deepCopy());
        }
        return ok(visa);
    }

    private static JsonObject userCardTransactions(Request r) {
        String userId = str(r.user(r.text("userId")), "userId");
        return ok(array(transactions(r, r.store.where("cards", c -> userId.equals(str(c, "ownerId")))), CARD_TX));
    }

    private static JsonObject checkSubscription(Request r) {
        JsonObject card = card(r, r.text("cardSerial"));
        String serial = str(card, "cardSerial");
        String today = Store.now().substring(0, 10);
        JsonObject sub = r.store.first("subscriptions", s -> serial.equals(str(s, "cardSerial")) && str(s, "validUntil").compareTo(today) >= 0);
        JsonObject result = sub == null ? new JsonObject() : pick(sub, "subscriptionType", "validUntil");
        result.addProperty("cardSerial", serial);
        result.addProperty("subscribed", sub != null);
        result.addProperty("description", sub == null ? "No valid subscription" : "Subscription valid until " + str(sub, "validUntil"));
        return ok(result, str(result, "description"));
    }

    private static JsonObject checkNotifier(Request r) {
        String serial = str(card(r, r.text("cardSerial")), "cardSerial");
        JsonObject notifier = r.store.byKey("notifiers", "cardSerial", serial);
        return ok(notifier == null ? JsonNull.INSTANCE : pick(notifier, "cardSerial", "threshold", "active"));
    }

    private static JsonObject setNotifier(Request r) {
        String serial = str(ownCard(r, r.user(), r.text("cardSerial")), "cardSerial");
        double threshold = positive(r, "threshold");
        JsonObject notifier = r.store.byKey("notifiers", "cardSerial", serial);
        if (notifier == null) {
            notifier = r.store.add("notifiers", new JsonObject());
            notifier.addProperty("cardSerial", serial);
        }
        notifier.addProperty("threshold", threshold);
        notifier.addProperty("active", !r.body.has("active") || bool(r.body, "active"));
        return ok(notifier.deepCopy(), "Notifier saved");
    }

    private static JsonObject storedCard(Request r, JsonObject user, String id) {
        JsonObject stored = r.store.first("storedCards", mine(user).and(c -> id.equals(str(c, "id"))));
        if (stored == null) {
            throw new ApiError(404, "No stored payment card " + id);
        }
        return stored;
    }

    private static int dayOfMonth(Request r) {
        int day = (int) num(r.body, "dayOfMonth");
        if (day < 1 || day > 28) {
            throw new ApiError(400, "dayOfMonth must be between 1 and 28");
        }
        return day;
    }

    private static JsonObject createOrder(Request r) {
        JsonObject user = r.user();
        String serial = str(ownCard(r, user, r.text("cardSerial")), "cardSerial");
        storedCard(r, user, r.text("storedCardId"));
        if (r.store.byKey("recurringOrders", "cardSerial", serial) != null) {
            throw new ApiError(409, "Card " + serial + " has a recurring order already");
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", r.store.nextId("RO"));
        order.addProperty("userId", str(user, "userId"));
        order.addProperty("cardSerial", serial);
        order.addProperty("storedCardId", r.text("storedCardId"));
        order.addProperty("amount", positive(r, "amount"));
        order.addProperty("dayOfMonth", dayOfMonth(r));
        r.store.add("recurringOrders", order);
        return ok(pick(order, ORDER), "Order created");
    }

    private static JsonObject order(Request r) {
        JsonObject order = r.store.first("recurringOrders", mine(r.user()).and(o -> r.text("orderId").equals(str(o, "orderId"))));
        if (order == null) {
            throw new ApiError(404, "No recurring order " + r.text("orderId"));
        }
        return order;
    }

    private static JsonObject updateOrder(Request r) {
        JsonObject order = order(r);
        if (str(r.body, "storedCardId") != null) {
            order.addProperty("storedCardId", str(storedCard(r, r.user(), r.text("storedCardId")), "id"));
        }
        order.addProperty("amount", positive(r, "amount"));
        order.addProperty("dayOfMonth", dayOfMonth(r));
        return ok(pick(order, ORDER), "Order updated");
    }

    /** Loads the amount onto the card: a payment record, a card transaction and the new balance. */
    private static JsonObject topUp(Request r, JsonObject user, String email) {
        JsonObject card = user == null ? card(r, r.text("cardSerial")) : ownCard(r, user, r.text("cardSerial"));
        if (user != null) {
            storedCard(r, user, r.text("storedCardId"));
        }
        double amount = positive(r, "amount");
        double balance = num(card, "balance");
        if (balance + amount > maxBalance(r, card)) {
            throw new ApiError(400, "The balance may not pass " + maxBalance(r, card));
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("transactionId", r.store.nextId("T"));
        payment.addProperty("cardSerial", str(card, "cardSerial"));
        payment.addProperty("amount", amount);
        payment.addProperty("commission", commission(r, amount));
        payment.addProperty("status", "COMPLETED");
        payment.addProperty("date", Store.now());
        payment.addProperty("userId", user == null ? null : str(user, "userId"));
        payment.addProperty("email", email);
        r.store.add("payments", payment);
        JsonObject tx = pick(payment, "cardSerial", "amount", "date");
        tx.addProperty("id", r.store.nextId("CT"));
        tx.addProperty("type", "LOAD");
        r.store.add("cardTransactions", tx);
        card.addProperty("balance", round(balance + amount));
        return ok(pick(payment, "transactionId", "cardSerial", "amount", "commission", "status", "date"), "Balance loaded");
    }

    private static JsonObject receipt(Request r) {
        JsonObject payment = r.store.byKey("payments", "transactionId", r.text("transactionId"));
        if (payment == null) {
            throw new ApiError(404, "No transaction " + r.text("transactionId"));
        }
        JsonObject receipt = pick(payment, "transactionId", "amount");
        receipt.addProperty("receiptNo", r.store.nextId("R"));
        receipt.addProperty("email", email(r.text("email")));
        receipt.addProperty("date", Store.now());
        r.store.add("receipts", receipt);
        return ok(receipt.deepCopy(), "Receipt sent to " + str(receipt, "email"));
    }

    private static JsonObject codeDefinition(Request r) {
        JsonObject card = card(r, r.text("cardSerial"));
        double amount = positive(r, "amount");
        if (num(card, "balance") + amount > maxBalance(r, card)) {
            throw new ApiError(400, "The balance may not pass " + maxBalance(r, card));
        }
        JsonObject code = new JsonObject();
        code.addProperty("code", String.format("%010d", Math.abs((str(card, "cardSerial") + r.store.nextId("C")).hashCode())));
        code.addProperty("cardSerial", str(card, "cardSerial"));
        code.addProperty("amount", amount);
        code.addProperty("expireDate", LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.SECONDS).toString());
        r.store.add("paymentCodes", code);
        JsonObject reply = envelope(200, "Pay this code at a dealer");
        code.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        return reply;
    }

    private static JsonObject center(Request r) {
        int id = (int) num(r.body, "centerId");
        JsonObject center = r.store.first("applicationCenters", c -> num(c, "id") == id);
        if (center == null) {
            throw new ApiError(404, "No application center " + id);
        }
        return center;
    }

    /** The free times of a center's date: its slots less the booked applications. */
    private static JsonArray freeTimes(Request r, JsonObject center, String date) {
        JsonArray free = new JsonArray();
        for (JsonElement slot : center.getAsJsonArray("slots")) {
            JsonObject s = slot.getAsJsonObject();
            if (!date.equals(str(s, "date"))) {
                continue;
            }
            for (JsonElement time : s.getAsJsonArray("times")) {
                if (r.store.first("cardApplications", a -> num(a, "centerId") == num(center, "id")
                    && date.equals(str(a, "deliveryDate")) && time.getAsString().equals(str(a, "deliveryTime"))) == null) {
                    free.add(time);
                }
            }
        }
        return free;
    }

    private static JsonObject deliveryDates(Request r) {
        JsonObject center = center(r);
        JsonArray dates = new JsonArray();
        for (JsonElement slot : center.getAsJsonArray("slots")) {
            String date = str(slot.getAsJsonObject(), "date");
            if (!freeTimes(r, center, date).isEmpty()) {
                JsonObject d = new JsonObject();
                d.addProperty("date", date);
                dates.add(d);
            }
        }
        return ok(dates);
    }

    private static JsonObject deliveryTimes(Request r) {
        JsonArray times = new JsonArray();
        for (JsonElement time : freeTimes(r, center(r), r.text("date"))) {
            JsonObject t = new JsonObject();
            t.add("time", time);
            times.add(t);
        }
        return ok(times);
    }

    private static JsonObject createApplication(Request r) {
        String identityNo = r.text("identityNo");
        if (!identityNo.matches("\\d{11}")) {
            throw new ApiError(400, "identityNo must be 11 digits");
        }
        int typeId = (int) num(r.body, "cardTypeId");
        if (r.store.first("applicationCardTypes", t -> num(t, "id") == typeId) == null) {
            throw new ApiError(404, "No card type " + typeId);
        }
        JsonObject center = center(r);
        String time = r.text("deliveryTime");
        boolean free = false;
        for (JsonElement t : freeTimes(r, center, r.text("deliveryDate"))) {
            free |= t.getAsString().equals(time);
        }
        if (!free) {
            throw new ApiError(409, "The delivery time " + r.text("deliveryDate") + " " + time + " is not free");
        }
        JsonObject application = pick(r.body, "identityNo", "fullName", "cardTypeId", "centerId", "deliveryDate", "deliveryTime");
        application.addProperty("applicationId", r.store.nextId("CA"));
        application.addProperty("status", "RECEIVED");
        r.store.add("cardApplications", application);
        return ok(application.deepCopy(), "Application received");
    }

    private static JsonObject routeSchedule(Request r) {
        String line = r.text("lineNo");
        String dayType = str(r.body, "dayType");
        List<JsonObject> lineRows = r.store.where("routeSchedules", s -> line.equalsIgnoreCase(str(s, "lineNo")));
        if (lineRows.isEmpty()) {
            throw new ApiError(404, "Unknown line " + line);
        }
        lineRows.removeIf(s -> dayType != null && !dayType.equalsIgnoreCase(str(s, "dayType")));
        return ok(array(lineRows));
    }

    private static JsonObject contact(Request r, String type, String subject, String message) {
        JsonObject contact = new JsonObject();
        contact.addProperty("id", r.store.nextId(type.substring(0, 1)));
        contact.addProperty("userId", str(r.user(), "userId"));
        contact.addProperty("type", type);
        contact.addProperty("subject", subject);
        contact.addProperty("message", message);
        contact.addProperty("status", "RECEIVED");
        contact.addProperty("createdDate", Store.now());
        r.store.add("contacts", contact);
        return ok(pick(contact, CONTACT), "Thank you, we received it");
    }

    /** A GreenPay top-up order for a card, paid by the phone number (maskedCardNumber) on an operator (mpMacroMerchantId). */
    private static JsonObject startTopUpOrder(Request r) {
        JsonObject card = card(r, r.text("mifareId"));
        String operator = r.text("mpMacroMerchantId");
        if (r.store.first("greenPayOperators", o -> operator.equals(str(o, "id"))) == null) {
            throw new ApiError(404, "No operator " + operator);
        }
        if (!r.text("maskedCardNumber").matches("\\d{10}")) {
            throw new ApiError(400, "Invalid phone number");
        }
        double amount = positive(r, "amount");
        if (num(card, "balance") + amount > maxBalance(r, card)) {
            throw new ApiError(400, "The balance may not pass " + maxBalance(r, card));
        }
        JsonObject order = pick(r.body, "userId", "mifareId", "amount", "comission", "maskedCardNumber", "mpMacroMerchantId");
        order.addProperty("orderId", r.store.nextId("GP"));
        order.addProperty("status", "STARTED");
        r.store.add("topUpOrders", order);
        return ok(order.deepCopy(), "Order started");
    }
}
