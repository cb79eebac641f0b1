/*
 * Stand-in for the app's backend: the user-account paths of unnamed.ApiService (UserRepository's
 * calls and the password check), computed from the request and the Store. SMS and e-mail codes
 * are not sent anywhere: the code to enter is settings.verificationCode of the seed file.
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
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Base64;
import java.util.UUID;
import stubs.server.ApiStandInServer.ApiError;
import stubs.server.ApiStandInServer.Request;

final class UserApi {

    private UserApi() {
    }

    static void register(ApiStandInServer s) {
        s.route("POST", "users/register", UserApi::register);
        s.route("POST", "users/phone-verification", UserApi::verifyPhone);
        s.route("POST", "users/login", UserApi::login);
        s.route("POST", "users/password-verification", r -> ok(new JsonPrimitive(r.text("password").equals(str(r.user(), "password")))));
        s.route("GET", "users/definition", r -> ok(pick(r.user(), "shortName", "descriptiveName", "privacy")));
        s.route("POST", "users/definition", UserApi::setDefinition);
        s.route("POST", "users/password", UserApi::updatePassword);
        s.route("POST", "users/identity-verification", UserApi::verifyIdentity);
        s.route("GET", "users/virtual-card-photo", UserApi::photo);
        s.route("POST", "users/virtual-card-photo", UserApi::uploadPhoto);
        s.route("POST", "users/forget-password", UserApi::forgetPassword);
        s.route("POST", "users/forget-password/approve", r -> {
            verification(r, "RESET").addProperty("approved", true);
            return ok(success(), "Code approved");
        });
        s.route("POST", "users/forget-password/change", UserApi::changePasswordBySms);
        s.route("POST", "users/email", UserApi::requestEmail);
        s.route("POST", "users/email/approve", UserApi::approveEmail);
        s.route("POST", "users/phone", UserApi::changePhone);
        s.route("GET", "payment-cards", r -> ok(array(r.store.where("storedCards", CardApi.mine(r.user())
            .and(c -> num(c, "channel") == Integer.parseInt(r.param("channel")))), "id", "maskedPan", "alias")));
        s.route("POST", "payment-cards/delete", UserApi::deleteStoredCard);
    }

    private static JsonObject success() {
        JsonObject data = new JsonObject();
        data.addProperty("success", true);
        return data;
    }

    private static String password(Request r, String key) {
        String password = r.text(key);
        if (password.length() < 6) {
            throw new ApiError(400, key + " must have at least 6 characters");
        }
        return password;
    }

    private static String phone(Request r) {
        String phone = r.text("phone").replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?\\d{10,13}")) {
            throw new ApiError(400, "Invalid phone number: " + phone);
        }
        JsonObject holder = r.store.byKey("users", "phone", phone);
        if (holder != null && holder != r.userOrNull()) {
            throw new ApiError(409, "The phone number " + phone + " is in use");
        }
        return phone;
    }

    /** Opens a code check for the user; the reply carries its token. */
    private static JsonObject newVerification(Request r, JsonObject user, String purpose, String phone) {
        JsonObject v = new JsonObject();
        v.addProperty("token", UUID.randomUUID().toString());
        v.addProperty("userId", str(user, "userId"));
        v.addProperty("purpose", purpose);
        v.addProperty("phone", phone);
        r.store.add("verifications", v);
        return pick(v, "token", "phone");
    }

    /** The open check of the token, after its code matched. */
    private static JsonObject verification(Request r, String... purposes) {
        JsonObject v = r.store.byKey("verifications", "token", r.text("token"));
        if (v == null || !java.util.List.of(purposes).contains(str(v, "purpose"))) {
            throw new ApiError(404, "Unknown verification token");
        }
        checkCode(r);
        return v;
    }

    private static void checkCode(Request r) {
        if (num(r.body, "code") != num(r.store.settings(), "verificationCode")) {
            throw new ApiError(400, "Wrong verification code");
        }
    }

    private static String newSession(Request r, JsonObject user) {
        JsonObject session = new JsonObject();
        session.addProperty("token", UUID.randomUUID().toString());
        session.addProperty("userId", str(user, "userId"));
        r.store.add("sessions", session);
        return str(session, "token");
    }

    private static JsonObject register(Request r) {
        String email = CardApi.email(r.text("email"));
        if (r.store.byKey("users", "email", email) != null) {
            throw new ApiError(409, "The e-mail address " + email + " is in use");
        }
        JsonObject user = new JsonObject();
        user.addProperty("userId", r.store.nextId("U").substring(2));
        user.addProperty("firstName", r.text("firstName"));
        user.addProperty("lastName", r.text("lastName"));
        user.addProperty("email", email);
        user.addProperty("phone", phone(r));
        user.addProperty("password", password(r, "password"));
        user.addProperty("shortName", r.text("firstName"));
        user.addProperty("phoneVerified", false);
        r.store.add("users", user);
        return ok(newVerification(r, user, "REGISTER", str(user, "phone")), "Verification code sent to " + str(user, "phone"));
    }

    private static JsonObject verifyPhone(Request r) {
        JsonObject v = verification(r, "REGISTER", "PHONE_CHANGE");
        JsonObject user = r.store.byKey("users", "userId", str(v, "userId"));
        user.addProperty("phone", str(v, "phone"));
        user.addProperty("phoneVerified", true);
        r.store.remove("verifications", v);
        JsonObject data = new JsonObject();
        data.addProperty("token", newSession(r, user));
        data.addProperty("phone", str(user, "phone"));
        return ok(data, "Phone number verified");
    }

    private static JsonObject login(Request r) {
        String username = r.text("username");
        JsonObject user = r.store.first("users", u -> username.equalsIgnoreCase(str(u, "email")) || username.equals(str(u, "phone")));
        if (user == null) {
            JsonObject reply = ok(new JsonArray(), "No user " + username);
            reply.addProperty("statusCode", 204);
            return reply;
        }
        if (!r.text("password").equals(str(user, "password"))) {
            throw new ApiError(401, "Wrong password");
        }
        JsonObject session = pick(user, "userId", "firstName", "lastName", "email", "phone");
        session.addProperty("token", newSession(r, user));
        JsonArray data = new JsonArray();
        data.add(session);
        return ok(data, "Welcome");
    }

    private static JsonObject setDefinition(Request r) {
        JsonObject user = r.user();
        user.addProperty("shortName", r.text("shortName"));
        user.add("descriptiveName", r.body.get("descriptiveName"));
        user.addProperty("privacy", bool(r.body, "privacy"));
        return ok(success(), "Profile saved");
    }

    private static JsonObject updatePassword(Request r) {
        JsonObject user = r.user();
        if (!r.text("oldPassword").equals(str(user, "password"))) {
            throw new ApiError(400, "The current password is wrong");
        }
        user.addProperty("password", password(r, "newPassword"));
        return envelope(200, "Password changed");
    }

    private static JsonObject verifyIdentity(Request r) {
        JsonObject user = r.user();
        String identityNo = r.text("identityNo");
        if (!identityNo.matches("\\d{11}")) {
            throw new ApiError(400, "identityNo must be 11 digits");
        }
        if (!r.text("firstName").equalsIgnoreCase(str(user, "firstName")) || !r.text("lastName").equalsIgnoreCase(str(user, "lastName"))) {
            throw new ApiError(400, "The name does not match the account");
        }
        int year = (int) num(r.body, "birthYear");
        if (year < 1900 || year > java.time.Year.now().getValue()) {
            throw new ApiError(400, "Invalid birthYear " + year);
        }
        user.addProperty("identityNo", identityNo);
        user.addProperty("identityVerified", true);
        return envelope(200, "Identity verified");
    }

    private static JsonObject photo(Request r) {
        String photo = str(r.user(), "photo");
        if (photo == null) {
            throw new ApiError(404, "No photo uploaded");
        }
        JsonObject reply = envelope(200, "OK");
        JsonObject data = new JsonObject();
        data.addProperty("photo", photo);
        reply.add("photo", data);
        return reply;
    }

    private static JsonObject uploadPhoto(Request r) {
        JsonObject user = r.user();
        byte[] image = r.filePart();
        if (image.length == 0) {
            throw new ApiError(400, "The image is empty");
        }
        user.addProperty("photo", Base64.getEncoder().encodeToString(image));
        JsonObject data = new JsonObject();
        data.addProperty("photoId", r.store.nextId("P"));
        data.addProperty("size", image.length);
        return ok(data, "Photo saved");
    }

    private static JsonObject forgetPassword(Request r) {
        String username = r.text("username");
        JsonObject user = r.store.first("users", u -> username.equalsIgnoreCase(str(u, "email")) || username.equals(str(u, "phone")));
        if (user == null) {
            throw new ApiError(404, "No user " + username);
        }
        JsonObject data = newVerification(r, user, "RESET", str(user, "phone"));
        data.remove("phone");
        data.addProperty("channel", username.contains("@") ? "EMAIL" : "SMS");
        return ok(data, "Verification code sent");
    }

    private static JsonObject changePasswordBySms(Request r) {
        JsonObject v = verification(r, "RESET");
        if (!bool(v, "approved")) {
            throw new ApiError(400, "The code has not been approved");
        }
        r.store.byKey("users", "userId", str(v, "userId")).addProperty("password", password(r, "newPassword"));
        r.store.remove("verifications", v);
        return ok(success(), "Password changed");
    }

    private static JsonObject requestEmail(Request r) {
        JsonObject user = r.user();
        String email = CardApi.email(r.text("email"));
        JsonObject holder = r.store.byKey("users", "email", email);
        if (holder != null && holder != user) {
            throw new ApiError(409, "The e-mail address " + email + " is in use");
        }
        user.addProperty("pendingEmail", email);
        return envelope(200, "Verification code sent to " + email);
    }

    private static JsonObject approveEmail(Request r) {
        JsonObject user = r.user();
        if (!r.text("email").equalsIgnoreCase(str(user, "pendingEmail"))) {
            throw new ApiError(400, "No verification open for " + r.text("email"));
        }
        checkCode(r);
        user.addProperty("email", str(user, "pendingEmail"));
        user.addProperty("emailVerified", true);
        user.remove("pendingEmail");
        return envelope(200, "E-mail address verified");
    }

    private static JsonObject changePhone(Request r) {
        JsonObject user = r.user();
        return ok(newVerification(r, user, "PHONE_CHANGE", phone(r)), "Verification code sent");
    }

    private static JsonObject deleteStoredCard(Request r) {
        JsonObject user = r.user();
        String id = r.text("cardId");
        JsonObject stored = r.store.first("storedCards", CardApi.mine(user).and(c -> id.equals(str(c, "id")) && num(c, "channel") == num(r.body, "channel")));
        if (stored == null) {
            throw new ApiError(404, "No stored payment card " + id);
        }
        r.store.remove("storedCards", stored);
        return ok(pick(stored, "id", "maskedPan", "alias"), "Payment card deleted");
    }
}
