package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The fleet backend's data and what each endpoint does with it, held in memory. The starting
 * fleet is fleet.json on the class path; every table is a JSON array of records whose keys are
 * the ones the app reads, so answers are mostly copies of records. What the app posts is stored
 * in tables of its own (Session, DvirLog, BugReport, Trip, Location, Event, LogEvent, Media,
 * Diagnostic, DeviceLog, PasswordLink). Callers hold the lock (FleetBackend synchronises on this).
 */
final class Fleet {

    /** A request the fleet refuses; FleetBackend answers it with HTTP 500 and the message. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    interface Endpoint {
        JsonObject answer(FleetBackend.Request request);
    }

    /** "GET path" / "POST path" (path lower-cased: the app writes Users/Login and Users/login) to its endpoint. */
    final Map<String, Endpoint> endpoints = new HashMap<>();

    private JsonObject db;
    private long nextId;
    /** The user of the latest login: endpoints that carry no session act for this user. */
    private JsonObject current;

    Fleet() {
        load();
        on("POST Users/Login/DriverLogin", this::login);
        on("POST Users/Login/GeotabDriveUserLogin", this::geotabLogin);
        on("GET Users/login/Identity", r -> data(userInfo(sessionUser(r.query("sessionId")))));
        on("GET Users/Login/Logout", this::logout);
        on("POST Users/login/SendPasswordLink", this::sendPasswordLink);
        on("POST MobileApps/DriverApp/ChangePassword", this::changePassword);
        on("GET MobileApps/DriverApp/GetPasswordPolicy", r -> data(db.get("PasswordPolicy").deepCopy()));
        on("GET MobileApps/DriverApp/GetUserProfile", r -> data(profile(me())));
        on("GET MobileApps/DriverApp/GetVehicles", this::vehicles);
        on("GET MobileApps/DriverApp/SearchNearestVehicle", this::nearestVehicles);
        on("GET MobileApps/DriverApp/GetVehicleDetail", r -> data(vehicleJson(vehicle(r.query("id")),
                number(r.query("Latitude")), number(r.query("Longitude")))));
        on("GET MobileApps/DriverApp/AssignVehicle", this::assignVehicle);
        on("GET MobileApps/DriverApp/GetTrailers", r -> data(table("Trailer").deepCopy()));
        on("POST MobileApps/DriverApp/CreateTrailer", this::createTrailer);
        on("POST MobileApps/DriverApp/AttachTrailerWithVehicle", this::attachTrailers);
        on("GET MobileApps/DriverApp/GetRecentDvirLogs", this::dvirLogs);
        on("GET MobileApps/DriverApp/GetDefectList", r -> data(table("DefectType").deepCopy()));
        on("POST MobileApps/DriverApp/SaveDvirLog", this::saveDvirLog);
        on("GET MobileApps/DriverApp/GetMessageList", r -> messages(r, false));
        on("GET MobileApps/DriverApp/SentMessageList", r -> messages(r, true));
        on("POST MobileApps/DriverApp/ComposeMessage", this::composeMessage);
        on("POST MobileApps/DriverApp/ReplyMessage", this::replyMessage);
        on("GET MobileApps/DriverApp/UpdateStatus", this::markMessageRead);
        on("POST MobileApps/DriverApp/SaveReportedBug", r -> stored("BugReport", "BugId", withUser(r.json()),
                "Thank you, the bug has been reported."));
        on("GET MobileApps/DriverApp/GetSettings", r -> data(table("Setting").deepCopy()));
        on("GET MobileApps/DriverApp/GetZoneProSetting", r -> data(db.get("ZoneProSetting").deepCopy()));
        on("POST MobileApps/DriverApp/SaveRideCamVehicleV2", this::associateZonePro);
        on("POST MobileApps/DriverApp/SaveDiagnostic", r -> stored("Diagnostic", "DiagnosticId", withUser(r.form()), null));
        on("POST MobileApps/DriverApp/SaveDeviceLog", r -> stored("DeviceLog", "DeviceLogId", withUser(r.form()), null));
        on("GET zq1ld", r -> data(where(table("Log"), "UserId", me().get("UserId"))));
        on("POST MobileApps/DriverApp/SaveVehicleDeviceTrip", this::saveTrip);
        on("POST MobileApps/DriverApp/UpdateVehicleTripLocation", this::saveLocations);
        on("POST MobileApps/DriverApp/SaveRideCamEvent", r -> stored("Event", "EventId", r.json(), null));
        on("POST MobileApps/DriverApp/SaveRideCamLogEvent", r -> stored("LogEvent", "LogEventId", r.json(), null));
        on("POST MobileApps/DriverApp/SaveRideCamEventMedia", this::saveEventMedia);
        on("POST MobileApps/DriverApp/SaveFCMToken", this::saveFcmToken);
        on("GET MobileApps/DriverApp/SaveZdDriveTermsAndConditionAcceptedStatus", r -> {
            me().addProperty("IsZdDriveTermsAndConditionAccepted", true);
            return message(new JsonObject(), "Terms and conditions accepted.");
        });
    }

