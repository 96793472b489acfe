// Stand-in for the rider app's backend (the REST API under /api/ that the tasks in app.net.tasks call) and for
// Google's Directions web service (/maps/api/directions/json, reached by google-maps-services through
// GeoApiContext.Builder.baseUrlOverride). One small server on the JDK's com.sun.net.httpserver, no other library,
// with in-memory state (see Store). What a driver, M-Pesa or the SMS gateway would do is done through the admin
// calls under /_admin/, which only a test or a run makes; billing answers unpaid until such a call.
// Run: java -cp <classes> backend.RiderServer [port]   (port defaults to 8080; binds 127.0.0.1 only)
package backend;

import backend.Store.Driver;
import backend.Store.Promo;
import backend.Store.Ride;
import backend.Store.Share;
import backend.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class RiderServer {

    /** The M-Pesa pay bill number shown in manual_pay. */
    private static final String PAYBILL = "400200";
    private static final String HEX = "0123456789abcdef";

    private final HttpServer server;
    private Store store = new Store();
    private boolean verbose;

    private RiderServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port). */
    public static RiderServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "rider-server");
                t.setDaemon(true);
                return t;
            });
            RiderServer s = new RiderServer(http);
            http.createContext("/", s::handle);
            http.setExecutor(executor);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for AppConstants.apiBaseUrl (ends in /). */
    public String apiBase() {
        return mapsBase() + "/api/";
    }

    /** The value for GeoApiContext.Builder.baseUrlOverride. */
    public String mapsBase() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws InterruptedException {
        RiderServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.verbose = true;
        System.out.println("API base:  " + s.apiBase());
        System.out.println("Maps base: " + s.mapsBase());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transport

    /** A business or HTTP failure, answered as {"status":false,"message":...} with the given HTTP code. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its parameters (query string, then form body; keys may repeat) and bearer header. */
    private static final class Req {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        String auth;

        String p(String name) {
            List<String> l = params.get(name);
            return l == null ? null : l.get(0);
        }

        /** The trimmed value, "" when absent. */
        String s(String name) {
            String v = p(name);
            return v == null ? "" : v.trim();
        }

        List<String> all(String name) {
            List<String> l = params.get(name);
            return l == null ? Collections.emptyList() : l;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (path.startsWith("/static/avatar/") && path.endsWith(".png")) {
                String id = path.substring("/static/avatar/".length(), path.length() - 4);
                if (!id.matches("[0-9]{1,9}")) throw new Fail(404, "Not found");
                type = "image/png";
                body = png(48, (id.hashCode() * 0x9E3779B9 & 0x7F7F7F) + 0x404040);
            } else {
                // The app sends ISO-8859-1 forms; the admin and maps callers UTF-8.
                Charset cs = path.startsWith("/api/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
                Req q = new Req();
                q.auth = ex.getRequestHeaders().getFirst("Authorization");
                parseForm(ex.getRequestURI().getRawQuery(), cs, q.params);
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs, q.params);
                Object reply;
                synchronized (this) {
                    if (path.startsWith("/api/")) {
                        reply = api(path.substring(5), q);
                    } else if (path.startsWith("/_admin/")) {
                        reply = admin(path.substring(8), q);
                    } else if (path.equals("/maps/api/directions/json")) {
                        reply = directions(q);
                    } else {
                        throw new Fail(404, "Not found");
                    }
                }
                body = Json.write(reply).getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Fail f) {
            code = f.code;
            body = Json.write(no(f.getMessage())).getBytes(StandardCharsets.US_ASCII);
        } catch (RuntimeException e) {
            code = 500;
            body = Json.write(no("Server error: " + e)).getBytes(StandardCharsets.US_ASCII);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type.equals("image/png") ? type : type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Adds x-www-form-urlencoded pairs; a bare name counts as present and empty. */
    private static void parseForm(String text, Charset cs, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static Map<String, Object> no(String message) {
        return Json.obj("status", false, "message", message);
    }

    private static Map<String, Object> ok(String message, Object... more) {
        Map<String, Object> m = Json.obj("status", true, "message", message);
        m.putAll(Json.obj(more));
        return m;
    }

    private User auth(Req q) {
        String h = q.auth;
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            User u = store.tokens.get(h.substring(7).trim());
            if (u != null) return u;
        }
        throw new Fail(401, "Unauthenticated.");
    }

    // ---------------------------------------------------------------- app API

    private Object api(String path, Req q) {
        switch (path) {
            case "register_user": return registerUser(q);
            case "resend_otp": return resendOtp(q);
            case "verify_otp": return verifyOtp(q);
            case "set_password": return setPassword(q);
            case "user_login": return login(q);
            case "forgot_password": return forgotPassword(q);
            case "hail_cab": {
                User u = auth(q);
                if (q.p("plateNo") != null) return pair(q);
                return q.p("status") != null ? estimate(u, q) : book(u, q);
            }
            case "check/ride": return checkRide(auth(q));
            case "user/ride/cancel": return cancel(auth(q), q);
            case "promocode/apply": return applyPromo(auth(q), q);
            case "user/initiate_payment": return initiatePayment(auth(q), q);
            case "rate_ride": return rateRide(auth(q), q);
            case "user/ride_history": return rideHistory(auth(q));
            case "get_ride": return getRide(auth(q), q);
            case "complaints/subjects": return subjects(auth(q));
            case "complaints": return complain(auth(q), q);
            case "user/wallet/statement": return walletStatement(auth(q), q);
            case "user/wallet/topup": return topup(auth(q), q);
            case "user/wallet/share/initiate": return shareInitiate(auth(q), q);
            case "user/wallet/share/complete": return shareComplete(auth(q), q);
            case "user/nhif/statement": return nhifStatement(auth(q), q);
            case "user/cpf/contribute": return cpfContribute(auth(q), q);
            case "register_device": return registerDevice(auth(q), q);
            default: throw new Fail(404, "Not found");
        }
    }

    private Object registerUser(Req q) {
        String phone = Store.normalisePhone(q.p("phone"));
        String email = q.s("email"), name = q.s("name"), idNumber = q.s("idnumber");
        if (phone.length() < 9 || email.isEmpty() || name.isEmpty() || idNumber.isEmpty()) {
            return no("Please fill in all the fields");
        }
        if (store.userByPhone(phone) != null) return no("Phone number already registered");
        if (store.userByLogin(email) != null) return no("Email already registered");
        User u = new User();
        u.id = ++store.userSeq;
        u.phone = phone;
        u.email = email;
        u.name = name;
        u.idNumber = idNumber;
        u.otp = Store.code(4);
        store.users.put(u.id, u);
        store.sms("register_otp", u.phone, u.otp);
        return ok("Registered. Enter the code sent to " + u.phone, "id", u.id);
    }

    private Object resendOtp(Req q) {
        User u = store.userById(q.p("user_id"));
        if (u == null) return no("Unknown user");
        if (u.state.equals(Store.ACTIVE)) return no("Account already activated");
        u.otp = Store.code(4);
        store.sms("register_otp", u.phone, u.otp);
        return ok("OTP sent");
    }

    private Object verifyOtp(Req q) {
        User u = store.userById(q.p("user_id"));
        if (u == null || u.otp == null || !u.otp.equals(q.s("otp"))) return no("Invalid OTP");
        u.otp = null;
        u.state = Store.OTP_VERIFIED;
        return ok("Phone number verified", "userID", u.id);
    }

    private Object setPassword(Req q) {
        User u = store.userById(q.p("userID"));
        String password = q.p("new_password");
        if (u == null) return no("Unknown user");
        if (!u.state.equals(Store.OTP_VERIFIED)) return no("Verify OTP first");
        if (password == null || password.length() < 4) return no("The password must have at least 4 characters");
        u.password = password;
        u.state = Store.ACTIVE;
        return ok("Password set. Please log in");
    }

    private Object login(Req q) {
        User u = store.userByLogin(q.p("username"));
        if (u == null) return no("Invalid credentials");
        if (!u.state.equals(Store.ACTIVE)) return no("Account not activated");
        if (!u.password.equals(q.p("password"))) return no("Invalid credentials");
        String token = Store.token(40, HEX);
        store.tokens.put(token, u);
        return ok("Login successful",
                "token", Json.obj("access_token", token, "token_type", "Bearer"),
                "userdetails", List.of(Json.obj("user_id", u.id, "username", u.name, "email", u.email,
                        "phone", u.phone, "api_token", token)));
    }

    private Object forgotPassword(Req q) {
        User u = store.userByPhone(q.p("phone"));
        if (u == null) return no("Phone number not registered");
        if (!u.state.equals(Store.ACTIVE)) return no("Account not activated");
        u.password = Store.code(6);
        store.sms("reset_password", u.phone, u.password);
        return ok("A new password has been sent to " + u.phone);
    }

    // ---------------------------------------------------------------- rides

    private Object pair(Req q) {
        String plate = q.s("plateNo").replaceAll("\\s", "");
        for (Driver d : store.drivers.values()) {
            if (d.reg.replaceAll("\\s", "").equalsIgnoreCase(plate) && store.isAvailable(d)) {
                return ok("Driver paired", "riderData", Json.obj("driver", driverJson(d)));
            }
        }
        return no("No available driver with plate " + q.s("plateNo"));
    }

    private Object estimate(User u, Req q) {
        Ride trip = trip(q.p("json"));
        long fare = Store.fare(distance(trip));
        Promo promo = promo(u, q.s("promoID"));
        long discount = promo == null ? 0 : Math.min(promo.discount, fare);
        Driver driver = null;
        if (!q.s("driverID").isEmpty()) {
            Driver paired = store.drivers.get(Store.parseId(q.s("driverID")));
            if (paired != null && store.isAvailable(paired)) driver = paired;
        } else {
            double best = Double.MAX_VALUE;
            for (Driver d : store.drivers.values()) {
                double km = Store.km(d.lat, d.lng, trip.pickupLat, trip.pickupLng);
                if (store.isAvailable(d) && km < best) {
                    best = km;
                    driver = d;
                }
            }
        }
        Map<String, Object> pricing = Json.obj("estimate", Long.toString(fare - discount), "fare", Long.toString(fare),
                "discount", Long.toString(discount), "currency", "KES");
        if (driver == null) {
            return ok("No vehicles available", "estimate_time", "N/A", "pricing", pricing, "driver", Json.obj());
        }
        return ok("ok", "estimate_time", eta(driver, trip), "pricing", pricing,
                "driver", Json.obj("location", Json.obj("driverID", driver.id, "lat", coord(driver.lat),
                        "lng", coord(driver.lng)), "driver", driverJson(driver)));
    }

    private Object book(User u, Req q) {
        Ride r = trip(q.p("json"));
        for (Ride other : store.ridesOf(u)) {
            if (Store.isActive(other) || (other.status.equals("ended") && !other.paid)) {
                return no("You have an unfinished ride");
            }
        }
        Driver d = store.drivers.get(Store.parseId(q.s("driverID")));
        if (d == null || !store.isAvailable(d)) return no("The driver is no longer available");
        r.id = ++store.rideSeq;
        r.rider = u;
        r.driver = d;
        r.fare = Store.fare(distance(r));
        Promo promo = promo(u, q.s("promoID"));
        if (promo != null) {
            r.promoId = promo.id;
            r.discount = Math.min(promo.discount, r.fare);
            u.usedPromos.add(promo.id);
        }
        r.timeEstimate = eta(d, r);
        r.date = Store.now();
        store.rides.put(r.id, r);
        return ok("Ride requested, waiting for the driver", "ride_id", r.id);
    }

    private Object checkRide(User u) {
        List<Ride> rides = store.ridesOf(u);
        if (rides.isEmpty()) return no("No ride found");
        Ride r = rides.get(0);
        Map<String, Object> details = rideDetails(r);
        // A driver's cancellation is reported as news (is_cancelled false) once, then as known.
        if (r.status.equals("cancelled")) r.cancelSeen = true;
        return ok("ok", "driver", details.get("driver"), "rideDetails", details);
    }

    private Object cancel(User u, Req q) {
        Ride r = store.rideOf(u, q.p("rideID"));
        if (r == null) return no("Ride not found");
        if (!r.status.equals("pending") && !r.status.equals("accepted")) return no("The ride can no longer be cancelled");
        r.status = "cancelled";
        r.cancelledBy = "rider";
        r.cancelSeen = true;
        return ok("Ride cancelled");
    }

    private Object applyPromo(User u, Req q) {
        Promo p = store.promoByCode(q.s("coupon"));
        if (p == null) return no("Invalid promo code");
        if (u.usedPromos.contains(p.id)) return no("You have already used this promo code");
        return ok("Promo code applied: KES " + p.discount + " off", "promoID", p.id);
    }

    private Object initiatePayment(User u, Req q) {
        Ride r = store.rideOf(u, q.p("rideID"));
        if (r == null) return no("Ride not found");
        if (!r.status.equals("ended")) return no("The ride has not ended");
        if (r.paid) return ok("Ride already paid", "payment_status", true);
        if (r.finalTotal() == 0) {
            r.paid = true;
            r.paymentMode = "promo";
            return ok("Nothing to pay", "payment_status", true);
        }
        switch (q.s("payment_mode")) {
            case "1":
                r.paymentMode = "mpesa";
                return ok("Pay KES " + r.finalTotal() + " via M-Pesa", "payment_status", false, "manual_pay", manualPay(r));
            case "2":
                if (u.balance < r.finalTotal()) {
                    return Json.obj("status", false, "payment_status", false, "message", "Insufficient wallet balance",
                            "manual_pay", manualPay(r));
                }
                Store.post(u, Store.transId(), "Ride Payment", u.phone, "Ride #" + r.id, -r.finalTotal());
                r.paid = true;
                r.paymentMode = "wallet";
                return ok("Payment successful", "payment_status", true);
            default:
                return no("Unknown payment mode");
        }
    }

    private Object rateRide(User u, Req q) {
        Ride r = null;
        for (String id : q.all("rideID")) {
            Ride c = store.rideOf(u, id);
            if (c != null && c.status.equals("ended") && (r == null || r.rating > 0)) r = c;
        }
        if (r == null) return no("Ride not found");
        if (!r.paid) {
            return Json.obj("status", false, "message", "Please pay for the ride first", "manual_pay", manualPay(r));
        }
        if (r.rating > 0) return no("Ride already rated");
        double rate;
        try {
            rate = Double.parseDouble(q.s("rate"));
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (!(rate >= 1 && rate <= 5)) return no("The rating must be between 1 and 5");
        r.rating = (int) Math.round(rate);
        r.comment = q.p("comment");
        return ok("Thank you for rating your ride");
    }

    private Object rideHistory(User u) {
        List<Object> list = new ArrayList<>();
        for (Ride r : store.ridesOf(u)) {
            list.add(Json.obj("rideID", r.id, "date", r.date, "pickup", r.pickup, "destination", r.destination,
                    "ride_status", r.status, "amount", Long.toString(r.fare), "final_total", Long.toString(r.finalTotal()),
                    "payment_status", r.paid, "driverName", r.driver.name, "reg", r.driver.reg, "avatar", avatar(r.driver)));
        }
        if (list.isEmpty()) return no("You have no rides yet");
        return ok("ok", "rides", list);
    }

    private Object getRide(User u, Req q) {
        Ride r = store.rideOf(u, q.p("rideID"));
        if (r == null) return no("Ride not found");
        return ok("ok", "rideDetails", rideDetails(r));
    }

    private Object subjects(User u) {
        List<Object> list = new ArrayList<>();
        store.subjects.forEach((id, s) -> list.add(Json.obj("subject_id", id, "subject", s)));
        return ok("ok", "subjectDetails", list);
    }

    private Object complain(User u, Req q) {
        Ride r = store.rideOf(u, q.p("rideID"));
        Integer subject = Store.parseId(q.p("subjectID"));
        if (r == null) return no("Ride not found");
        if (!store.subjects.containsKey(subject)) return no("Please choose a subject");
        if (q.s("complain").isEmpty()) return no("Please describe the problem");
        store.complaints.add(Json.obj("complaint_id", store.complaints.size() + 1, "user_id", u.id, "rideID", r.id,
                "subject_id", subject, "subject", store.subjects.get(subject), "complaint", q.p("complain"),
                "date", Store.now()));
        return ok("Complaint registered, we will get back to you");
    }

    // ---------------------------------------------------------------- wallet, NHIF, CPF, device

    private Object walletStatement(User u, Req q) {
        return ok("ok", "balance", Long.toString(u.balance), "statement", newestFirst(u.statement, q));
    }

    private Object topup(User u, Req q) {
        long amount = amount(q.p("amount"));
        if (amount <= 0) return no("Enter a valid amount");
        return ok("Pay KES " + amount + " via M-Pesa to top up your wallet",
                "manual_pay", Json.obj("PayBill", PAYBILL, "Account", u.phone, "Amount", Long.toString(amount)));
    }

    private Object shareInitiate(User u, Req q) {
        long amount = amount(q.p("amount"));
        User to = store.userByPhone(q.p("phoneNumber"));
        if (amount <= 0) return no("Enter a valid amount");
        if (to == null || !to.state.equals(Store.ACTIVE)) return no("The phone number is not registered");
        if (to == u) return no("You cannot share with yourself");
        if (u.balance < amount) return no("Insufficient wallet balance");
        Share s = new Share();
        s.to = to;
        s.amount = amount;
        s.otp = Store.code(4);
        s.expiresAt = System.currentTimeMillis() + 5 * 60_000;
        store.shares.put(u, s);
        store.sms("share_otp", u.phone, s.otp);
        return ok("Enter the code sent to " + u.phone + " to confirm");
    }

    private Object shareComplete(User u, Req q) {
        Share s = store.shares.get(u);
        if (s == null) return no("No pending share");
        if (System.currentTimeMillis() > s.expiresAt) {
            store.shares.remove(u);
            return no("The code has expired, please start again");
        }
        if (!s.otp.equals(q.s("otp"))) return no("Invalid OTP");
        if (!Objects.equals(u.password, q.p("password"))) return no("Invalid password");
        if (u.balance < s.amount) return no("Insufficient wallet balance");
        String id = Store.transId();
        Store.post(u, id, "Share Fare Sent", u.phone, s.to.phone, -s.amount);
        Store.post(s.to, id, "Share Fare", u.phone, s.to.phone, s.amount);
        store.shares.remove(u);
        return ok("KES " + s.amount + " sent to " + s.to.phone);
    }

    private Object nhifStatement(User u, Req q) {
        long active = 0;
        for (Map<String, Object> e : u.nhif) {
            if ("Paid".equalsIgnoreCase((String) e.get("status"))) active += Long.parseLong((String) e.get("amount"));
        }
        return ok("ok", "statement", newestFirst(u.nhif, q), "active_amount", Long.toString(active),
                "nationalID", u.idNumber);
    }

    private Object cpfContribute(User u, Req q) {
        long amount = amount(q.p("amount"));
        if (amount <= 0) return no("Enter a valid amount");
        if (!Objects.equals(u.password, q.p("pin"))) return no("Invalid PIN");
        if (u.balance < amount) return no("Insufficient wallet balance");
        Store.post(u, Store.transId(), "CPF Contribution", u.phone, "CPF", -amount);
        store.cpf.add(Json.obj("user_id", u.id, "phone", u.phone, "amount", Long.toString(amount), "date", Store.now()));
        return ok("CPF contribution of KES " + amount + " received");
    }

    private Object registerDevice(User u, Req q) {
        if (q.s("fcm_token").isEmpty()) return no("Missing device token");
        u.fcmToken = q.s("fcm_token");
        return ok("Device registered");
    }

    // ---------------------------------------------------------------- shapes and rules

    private String avatar(Driver d) {
        return mapsBase() + "/static/avatar/" + d.id + ".png";
    }

    private Map<String, Object> driverJson(Driver d) {
        return Json.obj("driverID", d.id, "driverName", d.name, "driverPhone", d.phone, "reg", d.reg,
                "make", d.make, "model", d.model, "avatar", avatar(d));
    }

    /** The rideDetails object of check/ride and get_ride, the driver (with the ride's rating) nested. */
    private Map<String, Object> rideDetails(Ride r) {
        Map<String, Object> driver = driverJson(r.driver);
        driver.put("rating", Json.obj("status", r.rating > 0, "rating", r.rating));
        return Json.obj("rideID", r.id, "ride_status", r.status, "date", r.date,
                "pickup", r.pickup, "destination", r.destination,
                "pickup_lat", coord(r.pickupLat), "pickup_long", coord(r.pickupLng),
                "dest_lat", coord(r.destLat), "dest_long", coord(r.destLng), "time_estimate", r.timeEstimate,
                "payments", Json.obj("amount", Long.toString(r.finalTotal()), "final_total", Long.toString(r.finalTotal()),
                        "payment_status", r.paid),
                "is_cancelled", Json.obj("status", r.status.equals("cancelled") && r.cancelSeen,
                        "cancelled_by", r.cancelledBy),
                "driver", driver);
    }

    private static Map<String, Object> manualPay(Ride r) {
        return Json.obj("PayBill", PAYBILL, "Account", "RIDE" + r.id, "Amount", Long.toString(r.finalTotal()));
    }

    /** The promo a promoID names, when this user may still use it. */
    private Promo promo(User u, String id) {
        Promo p = store.promos.get(Store.parseId(id));
        return p == null || u.usedPromos.contains(p.id) ? null : p;
    }

    private static double distance(Ride r) {
        return Store.km(r.pickupLat, r.pickupLng, r.destLat, r.destLng);
    }

    private static String eta(Driver d, Ride trip) {
        return Store.minutes(Store.km(d.lat, d.lng, trip.pickupLat, trip.pickupLng)) + " mins";
    }

    private static String coord(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** A whole positive amount of KES, or -1. */
    private static long amount(String s) {
        try {
            BigDecimal b = new BigDecimal(s.trim()).stripTrailingZeros();
            return b.signum() > 0 && b.scale() <= 0 ? b.longValueExact() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static List<Object> newestFirst(List<Map<String, Object>> entries, Req q) {
        int limit = 10;
        try {
            if (q.p("limit") != null) limit = Math.max(0, Integer.parseInt(q.s("limit")));
        } catch (NumberFormatException e) {
            // keep the default
        }
        List<Object> list = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0 && list.size() < limit; i--) list.add(entries.get(i));
        return list;
    }

    /** The pickup and destination of a hail_cab `json` field, as an unsaved ride. */
    private static Ride trip(String text) {
        try {
            Map<?, ?> m = (Map<?, ?>) Json.parse(text);
            Ride r = new Ride();
            r.pickup = text(m.get("pickup"));
            r.pickupLat = number(m, "pickup_lat");
            r.pickupLng = number(m, "pickup_long");
            r.destination = text(m.get("destination"));
            r.destLat = number(m, "dest_lat");
            r.destLng = number(m, "dest_long");
            if (Math.abs(r.pickupLat) > 90 || Math.abs(r.destLat) > 90
                    || Math.abs(r.pickupLng) > 180 || Math.abs(r.destLng) > 180) {
                throw new IllegalArgumentException("coordinate out of range");
            }
            return r;
        } catch (RuntimeException e) {
            throw new Fail(200, "Invalid pickup or destination");
        }
    }

    private static String text(Object v) {
        return v == null ? "" : v.toString();
    }

    private static double number(Map<?, ?> m, String key) {
        double d = m.get(key) == null ? Double.NaN : Double.parseDouble(m.get(key).toString().trim());
        if (!Double.isFinite(d)) throw new IllegalArgumentException("missing " + key);
        return d;
    }

    // ---------------------------------------------------------------- admin (tests and runs only)

    private Object admin(String path, Req q) {
        if (path.startsWith("rides/")) {
            String[] parts = path.split("/");
            if (parts.length != 3) throw new Fail(404, "Not found");
            return rideAction(parts[1], parts[2], q);
        }
        switch (path) {
            case "reset":
                store = new Store();
                return ok("State reset");
            case "outbox": {
                String phone = q.p("phone") == null ? null : Store.normalisePhone(q.p("phone"));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> m : store.outbox) {
                    if (phone == null || phone.equals(m.get("to"))) list.add(m);
                }
                return ok("ok", "messages", list);
            }
            case "drivers":
                return ok("ok", "driverID", saveDriver(q).id);
            case "wallet/deposit": {
                User u = adminUser(q);
                long amount = amount(q.p("amount"));
                if (amount <= 0) throw new Fail(400, "amount must be a whole positive number");
                String receipt = q.s("receipt").isEmpty() ? Store.transId() : q.s("receipt");
                Store.post(u, receipt, "Deposit", u.phone, "Wallet", amount);
                return ok("ok", "balance", Long.toString(u.balance));
            }
            case "nhif": {
                User u = adminUser(q);
                long amount = amount(q.p("amount"));
                if (q.s("month").isEmpty() || q.s("status").isEmpty() || amount <= 0) {
                    throw new Fail(400, "month, status and a whole positive amount are required");
                }
                u.nhif.add(Json.obj("month", q.s("month"), "status", q.s("status"), "amount", Long.toString(amount)));
                return ok("ok");
            }
            case "promos": {
                long discount = amount(q.p("discount"));
                if (q.s("code").isEmpty() || discount <= 0) throw new Fail(400, "code and a positive discount are required");
                return ok("ok", "promoID", store.addPromo(q.s("code"), discount).id);
            }
            case "tokens/revoke": {
                User u = adminUser(q);
                store.tokens.values().removeIf(x -> x == u);
                return ok("Tokens revoked");
            }
            case "state":
                return state();
            default:
                throw new Fail(404, "Not found");
        }
    }

    private User adminUser(Req q) {
        User u = q.p("phone") != null ? store.userByPhone(q.p("phone")) : store.userById(q.p("user_id"));
        if (u == null) throw new Fail(404, "Unknown user");
        return u;
    }

    /** Creates a driver, or updates the one driverID names (only the fields given). */
    private Driver saveDriver(Req q) {
        Driver d = store.drivers.get(Store.parseId(q.p("driverID")));
        if (d == null) {
            for (String k : new String[] {"driverName", "driverPhone", "reg", "make", "model", "lat", "lng"}) {
                if (q.s(k).isEmpty()) throw new Fail(400, "driverName, driverPhone, reg, make, model, lat and lng are required");
            }
            d = new Driver();
            d.id = ++store.driverSeq;
            store.drivers.put(d.id, d);
        }
        if (q.p("driverName") != null) d.name = q.s("driverName");
        if (q.p("driverPhone") != null) d.phone = q.s("driverPhone");
        if (q.p("reg") != null) d.reg = q.s("reg");
        if (q.p("make") != null) d.make = q.s("make");
        if (q.p("model") != null) d.model = q.s("model");
        try {
            if (q.p("lat") != null) d.lat = Double.parseDouble(q.s("lat"));
            if (q.p("lng") != null) d.lng = Double.parseDouble(q.s("lng"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "lat and lng must be numbers");
        }
        if (q.p("online") != null) d.online = q.s("online").equals("1") || q.s("online").equalsIgnoreCase("true");
        return d;
    }

    /** The driver's and M-Pesa's side of a ride; an illegal move is refused with 409. */
    private Object rideAction(String id, String action, Req q) {
        Ride r = store.rides.get(Store.parseId(id));
        if (r == null) throw new Fail(404, "Unknown ride");
        switch (action) {
            case "accept":
                move(r, "pending", "accepted");
                break;
            case "start":
                move(r, "accepted", "started");
                break;
            case "end":
                move(r, "started", "ended");
                r.driver.lat = r.destLat;
                r.driver.lng = r.destLng;
                break;
            case "cancel":
                if (!Store.isActive(r)) throw new Fail(409, "Ride " + r.id + " is " + r.status);
                r.status = "cancelled";
                r.cancelledBy = "driver";
                r.cancelSeen = false;
                break;
            case "confirm_payment":
                if (!r.status.equals("ended") || r.paid) {
                    throw new Fail(409, "Ride " + r.id + " is " + r.status + (r.paid ? " and paid" : ""));
                }
                r.paid = true;
                r.paymentMode = "mpesa";
                r.receipt = q.s("receipt").isEmpty() ? Store.transId() : q.s("receipt");
                break;
            default:
                throw new Fail(404, "Not found");
        }
        return ok("ok", "ride", rideDump(r));
    }

    private static void move(Ride r, String from, String to) {
        if (!r.status.equals(from)) throw new Fail(409, "Ride " + r.id + " is " + r.status + ", not " + from);
        r.status = to;
    }

    private static Map<String, Object> rideDump(Ride r) {
        return Json.obj("rideID", r.id, "user_id", r.rider.id, "phone", r.rider.phone, "driverID", r.driver.id,
                "ride_status", r.status, "date", r.date, "pickup", r.pickup, "destination", r.destination,
                "fare", Long.toString(r.fare), "discount", Long.toString(r.discount),
                "final_total", Long.toString(r.finalTotal()), "promoID", r.promoId, "time_estimate", r.timeEstimate,
                "cancelled_by", r.cancelledBy, "cancel_seen", r.cancelSeen,
                "payment", Json.obj("status", r.paid, "mode", r.paymentMode, "receipt", r.receipt),
                "rating", r.rating, "comment", r.comment);
    }

    private Object state() {
        List<Object> users = new ArrayList<>(), drivers = new ArrayList<>(), rides = new ArrayList<>();
        List<Object> promos = new ArrayList<>(), shares = new ArrayList<>();
        for (User u : store.users.values()) {
            users.add(Json.obj("user_id", u.id, "name", u.name, "phone", u.phone, "email", u.email,
                    "idnumber", u.idNumber, "state", u.state, "balance", Long.toString(u.balance),
                    "fcm_token", u.fcmToken, "tokens", Collections.frequency(store.tokens.values(), u),
                    "statement", u.statement, "nhif", u.nhif));
        }
        for (Driver d : store.drivers.values()) {
            drivers.add(Json.obj("driverID", d.id, "driverName", d.name, "driverPhone", d.phone, "reg", d.reg,
                    "make", d.make, "model", d.model, "lat", d.lat, "lng", d.lng, "online", d.online,
                    "available", store.isAvailable(d)));
        }
        for (Ride r : store.rides.values()) rides.add(rideDump(r));
        for (Promo p : store.promos.values()) {
            promos.add(Json.obj("promoID", p.id, "code", p.code, "discount", Long.toString(p.discount)));
        }
        store.shares.forEach((from, s) -> shares.add(Json.obj("from", from.phone, "to", s.to.phone,
                "amount", Long.toString(s.amount))));
        return ok("ok", "users", users, "drivers", drivers, "rides", rides, "complaints", store.complaints,
                "cpf", store.cpf, "promos", promos, "shares", shares);
    }

    // ---------------------------------------------------------------- Google Directions and avatars

    /** A Directions reply: one straight route of a few points, as its overview polyline. */
    private Object directions(Req q) {
        double[] o = latLng(q.p("origin")), d = latLng(q.p("destination"));
        // Only "lat,lng" origins and destinations are understood, and anything else gives
        // INVALID_REQUEST. The real Directions service also accepts addresses and place IDs.
        if (o == null || d == null) {
            return Json.obj("error_message", "origin and destination must be lat,lng", "routes", List.of(),
                    "status", "INVALID_REQUEST");
        }
        // The route is a straight line cut into five evenly spaced points, not a road route, and
        // it carries only overview_polyline. It has no legs, distance or duration, and the key and
        // any other parameters are ignored.
        int n = 5;
        double[][] points = new double[n][];
        for (int i = 0; i < n; i++) {
            double t = i / (n - 1.0);
            points[i] = new double[] {o[0] + (d[0] - o[0]) * t, o[1] + (d[1] - o[1]) * t};
        }
        Map<String, Object> route = Json.obj("overview_polyline", Json.obj("points", encodePolyline(points)));
        return Json.obj("routes", List.of(route), "status", "OK");
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline format (1e5 precision, zig-zag deltas in 5-bit chunks). */
    static String encodePolyline(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** A size x size PNG of one RGB colour, written by hand (no AWT). */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
