// Stand-in of the vendor cloud for local runs and tests: the account store.
package cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Accounts kept in memory.
 * Every account gets a 16-digit user id, a home group, Telink mesh credentials and SIG mesh keys
 * at registration. Tokens are issued at login and expire after a set time.
 *
 * The MQTT side uses groupIdOf and listens for deleted accounts.
 */
public final class Accounts {

    /** Account kinds, the same names the SDK sends as payload.type. */
    public static final String USERNAME = "USERNAME";
    public static final String MOBILE = "MOBILE";
    public static final String EMAIL = "EMAIL";
    public static final String USERID = "USERID";

    /** One account as stored. */
    public static final class Account {
        public String userId;
        public String kind;
        public String name;
        public String salt;
        public String passwordHash;
        public String locale;
        public String groupId;
        public String groupPassword;
        public String meshName;
        public String meshPassword;
        public String netKey;
        public String appKey;
        /** token -> expiry time in epoch milliseconds */
        public Map<String, Long> tokens = new LinkedHashMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byUserId = new LinkedHashMap<>();
    private final Map<String, Account> byName = new LinkedHashMap<>();
    private final long tokenTtlMillis;
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param tokenTtlMillis how long a token stays valid after its last use
     */
    public Accounts(long tokenTtlMillis) {
        this.tokenTtlMillis = tokenTtlMillis;
    }

    // ---- used by the MQTT side ----

    /** The home group of a user, or null for an unknown user. */
    public synchronized String groupIdOf(String userId) {
        Account account = userId == null ? null : byUserId.get(userId);
        return account == null ? null : account.groupId;
    }

    /** Called with the user id of each deleted account. */
    public void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    // ---- used by the REST side ----

    /** Creates an account; refuses an existing one with AccountExisted. */
    public synchronized void register(String kind, String name, String password, String locale)
            throws CloudError {
        if (name == null) {
            throw new CloudError("ParamsError", "no account given");
        }
        if (password == null) {
            throw new CloudError("ParamsError", "no password given");
        }
        String k = key(kind, name);
        if (byName.containsKey(k)) {
            throw new CloudError("AccountExisted", kind + " " + name + " is registered already");
        }
        Account a = new Account();
        a.userId = newUserId();
        a.kind = kind;
        a.name = name;
        a.salt = hex(8);
        a.passwordHash = hash(a.salt, password);
        a.locale = locale == null ? "" : locale;
        a.groupId = newGroupId();
        a.groupPassword = hex(4);
        // Telink mesh names and passwords are at most 16 bytes
        a.meshName = "jx" + hex(5);
        a.meshPassword = hex(4);
        a.netKey = hex(16).toUpperCase(Locale.ROOT);
        a.appKey = hex(16).toUpperCase(Locale.ROOT);
        byUserId.put(a.userId, a);
        byName.put(k, a);
    }

    /** Finds an account by kind and name; AccountNotExist when there is none. */
    public synchronized Account find(String kind, String name) throws CloudError {
        Account a = byName.get(key(kind, name));
        if (a == null) {
            throw new CloudError("AccountNotExist", kind + " " + name + " is not registered");
        }
        return a;
    }

    /** Finds an account by user id; AccountNotExist when there is none. */
    public synchronized Account byUserId(String userId) throws CloudError {
        Account a = userId == null ? null : byUserId.get(userId);
        if (a == null) {
            throw new CloudError("AccountNotExist", "user " + userId + " is not registered");
        }
        return a;
    }

    /** The account a token was issued to (even an expired one), or null. */
    public synchronized Account byToken(String token) {
        if (token == null) {
            return null;
        }
        for (Account a : byUserId.values()) {
            if (a.tokens.containsKey(token)) {
                return a;
            }
        }
        return null;
    }

    /** Refuses a wrong password with PasswordError. */
    public synchronized void checkPassword(Account a, String password) throws CloudError {
        if (password == null || !hash(a.salt, password).equals(a.passwordHash)) {
            throw new CloudError("PasswordError", "wrong password for " + a.name);
        }
    }

    /** Issues a new token valid for the configured time. */
    public synchronized String issueToken(Account a) {
        dropExpired(a);
        String token = hex(20);
        a.tokens.put(token, System.currentTimeMillis() + tokenTtlMillis);
        return token;
    }

    /** Checks a token of a user and extends it; TokenError or TokenExpired when it is not good. */
    public synchronized void useToken(Account a, String token) throws CloudError {
        String refusal = tokenState(a, token);
        if (refusal != null) {
            throw new CloudError(refusal, "token refused: " + refusal);
        }
        a.tokens.put(token, System.currentTimeMillis() + tokenTtlMillis);
    }

    public synchronized void setPassword(Account a, String newPassword) throws CloudError {
        if (newPassword == null) {
            throw new CloudError("ParamsError", "no new password given");
        }
        a.salt = hex(8);
        a.passwordHash = hash(a.salt, newPassword);
    }

    /** Ends every session of the account: all its tokens stop working. */
    public synchronized void logoff(Account a) {
        a.tokens.clear();
    }

    /** Removes the account. */
    public void delete(Account a) {
        synchronized (this) {
            byUserId.remove(a.userId);
            byName.remove(key(a.kind, a.name));
        }
        notifyListeners(a.userId);
    }

    // ---- inner workings ----

    /** Null when good, else the FinishStates name of the refusal. */
    private String tokenState(Account a, String token) {
        Long expiry = token == null ? null : a.tokens.get(token);
        if (expiry == null) {
            return "TokenError";
        }
        if (expiry < System.currentTimeMillis()) {
            return "TokenExpired";
        }
        return null;
    }

    private void dropExpired(Account a) {
        long now = System.currentTimeMillis();
        // an expired token is kept for a day so a late use is told TokenExpired, not TokenError
        a.tokens.values().removeIf(expiry -> expiry + 86_400_000L < now);
    }

    private void notifyListeners(String userId) {
        for (Consumer<String> listener : listeners) {
            try {
                listener.accept(userId);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static String key(String kind, String name) {
        // e-mail addresses compare without case; user names and mobile numbers as given
        String n = EMAIL.equals(kind) ? name.toLowerCase(Locale.ROOT) : name;
        return kind + ":" + n;
    }

    private String newUserId() {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            sb.append(1 + random.nextInt(9));
            for (int i = 1; i < 16; i++) {
                sb.append(random.nextInt(10));
            }
            id = sb.toString();
        } while (byUserId.containsKey(id));
        return id;
    }

    private String newGroupId() {
        String id;
        boolean taken;
        do {
            id = String.valueOf(1_000_000_000L + (random.nextLong() >>> 1) % 9_000_000_000L);
            taken = false;
            for (Account a : byUserId.values()) {
                if (id.equals(a.groupId)) {
                    taken = true;
                    break;
                }
            }
        } while (taken);
        return id;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
