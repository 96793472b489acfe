// Part of the stand-in for the rider backend (see RiderServer): the in-memory state (users, tokens, OTPs, drivers,
// rides, promo codes, wallets and their statements, pending fare shares, NHIF entries, complaints, CPF contributions,
// the SMS outbox) and the rules that read it. Not thread-safe: RiderServer serialises every request.
package backend;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final String REGISTERED = "registered";
    static final String OTP_VERIFIED = "otp_verified";
    static final String ACTIVE = "active";

    static final class User {
        int id;
        String phone, email, name, idNumber, password, otp, fcmToken;
        String state = REGISTERED;
        long balance;
        /** Wallet statement entries, oldest first. */
        final List<Map<String, Object>> statement = new ArrayList<>();
        /** NHIF statement entries, oldest first. */
        final List<Map<String, Object>> nhif = new ArrayList<>();
        final Set<Integer> usedPromos = new HashSet<>();
    }

    static final class Driver {
        int id;
        String name, phone, reg, make, model;
        double lat, lng;
        boolean online = true;
    }

    static final class Ride {
        int id;
        User rider;
        Driver driver;
        String pickup, destination, timeEstimate, date, cancelledBy, paymentMode, receipt, comment;
        double pickupLat, pickupLng, destLat, destLng;
        long fare, discount;
        Integer promoId;
        String status = "pending";
        boolean cancelSeen, paid;
        int rating;

        long finalTotal() {
            return Math.max(0, fare - discount);
        }
    }

    static final class Promo {
        int id;
        String code;
        long discount;
    }

    /** A fare share waiting for its OTP (one per sender). */
    static final class Share {
        User to;
        long amount;
        String otp;
        long expiresAt;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Ride> rides = new LinkedHashMap<>();
    final Map<Integer, Promo> promos = new LinkedHashMap<>();
    final Map<Integer, String> subjects = new LinkedHashMap<>();
    final Map<User, Share> shares = new HashMap<>();
    final List<Map<String, Object>> complaints = new ArrayList<>();
    final List<Map<String, Object>> cpf = new ArrayList<>();
    final List<Map<String, Object>> outbox = new ArrayList<>();
    int userSeq, driverSeq, rideSeq, promoSeq;

    private static final SecureRandom random = new SecureRandom();

    Store() {
        for (String s : new String[] {"Driver behaviour", "Vehicle condition", "Overcharging", "Lost item"}) {
            subjects.put(subjects.size() + 1, s);
        }
    }

    Promo addPromo(String code, long discount) {
        Promo p = promoByCode(code);
        if (p == null) {
            p = new Promo();
            p.id = ++promoSeq;
            p.code = code.trim();
            promos.put(p.id, p);
        }
        p.discount = discount;
        return p;
    }

    Promo promoByCode(String code) {
        for (Promo p : promos.values()) {
            if (p.code.equalsIgnoreCase(code.trim())) return p;
        }
        return null;
    }

    /** 07XXXXXXXX, +2547XXXXXXXX, 2547XXXXXXXX and 7XXXXXXXX all become 2547XXXXXXXX; anything else keeps its digits. */
    static String normalisePhone(String phone) {
        if (phone == null) return "";
        String d = phone.replaceAll("[^0-9]", "");
        if (d.length() == 10 && d.startsWith("0")) return "254" + d.substring(1);
        if (d.length() == 9 && (d.startsWith("7") || d.startsWith("1"))) return "254" + d;
        return d;
    }

    User userByPhone(String phone) {
        String p = normalisePhone(phone);
        if (p.isEmpty()) return null;
        for (User u : users.values()) {
            if (u.phone.equals(p)) return u;
        }
        return null;
    }

    /** The user a login name (phone or email) stands for. */
    User userByLogin(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(name.trim())) return u;
        }
        return userByPhone(name);
    }

    User userById(String id) {
        Integer i = parseId(id);
        return i == null ? null : users.get(i);
    }

    static Integer parseId(String id) {
        try {
            return id == null ? null : Integer.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean isActive(Ride r) {
        return r.status.equals("pending") || r.status.equals("accepted") || r.status.equals("started");
    }

    boolean isAvailable(Driver d) {
        if (!d.online) return false;
        for (Ride r : rides.values()) {
            if (r.driver == d && isActive(r)) return false;
        }
        return true;
    }

    /** The rider's rides, newest first. */
    List<Ride> ridesOf(User u) {
        List<Ride> list = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (r.rider == u) list.add(0, r);
        }
        return list;
    }

    Ride rideOf(User u, String id) {
        Integer i = parseId(id);
        Ride r = i == null ? null : rides.get(i);
        return r != null && r.rider == u ? r : null;
    }

    /** A new random numeric code of the given length (OTPs, temporary passwords). */
    static String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** A new token for a bearer header or a wallet transaction id. */
    static String token(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String transId() {
        return token(10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** Records an SMS the backend would have sent. */
    void sms(String kind, String to, String code) {
        outbox.add(Json.obj("kind", kind, "to", to, "code", code,
                "at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
    }

    /** Adds a wallet entry (positive amount credits, negative debits) and moves the balance. */
    static void post(User u, String transId, String type, String from, String to, long amount) {
        u.balance += amount;
        u.statement.add(Json.obj("trans_id", transId, "trans_type", type, "trans_from", from, "trans_to", to,
                "amount", Long.toString(Math.abs(amount)), "date", now()));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The fare in KES: 100 + 50 per km, rounded. */
    static long fare(double km) {
        return Math.round(100 + 50 * km);
    }

    /** Minutes to cover the distance at 30 km/h, at least 1. */
    static long minutes(double km) {
        return Math.max(1, (long) Math.ceil(km / 30.0 * 60.0));
    }
}