    /** Puts the fleet back to its starting data (fleet.json), with no session. */
    void load() {
        try (Reader in = new InputStreamReader(Fleet.class.getResourceAsStream("/fleet.json"), StandardCharsets.UTF_8)) {
            db = new JsonParser().parse(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("fleet.json is not on the class path", e);
        }
        nextId = 1000;
        current = null;
    }

    /** A copy of a table's records (for the tests' view). */
    List<JsonObject> records(String table) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonElement e : table(table)) copy.add(e.getAsJsonObject().deepCopy());
        return copy;
    }

    private void on(String route, Endpoint endpoint) {
        endpoints.put(route.toLowerCase(Locale.ROOT), endpoint);
    }

    // ---- log in and out, identity, passwords

    private JsonObject login(FleetBackend.Request r) {
        JsonObject user = find(table("User"), "Username", r.json().get("Username"));
        if (user == null || !user.has("Password") || !user.get("Password").equals(r.json().get("Password")))
            throw new Refusal("Invalid username or password.");
        JsonObject answer = new JsonObject();
        answer.addProperty("Token", openSession(user, r.json()));
        return message(data(answer), "Login successful.");
    }

    /**
     * A Geotab Drive user signs in by name: Geotab Drive has already checked the driver. The
     * UserSession is the device's previous session, empty on a device nobody has used yet.
     */
    private JsonObject geotabLogin(FleetBackend.Request r) {
        JsonObject user = find(table("User"), "Username", r.json().get("Username"));
        if (user == null || !user.get("IsGeotabUser").getAsBoolean())
            throw new Refusal("This user is not a Geotab Drive user.");
        JsonObject answer = new JsonObject();
        answer.addProperty("Token", openSession(user, r.json()));
        answer.add("UserData", userInfo(user));
        JsonObject vehicle = assignedVehicle(user);
        if (vehicle != null) {
            answer.add("VehicleData", vehicleJson(vehicle, null, null));
            answer.add("VehicleId", vehicle.get("Id"));
            answer.add("VehicleDeviceId", vehicle.get("VehicleDeviceId"));
            answer.add("ZoneProSerialNumber", vehicle.get("DeviceSerialNumber"));
            answer.add("ZoneProDeviceId", vehicle.get("DeviceId"));
        }
        answer.add("SSIDFormat", user.get("SSIDFormat"));
        return data(answer);
    }

    private String openSession(JsonObject user, JsonObject body) {
        JsonObject session = new JsonObject();
        session.addProperty("Token", UUID.randomUUID().toString());
        session.add("UserId", user.get("UserId"));
        for (String key : new String[]{"DeviceKey", "DeviceImei", "ClientKey", "AppVersion", "OSVersion"})
            if (body.has(key)) session.add(key, body.get(key));
        session.addProperty("LoginAt", now());
        table("Session").add(session);
        current = user;
        return session.get("Token").getAsString();
    }

    private JsonObject sessionUser(String token) {
        JsonObject session = find(table("Session"), "Token", token);
        if (session == null) throw new Refusal("The session has expired. Please log in again.");
        return find(table("User"), "UserId", session.get("UserId"));
    }

    private JsonObject logout(FleetBackend.Request r) {
        JsonObject session = find(table("Session"), "Token", r.query("sessionId"));
        if (session != null) {
            table("Session").remove(session);
            if (current != null && current.get("UserId").equals(session.get("UserId"))) current = null;
        }
        return message(new JsonObject(), "Logged out.");
    }

    private JsonObject sendPasswordLink(FleetBackend.Request r) {
        JsonElement name = r.json().has("Username") ? r.json().get("Username") : r.json().get("Email");
        JsonObject user = find(table("User"), "Username", name);
        if (user == null) user = find(table("User"), "emailId", name);
        if (user == null) throw new Refusal("No user with this username or e-mail.");
        JsonObject link = new JsonObject();
        link.add("UserId", user.get("UserId"));
        link.add("Email", user.get("emailId"));
        link.addProperty("SentAt", now());
        table("PasswordLink").add(link);
        return message(new JsonObject(), "A link to reset your password was sent to " + user.get("emailId").getAsString() + ".");
    }

    private JsonObject changePassword(FleetBackend.Request r) {
        JsonObject body = r.json();
        JsonObject user = body.has("UserId") && body.get("UserId").getAsLong() > 0
                ? find(table("User"), "UserId", body.get("UserId")) : me();
        if (user == null || !user.has("Password")) throw new Refusal("No such user.");
        if (!user.get("Password").equals(body.get("OldPassword")))
            throw new Refusal("The current password is incorrect.");
        String password = text(body, "NewPassword");
        if (!password.equals(text(body, "ConfirmPassword")))
            throw new Refusal("The new password and its confirmation do not match.");
        JsonObject policy = db.getAsJsonObject("PasswordPolicy");
        List<String> unmet = new ArrayList<>();
        if (password.length() < policy.get("passwordLength").getAsInt())
            unmet.add("at least " + policy.get("passwordLength").getAsInt() + " characters");
        if (policy.get("isRequireUpperCase").getAsBoolean() && !password.matches(".*[A-Z].*")) unmet.add("an upper-case letter");
        if (policy.get("isRequireLowerCase").getAsBoolean() && !password.matches(".*[a-z].*")) unmet.add("a lower-case letter");
        if (policy.get("isRequireNumber").getAsBoolean() && !password.matches(".*[0-9].*")) unmet.add("a number");
        if (policy.get("isRequireSymbol").getAsBoolean() && password.matches("[A-Za-z0-9]*")) unmet.add("a symbol");
        if (!unmet.isEmpty())
            throw new Refusal("The new password needs " + String.join(", ", unmet) + ".");
        user.addProperty("Password", password);
        return message(new JsonObject(), "Your password has been changed.");
    }

    /** The user as UserInfoModel reads it (no password, no Message inside: the app serialises it). */
    private JsonObject userInfo(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.remove("Password");
        info.remove("FCMToken");
        info.add("ServerVersion", db.get("ServerVersion"));
        JsonObject vehicle = assignedVehicle(user);
        info.addProperty("UserAssignVehicleId", vehicle == null ? 0 : vehicle.get("Id").getAsLong());
        if (vehicle != null) info.add("VehicleData", vehicleJson(vehicle, null, null));
        return info;
    }

    private JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.add("UserId", user.get("UserId"));
        profile.add("Name", user.get("Name").deepCopy());
        profile.add("Email", user.get("emailId"));
        profile.add("Group", user.get("group"));
        profile.add("TimeZone", user.get("timeZone"));
        return profile;
    }

    // ---- vehicles and trailers

    private JsonObject vehicles(FleetBackend.Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement v : table("Vehicle")) list.add(vehicleJson(v.getAsJsonObject(), null, null));
        return data(list);
    }

    /** Every vehicle with a known position, in the table's order, with its distance in the user's unit. */
    private JsonObject nearestVehicles(FleetBackend.Request r) {
        Double lat = number(r.query("Latitude")), lon = number(r.query("Longitude"));
        if (lat == null || lon == null) throw new Refusal("Latitude and Longitude are required.");
        JsonArray list = new JsonArray();
        for (JsonElement v : table("Vehicle"))
            if (v.getAsJsonObject().has("Latitude")) list.add(vehicleJson(v.getAsJsonObject(), lat, lon));
        return data(list);
    }

    /**
     * A vehicle as VehicleModel reads it: its driver, its trailers, whether it is the current
     * user's, and its distance from (lat, lon) in the current user's DistanceUnit (miles or
     * kilometres) when a position is given (0, 0 is "none").
     */
    private JsonObject vehicleJson(JsonObject vehicle, Double lat, Double lon) {
        JsonObject json = vehicle.deepCopy();
        long driverId = vehicle.get("DriverId").getAsLong();
        JsonObject driver = driverId == 0 ? null : find(table("User"), "UserId", vehicle.get("DriverId"));
        if (driver != null) json.add("DriverName", driver.getAsJsonObject("Name").get("FullName"));
        json.addProperty("isSelected", current != null && driverId == current.get("UserId").getAsLong());
        JsonArray trailers = new JsonArray();
        for (JsonElement id : vehicle.getAsJsonArray("TrailerIds"))
            trailers.add(find(table("Trailer"), "TrailerId", id).deepCopy());
        json.add("Trailers", trailers);
        if (lat != null && lon != null && (lat != 0 || lon != 0) && vehicle.has("Latitude"))
            json.addProperty("NearestVehicleDistance", Math.round(metres(lat, lon,
                    vehicle.get("Latitude").getAsDouble(), vehicle.get("Longitude").getAsDouble())
                    / ("Miles".equalsIgnoreCase(text(me(), "DistanceUnit")) ? 1609.344 : 1000)));
        return json;
    }

    private JsonObject vehicle(Object id) {
        JsonObject vehicle = find(table("Vehicle"), "Id", id);
        if (vehicle == null) throw new Refusal("Vehicle not found.");
        return vehicle;
    }

    private JsonObject assignedVehicle(JsonObject user) {
        return find(table("Vehicle"), "DriverId", user.get("UserId"));
    }

    /** The current user drives this vehicle from now on, and no longer the one driven before. */
    private JsonObject assignVehicle(FleetBackend.Request r) {
        JsonObject vehicle = vehicle(r.query("VehicleId")), user = me();
        JsonObject before = assignedVehicle(user);
        if (before != null) before.addProperty("DriverId", 0);
        vehicle.add("DriverId", user.get("UserId"));
        return message(new JsonObject(), vehicle.get("Name").getAsString() + " is assigned to you.");
    }

    private JsonObject createTrailer(FleetBackend.Request r) {
        if (text(r.json(), "Name").isEmpty()) throw new Refusal("The trailer name is required.");
        JsonObject trailer = new JsonObject();
        trailer.addProperty("TrailerId", nextId++);
        trailer.add("TrailerName", r.json().get("Name"));
        trailer.add("Description", r.json().get("Description"));
        table("Trailer").add(trailer);
        JsonObject vehicle = find(table("Vehicle"), "Id", r.json().get("VehicleId"));
        if (vehicle != null) attach(vehicle, trailer.get("TrailerId"));
        return message(data(trailer.deepCopy()), "Trailer created.");
    }

    /** The vehicle's trailers become exactly TrailerIds; a trailer is on one vehicle at a time. */
    private JsonObject attachTrailers(FleetBackend.Request r) {
        JsonObject vehicle = vehicle(r.json().get("VehicleId"));
        JsonArray ids = r.json().getAsJsonArray("TrailerIds");
        for (JsonElement id : ids)
            if (find(table("Trailer"), "TrailerId", id) == null) throw new Refusal("Trailer " + id + " not found.");
        vehicle.add("TrailerIds", new JsonArray());
        for (JsonElement id : ids) attach(vehicle, id);
        return message(new JsonObject(), "Trailers updated.");
    }

    private void attach(JsonObject vehicle, JsonElement trailerId) {
        for (JsonElement v : table("Vehicle")) v.getAsJsonObject().getAsJsonArray("TrailerIds").remove(trailerId);
        vehicle.getAsJsonArray("TrailerIds").add(trailerId);
    }

    // ---- DVIR

    /**
     * One log per asset of the user's vehicle (the vehicle, then its trailers): the asset's newest
     * saved log, else a new one (Id 0) for the app to fill in and save.
     */
    private JsonObject dvirLogs(FleetBackend.Request r) {
        JsonObject user = me(), vehicle = assignedVehicle(user);
        JsonArray recent = new JsonArray();
        if (vehicle == null) return data(recent);
        recent.add(recentLog(user, "VehicleId", vehicle.get("Id").getAsLong(), vehicle.get("Name").getAsString()));
        for (JsonElement t : vehicle.getAsJsonArray("TrailerIds")) {
            JsonObject trailer = find(table("Trailer"), "TrailerId", t);
            recent.add(recentLog(user, "TrailerId", t.getAsLong(), trailer.get("TrailerName").getAsString()));
        }
        return data(recent);
    }

    private JsonObject recentLog(JsonObject user, String key, long assetId, String title) {
        JsonArray logs = table("DvirLog");
        for (int i = logs.size() - 1; i >= 0; i--) {
            JsonObject log = logs.get(i).getAsJsonObject();
            if (log.has(key) && log.get(key).getAsLong() == assetId) return log.deepCopy();
        }
        JsonObject log = new JsonObject();
        log.addProperty("Id", 0);
        log.addProperty("VehicleId", key.equals("VehicleId") ? assetId : 0);
        log.addProperty("TrailerId", key.equals("TrailerId") ? assetId : 0);
        log.add("DriverId", user.get("UserId"));
        log.add("DriverName", user.getAsJsonObject("Name").get("FullName"));
        log.add("OrganizationName", user.get("OrganizationName"));
        log.addProperty("LogTypeId", 1);
        log.addProperty("LogType", "Pre-trip");
        log.addProperty("reportTitle", title);
        log.addProperty("IsSafeToOperate", true);
        log.add("Defects", new JsonArray());
        return log;
    }

    /** Id 0 is a new log; another Id updates that log (repair, certification). */
    private JsonObject saveDvirLog(FleetBackend.Request r) {
        JsonObject log = r.json().deepCopy();
        log.remove("Message");
        long id = log.has("Id") ? log.get("Id").getAsLong() : 0;
        if (id > 0) {
            JsonObject saved = find(table("DvirLog"), "Id", id);
            if (saved == null) throw new Refusal("DVIR log " + id + " not found.");
            table("DvirLog").remove(saved);
        } else {
            JsonObject user = me();
            log.addProperty("Id", id = nextId++);
            log.add("DriverId", user.get("UserId"));
            log.add("DriverName", user.getAsJsonObject("Name").get("FullName"));
            if (text(log, "CreatedDate").isEmpty()) log.addProperty("CreatedDate", now());
        }
        table("DvirLog").add(log);
        JsonObject answer = new JsonObject();
        answer.addProperty("DvirLogId", id);
        return message(data(answer), "DVIR log saved.");
    }

    // ---- messages

    private JsonObject messages(FleetBackend.Request r, boolean sent) {
        JsonArray list = new JsonArray();
        for (JsonElement m : where(table("Message"), "VehicleId", r.query("VehicleId")))
            if (m.getAsJsonObject().has("SentBy") == sent) list.add(m);
        return data(list);
    }

    private JsonObject composeMessage(FleetBackend.Request r) {
        if (text(r.json(), "Text").isEmpty()) throw new Refusal("The message is empty.");
        JsonObject message = new JsonObject();
        message.addProperty("Id", nextId++);
        message.add("VehicleId", r.json().get("VehicleId"));
        message.addProperty("DeliveredDate", now());
        message.add("Text", r.json().get("Text"));
        message.addProperty("OptionValue", "");
        message.add("Reply", JsonNull.INSTANCE);
        message.addProperty("IsMessageRead", true);
        message.add("SentBy", me().get("UserId"));
        table("Message").add(message);
        return message(new JsonObject(), "Message sent.");
    }

    /** The reply must be one of the message's options (OptionValue, comma-separated), given once. */
    private JsonObject replyMessage(FleetBackend.Request r) {
        JsonObject message = inboxMessage(r.json().get("Id"));
        if (message.has("Reply") && !message.get("Reply").isJsonNull())
            throw new Refusal("This message has already been answered.");
        String reply = text(r.json(), "Text");
        List<String> options = new ArrayList<>();
        for (String option : text(message, "OptionValue").split(",")) options.add(option.trim());
        if (!options.contains(reply.trim()))
            throw new Refusal("\"" + reply + "\" is not one of the answers " + options + ".");
        message.addProperty("Reply", reply.trim());
        message.addProperty("ReplyDate", now());
        message.addProperty("IsMessageRead", true);
        return message(new JsonObject(), "Reply sent.");
    }

    private JsonObject markMessageRead(FleetBackend.Request r) {
        inboxMessage(r.query("Id")).addProperty("IsMessageRead", true);
        return new JsonObject();
    }

    private JsonObject inboxMessage(Object id) {
        JsonObject message = find(table("Message"), "Id", id);
        if (message == null || message.has("SentBy")) throw new Refusal("Message not found.");
        return message;
    }

    // ---- ZonePro, trips, locations, events, media

    /** The camera (SerialNumber) goes to the vehicle; taken from another vehicle only with IsForceAssociate. */
    private JsonObject associateZonePro(FleetBackend.Request r) {
        JsonObject body = r.json();
        String serial = text(body, "SerialNumber");
        if (serial.isEmpty()) throw new Refusal("The ZonePro serial number is required.");
        JsonObject vehicle = body.has("VehicleId") ? vehicle(body.get("VehicleId")) : assignedVehicle(me());
        if (vehicle == null) throw new Refusal("Select a vehicle first.");
        JsonObject other = find(table("Vehicle"), "DeviceSerialNumber", serial);
        long deviceId = other == null ? nextId++ : other.get("DeviceId").getAsLong();
        if (other != null && other != vehicle) {
            if (!body.has("IsForceAssociate") || !body.get("IsForceAssociate").getAsBoolean())
                throw new Refusal("This ZonePro is associated with " + other.get("Name").getAsString() + ".");
            for (String key : new String[]{"DeviceSerialNumber", "DeviceId", "VehicleDeviceId"}) other.remove(key);
        }
        if (other != vehicle) {
            vehicle.addProperty("DeviceSerialNumber", serial);
            vehicle.addProperty("DeviceId", deviceId);
            vehicle.addProperty("VehicleDeviceId", nextId++);
        }
        if (body.has("MacAddress")) vehicle.add("MacAddress", body.get("MacAddress"));
        JsonObject zonePro = new JsonObject();
        zonePro.add("DeviceId", vehicle.get("DeviceId"));
        zonePro.addProperty("DeviceName", text(vehicle, "SSIDFormat") + serial);
        zonePro.add("VehicleId", vehicle.get("Id"));
        zonePro.add("VehicleDeviceId", vehicle.get("VehicleDeviceId"));
        zonePro.addProperty("serialNumber", serial);
        zonePro.add("macAddress", vehicle.get("MacAddress"));
        return message(data(zonePro), "ZonePro associated.");
    }

    /** One record per trip (VehicleDeviceTripGuid), created at the first status, with the server's trip id. */
    private JsonObject saveTrip(FleetBackend.Request r) {
        JsonObject body = r.json();
        JsonObject trip = find(table("Trip"), "VehicleDeviceTripGuid", body.get("VehicleDeviceTripGuid"));
        long tripId = trip == null ? nextId++ : trip.get("VehicleDeviceTripId").getAsLong();
        if (trip == null) table("Trip").add(trip = new JsonObject());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) trip.add(e.getKey(), e.getValue());
        trip.addProperty("VehicleDeviceTripId", tripId);
        JsonObject vehicle = find(table("Vehicle"), "Id", body.get("VehicleId"));
        if (vehicle != null) moveTo(vehicle, body);
        JsonObject answer = new JsonObject();
        answer.addProperty("VehicleDeviceTripId", tripId);
        return data(answer);
    }

    /** Each Location is stored with its trip; the vehicle moves to the last one. */
    private JsonObject saveLocations(FleetBackend.Request r) {
        JsonObject body = r.json();
        JsonObject last = null;
        for (JsonElement item : body.getAsJsonArray("Locations")) {
            JsonObject location = item.getAsJsonObject().getAsJsonObject("Location").deepCopy();
            for (String key : new String[]{"VehicleDeviceTripGuid", "VehicleDeviceId", "PersonId", "AppUserSource"})
                if (body.has(key)) location.add(key, body.get(key));
            table("Location").add(last = location);
        }
        JsonObject trip = find(table("Trip"), "VehicleDeviceTripGuid", body.get("VehicleDeviceTripGuid"));
        if (trip != null && body.has("Distance")) trip.add("Distance", body.get("Distance"));
        JsonObject vehicle = find(table("Vehicle"), "VehicleDeviceId", body.get("VehicleDeviceId"));
        if (vehicle != null && last != null) moveTo(vehicle, last);
        return message(new JsonObject(), "Locations saved.");
    }

    private void moveTo(JsonObject vehicle, JsonObject position) {
        if (position.has("Latitude") && position.has("Longitude")) {
            vehicle.add("Latitude", position.get("Latitude"));
            vehicle.add("Longitude", position.get("Longitude"));
        }
    }

    /** Every file part (named by the event id) becomes a media record of that event. */
    private JsonObject saveEventMedia(FleetBackend.Request r) {
        String eventId = r.part("eventId");
        if (find(table("Event"), "EventId", eventId) == null) throw new Refusal("Event " + eventId + " not found.");
        JsonArray answer = new JsonArray();
        for (FleetBackend.FilePart file : r.files) {
            int dot = file.fileName.lastIndexOf('.');
            JsonObject media = new JsonObject();
            media.addProperty("MediaId", nextId++);
            media.addProperty("FileName", dot < 0 ? file.fileName : file.fileName.substring(0, dot));
            media.addProperty("EventId", eventId);
            media.addProperty("MediaType", dot < 0 ? "" : file.fileName.substring(dot));
            answer.add(media.deepCopy());
            media.addProperty("FieldName", file.name);
            media.addProperty("Size", file.size);
            table("Media").add(media);
        }
        return data(answer);
    }

    private JsonObject saveFcmToken(FleetBackend.Request r) {
        if (text(r.json(), "ClientKey").isEmpty()) throw new Refusal("ClientKey (the FCM token) is required.");
        JsonObject session = find(table("Session"), "Token", r.json().get("UserSession"));
        JsonObject user = session == null ? me() : find(table("User"), "UserId", session.get("UserId"));
        user.add("FCMToken", r.json().get("ClientKey"));
        return new JsonObject();
    }

    // ---- helpers

    /** Stores the record under a new id (idKey) and answers {"Data":{idKey: id}}. */
    private JsonObject stored(String table, String idKey, JsonObject record, String text) {
        long id = nextId++;
        record.addProperty(idKey, id);
        record.addProperty("ReceivedAt", now());
        table(table).add(record);
        JsonObject answer = new JsonObject();
        answer.addProperty(idKey, id);
        return text == null ? data(answer) : message(data(answer), text);
    }

    private JsonObject withUser(JsonObject record) {
        record.add("UserId", me().get("UserId"));
        return record;
    }

    private JsonObject me() {
        if (current == null) throw new Refusal("Please log in.");
        return current;
    }

    private JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The first record whose key holds value (compared as text, ignoring case), or null. */
    private static JsonObject find(JsonArray table, String key, Object value) {
        JsonArray found = where(table, key, value);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private static JsonArray where(JsonArray table, String key, Object value) {
        JsonArray found = new JsonArray();
        String wanted = value instanceof JsonElement ? (((JsonElement) value).isJsonNull() ? null
                : ((JsonElement) value).getAsString()) : value == null ? null : value.toString();
        for (JsonElement e : table) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (wanted != null && v != null && v.isJsonPrimitive() && same(v.getAsString(), wanted)) found.add(e);
        }
        return found;
    }

    /** Equal as text, or as numbers (101 and 101.0). */
    private static boolean same(String a, String b) {
        if (a.equalsIgnoreCase(b)) return true;
        Double x = number(a), y = number(b);
        return x != null && x.equals(y);
    }

    private static Double number(String text) {
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JsonObject data(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.add("Data", data);
        return answer;
    }

    private static JsonObject message(JsonObject answer, String text) {
        return message(answer, text, 1);
    }

    /** Adds {"Message":{"Message": text, "MessageType": type}} (1 = done, 2 = refused). */
    static JsonObject message(JsonObject answer, String text, int type) {
        JsonObject message = new JsonObject();
        message.addProperty("Message", text);
        message.addProperty("MessageType", type);
        answer.add("Message", message);
        return answer;
    }
}
