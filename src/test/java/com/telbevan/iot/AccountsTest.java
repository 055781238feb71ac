/*
 * Runs the account flows end to end through the React Native bridge, against the server that
 * stubs/start brings up. Each test starts MainActivity, inits RNIotManager and then calls
 * RNAccountManager's promise methods. A rejection is compared with a FinishStates code written as
 * a decimal string. The last tests go past the bridge to AccountManagerImpl's stored login,
 * AccountModuleImpl's request interceptor, FinishStates name lookup and DeviceUuid hashing. Every
 * init in setUp is matched by a destroy in tearDown.
 */
package com.telbevan.iot;

import com.telbevan.iot.api.FinishStates;
import com.telbevan.iot.https.AccountManagerImpl;
import com.telbevan.iot.https.api.BuildApi;
import com.telbevan.iot.https.module.impl.AccountModuleImpl;
import com.telbevan.iot.utils.DeviceUuid;
import com.telbevan.smarthome.JXHome;
import com.telbevan.smarthome.Js;
import com.telbevan.smarthome.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Accounts against the cloud's stand-in (stubs/start runs it). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * JUnit builds a new instance for each test, and System.nanoTime makes every address new, so
     * register never meets an account left by an earlier test or run.
     */
    private final String email = "ana" + System.nanoTime() + "@example.com";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = JXHome.start();
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
    }

    @After
    public void tearDown() throws Exception {
        JXHome.call(activity, "RNIotManager", "destroy");
    }

    /**
     * Callers use value() when a call must resolve and rejection() when it must be refused with a
     * code.
     */
    private Js.Result account(String method, Object... args) throws Exception {
        return Js.promise(activity, "RNAccountManager", method, args);
    }

    /**
     * A rejection carries the numeric state as text, so a state of 5 would be compared as "5".
     */
    private static String code(FinishStates state) {
        return String.valueOf(state.getState());
    }

    @Test
    public void registerRefusesAnExistingAccount() throws Exception {
        account("register", email, "pw-1", "en_US").value();
        // The second register uses the same password, yet it is refused with AccountExisted
        // because the address is already taken.
        assertEquals(code(FinishStates.AccountExisted), account("register", email, "pw-1", "en_US").rejection());
    }

    @Test
    public void loginChecksThePasswordAndStartsTheSdk() throws Exception {
        // The order matters here. Login before register gives AccountNotExist, a wrong password
        // gives PasswordError, and only the right password resolves and sets getLoggedIn.
        assertEquals(code(FinishStates.AccountNotExist), account("login", email, "pw-1").rejection());
        account("register", email, "pw-1", "en_US").value();
        assertEquals(code(FinishStates.PasswordError), account("login", email, "wrong").rejection());
        account("login", email, "pw-1").value();
        assertTrue(JXIot.INSTANCE.getAccountManager().getLoggedIn());
    }

    @Test
    public void updateSetsTheNewPassword() throws Exception {
        account("register", email, "pw-1", "en_US").value();
        // update takes the address, the old password and the new one. A wrong old password is
        // refused and pw-1 stays in force, which the next update relies on.
        assertEquals(code(FinishStates.PasswordError), account("update", email, "wrong", "pw-2").rejection());
        account("update", email, "pw-1", "pw-2").value();
        assertEquals(code(FinishStates.PasswordError), account("login", email, "pw-1").rejection());
        account("login", email, "pw-2").value();
    }

    @Test
    public void logoffTearsTheSdkDownAndInitWorksAgain() throws Exception {
        account("register", email, "pw-1", "en_US").value();
        account("login", email, "pw-1").value();
        account("logoff", email, "pw-1").value();
        // Logoff tears the SDK down without blocking, so JXHome.pass gives that work time to
        // finish before the initialise flag is read.
        JXHome.pass(200);
        assertFalse(JXIot.INSTANCE.getInitialize$jxhome());
        // Destroy followed by init shows that the SDK starts again after a logoff, and the last
        // login shows the account still exists.
        JXHome.call(activity, "RNIotManager", "destroy");
        JXHome.call(activity, "RNIotManager", "init", "{\"requiredNetFlags\":7}");
        assertTrue(JXIot.INSTANCE.getInitialize$jxhome());
        account("login", email, "pw-1").value();
    }

    @Test
    public void deregisterRemovesTheAccount() throws Exception {
        account("register", email, "pw-1", "en_US").value();
        account("login", email, "pw-1").value();
        assertEquals(code(FinishStates.PasswordError), account("deregister", email, "wrong").rejection());
        account("deregister", email, "pw-1").value();
        assertEquals(code(FinishStates.AccountNotExist), account("login", email, "pw-1").rejection());
    }

    @Test
    public void aFreshStartLogsInWithTheStoredUserIdAndToken() throws Exception {
        account("register", email, "pw-1", "en_US").value();
        account("login", email, "pw-1").value();
        // A new process reads the user id and the encrypted token back from storage.
        AccountManagerImpl fresh = new AccountManagerImpl(JXIot.INSTANCE.getAccountManagerImpl$jxhome().getContext());
        List<String> results = new CopyOnWriteArrayList<>();
        fresh.addAutoLoginListener(result -> { results.add(result); return kotlin.Unit.INSTANCE; });
        // autoLogin only reports through the listener, so the loop polls up to 500 times, 10 at a
        // time, until a result arrives.
        assertTrue(fresh.autoLogin());
        for (int i = 0; i < 500 && results.isEmpty(); i++) JXHome.pass(10);
        // Exactly one SUCCESS shows that the user id and token read back from storage were enough
        // to log in.
        assertEquals(List.of("SUCCESS"), results);
    }

    @Test
    public void theAccountTypeFollowsTheAccountsForm() {
        List<String> types = new CopyOnWriteArrayList<>();
        Interceptor signing = BuildApi.Companion.getHeaderInterceptor();
        // The wrapper still ends by calling the saved signing interceptor, so each request goes
        // out signed as before. Only its body is copied out.
        BuildApi.Companion.setHeaderInterceptor(chain -> {
            Buffer buffer = new Buffer();
            chain.request().body().writeTo(buffer);
            // The capturing group leaves only the upper-case type, so a body holding
            // "type":"EMAIL" adds EMAIL. A body with no such field would be added whole.
            types.add(buffer.readUtf8().replaceAll(".*\"type\":\"([A-Z]+)\".*", "$1"));
            return signing.intercept(chain);
        });
        // A module of its own, so its client is built with the capturing interceptor.
        AccountModuleImpl module = new AccountModuleImpl(activity.getApplicationContext());
        // The five names are sixteen digits, letters then digits, eleven digits, an email form,
        // and a name that starts with a digit. They are checked in that order.
        List<String> names = List.of("1234567890123456", "ana12345", "13812345678", "ana.b@example.com", "7ana");
        for (String name : names) {
            // Recording the count before each login lets the wait stop at this login's request,
            // which keeps the types in the same order as the names.
            int sent = types.size();
            module.login(name, "pw-1", response -> kotlin.Unit.INSTANCE, error -> kotlin.Unit.INSTANCE);
            for (int i = 0; i < 500 && types.size() == sent; i++) JXHome.pass(10);
        }
        // The interceptor is put back before the assertion, so a failed check does not leave the
        // capturing wrapper in place for other tests.
        BuildApi.Companion.setHeaderInterceptor(signing);
        assertEquals(List.of("USERID", "USERNAME", "MOBILE", "EMAIL", "USERNAME"), types);
    }

    @Test
    public void serverErrorNamesMapToStates() {
        assertEquals(FinishStates.TokenExpired, FinishStates.Companion.fromName("TokenExpired"));
        // The lookup ignores case, and a name it does not know gives NONE rather than an
        // exception.
        assertEquals(FinishStates.PasswordError, FinishStates.Companion.fromName("passworderror"));
        assertEquals(FinishStates.NONE, FinishStates.Companion.fromName("NoSuchError"));
    }

    @Test
    public void theAppIdsMd5HasTwoHexDigitsPerByte() throws Exception {
        // The full 32-character digest is compared, so a byte below 16 must keep its leading zero.
        // toMD5WithLength keeps only the first 8 characters.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", DeviceUuid.INSTANCE.toMD5("a"));
        assertEquals("0cc175b9", DeviceUuid.INSTANCE.toMD5WithLength("a", 8));
    }
}
